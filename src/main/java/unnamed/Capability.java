package unnamed;

/**
 * Marker super-interface.
 */
public interface Capability {

}

package javax.microedition.media;

/**
 * Marker for the controls a Player hands out.
 */
public interface Control {
}

/*
 * Interface extending Capability without declaring any members of its own.
 */
package unnamed;

public interface Paintable extends Capability {

}

/*
 * Interface extending Capability without declaring any members of its own.
 */
package unnamed;

public interface Selectable extends Capability {

}

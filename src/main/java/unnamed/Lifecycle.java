/*
 * Extends BaseLifecycle without declaring any members of its own.
 */
package unnamed;

public interface Lifecycle extends BaseLifecycle {

}

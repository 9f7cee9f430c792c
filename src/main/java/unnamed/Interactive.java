/*
 * Combines Commandable and Selectable without declaring any members of its own.
 */
package unnamed;

public interface Interactive extends Commandable, Selectable {

}

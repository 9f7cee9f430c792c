/*
 * Declares a listener type that extends Interactive and adds no methods.
 */
package unnamed;

public interface SmsPurchaseListener extends Interactive{
}

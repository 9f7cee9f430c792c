package org.briviro.plugin.feature;

/**
 * Payment plug-in base; platforms that take payments implement Payment.
 */
public abstract class AbstractPaymentManager {
	/**
	 * It declares no methods. It only marks a type.
	 */
	public interface Payment {
	}
}

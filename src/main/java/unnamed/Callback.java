/*
 * Declares a listener that receives string event messages and a destroy notice.
 */
package unnamed;

public interface Callback {
	public void onEvent(String msg);
	
	public void onDestroy();
}

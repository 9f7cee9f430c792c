/*
 * Declares a device reporting width and height, with create and destroy hooks.
 */
package unnamed;

public interface Device {
	public int getWidth();

	public int getHeight();

	public void onCreate();

	public void onDestroy();

}

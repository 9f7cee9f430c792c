package unnamed;

import android.os.SystemClock;

/**
 * Draws frames back to back while the surface is ready and not paused; frameRate does not throttle
 * it.
 */
final class RenderThread implements Runnable {
	  @Override
	  public final void run()
	  {
	    // A loop left over from before a reset ends once init has started a newer one.
	    while (GraphicsManager.running && GraphicsManager.renderThread == Thread.currentThread())
	    {
	      while (GraphicsManager.instance.surfaceReady && !GraphicsManager.paused)
	      {
	        GraphicsManager.drawFrame();
	      }
	      // While paused or without a surface, checks again every 200 ms until running is cleared.
	      SystemClock.sleep(200L);
	    }
	  }
	}

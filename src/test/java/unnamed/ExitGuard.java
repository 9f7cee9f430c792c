package unnamed;

import java.security.Permission;

/**
 * Stops System.exit, which SystemManager.destroy ends with, from ending the test JVM.
 */
@SuppressWarnings("removal")
public class ExitGuard extends SecurityManager {
	public static volatile boolean exited;

	public static void install() {
		System.setSecurityManager(new ExitGuard());
	}

	/** Lets the JVM exit again. */
	public static void remove() {
		System.setSecurityManager(null);
	}

	@Override
	public void checkExit(int status) {
		exited = true;
		// Throwing stops the exit; exited records that one was asked for.
		throw new SecurityException("exit " + status);
	}

	@Override
	public void checkPermission(Permission perm) {
	}
}

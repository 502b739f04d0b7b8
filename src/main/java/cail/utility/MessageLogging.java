package cail.utility;

/**
 * Logging for code that has no config of its own at hand.
 */
public class MessageLogging {
	public static void exception(Throwable t) {
		if (t != null) t.printStackTrace();
	}
}

package cail.emulator;

import java.awt.Point;

/**
 * Told by the processor what happens on the connection and the screen.
 */
public interface ProcessorListener {
	/** the cursor moved; the point is in screen coordinates */
	public void cursorChanged(Point p);
	public void justDisconnected();
	/** the host has been quiet for the courtesy span, or an armed wait has ended */
	public void screenReady();
	public void badAddressOrPort();
	public void badLicence(String sMessage);
}

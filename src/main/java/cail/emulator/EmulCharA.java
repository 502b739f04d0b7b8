package cail.emulator;

/**
 * One cell of the screen.
 */
public abstract class EmulCharA {
	public char charValue = ' ';
}

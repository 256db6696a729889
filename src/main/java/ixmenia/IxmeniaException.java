/*
 * Checked exception that always carries a fixed protocol data error message.
 */
package ixmenia;

class IxmeniaException extends Exception {
	public IxmeniaException() {
		super("Protocol data error");
	}
}

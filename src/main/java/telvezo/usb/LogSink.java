/*
 * Holds one volatile switch, so a change made on any thread is seen by the threads that log.
 */
package telvezo.usb;

/**
 * Decides whether the library's debug messages are written to the log.
 */
public final class LogSink {
	private volatile boolean enabled;

	public boolean isLogEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}

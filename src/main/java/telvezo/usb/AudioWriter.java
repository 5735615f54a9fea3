/*
 * A consumer whose only query is whether it is recording at the moment.
 */
package telvezo.usb;

/**
 * A consumer of the camera's frames and audio that records or streams them.
 */
public interface AudioWriter {
	boolean isRecording();
}

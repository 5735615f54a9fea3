/*
 * Lists the two USB interface classes, video and audio, that become camera functions.
 */
package telvezo.usb;

/**
 * The USB interface classes a camera device exposes as functions.
 */
public enum UsbClass {
	VIDEO,
	AUDIO
}

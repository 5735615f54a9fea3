/*
 * Defines the calls by which the camera controller reaches the screen that shows the cameras.
 * These cover contexts for resources, image and texture sizes, raw packets and decoded frames,
 * changes in stream state, finished captures, errors and toast requests.
 */
package telvezo.app.usbcamera;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Message;

import telvezo.usb.UsbException;
import telvezo.usb.UvcCamera;

/**
 * What the camera controller tells the screen that shows the cameras.
 */
public interface CameraCallback {
	Context getAppContext();

	ContextWrapper getContextWrapper();

	void onImageSize(int w, int h, int tw, int th);

	void onStreamStart(boolean initial) throws UsbException;

	void onFrameData(byte[] packet);

	void onFrame(UvcCamera.FrameBuffer buff, int index);

	void postMessage(Message message);

	void onCaptureDone();

	void onError(Throwable e);

	void requestToast(String s, int length);

	boolean isFinishing();

	void onStreamStopped();

	void onStreamReady();

	void onStreamHalt();

	void onStreamPaused();

	void onStreamUpdate();
}

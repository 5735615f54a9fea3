/*
 * Runs as a started, not bound, service: each start command posts the controller's notification in
 * the foreground, and destroying the service removes it.
 */
package telvezo.app.usbcamera;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the app in the foreground while it records or streams with its screen closed.
 */
public class MainService extends Service {
	private static final int NOTIFICATION_ID = 1;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, UsbCameraController.getInstance().buildNotification());
		// With START_NOT_STICKY, the system does not recreate the service after killing the
		// process until it is started again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

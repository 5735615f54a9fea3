package telvezo.usb;

import android.app.Activity;
import android.app.Service;

/**
 * Static helpers for cameras, devices and cloud data.
 */
public class UsbHelper {

    /**
     * Holds only static methods.
     */
    private UsbHelper() {}

    /**
     * @param uh       UVC manager
     * @param username user name
     * @param password password
     * @return true if succeeded.
     */

    public static boolean authenticate(UsbCameraManager uh, String username, String password) {
        // Has no null check, so a null manager throws NullPointerException.
        return uh.authenticate(username, password);
    }

    /**
     * Does nothing if the device is null.
     */

    public static void setBillingEnabled(UsbCameraDevice dev, boolean billing) {
    	// The billing value is passed to setAutoDetach unchanged, and a null device is ignored.
    	if (dev != null) {
    		dev.setAutoDetach(billing);
    	}
    }

    /**
     * Does nothing if the device or the service is null.
     */

    public static void initCloudData(UsbCameraDevice dev, byte[] coludData, String UUID, Service service)
    {
        // Nothing is sent unless both the device and the service are non-null.
        if (dev != null && service != null) {
            dev.sendCloudData(coludData, UUID, service);
        }
    }

     /**
    * @param registerData must hold at least 512 bytes.
    */

    public static int registerCloud(Activity activity, byte[] coludData, String uuid, byte[] registerData, int registerSize) {
        // Checked before the native call. A null array or one shorter than 512 bytes throws
        // IllegalStateException.
        if(null == registerData || registerData.length < 512) {
            throw new IllegalStateException("The byte array is short.");
        }
        return UsbJNI.registerActivity(activity, coludData, uuid, registerData, registerSize);
    }

    /**
     * @param registerData must hold at least 512 bytes.
     */

    public static int registerCloud(Service service, byte[] coludData, String uuid, byte[] registerData, int registerSize) {
        if(null == registerData || registerData.length < 512) {
            throw new IllegalStateException("The byte array is short.");
        }
        return UsbJNI.registerService(service, coludData, uuid, registerData, registerSize);
    }

    /**
     * @param uuid must not be null.
     * @param queryData must hold at least 512 bytes.
     */
    public static int deleteCloudData(Activity activity, byte[] coludData, String uuid, byte[] queryData, int querySize) {
        // The uuid is checked before the size of queryData, so a null uuid fails first.
        if(null == uuid) {
            throw new IllegalStateException("Can't delete data. please set id.");
        }
        if(null == queryData || queryData.length < 512) {
            throw new IllegalStateException("The byte array is short.");
        }
        return UsbJNI.queryActivity(activity, coludData, uuid, queryData, querySize);
    }

    /**
     * @param uuid must not be null.
     * @param queryData must hold at least 512 bytes.
     */
    public static int deleteCloudData(Service service, byte[] coludData, String uuid, byte[] queryData, int querySize) {
        if(null == uuid) {
            throw new IllegalStateException("Can't delete data. please set id.");
        }
        if(null == queryData || queryData.length < 512) {
            throw new IllegalStateException("The byte array is short.");
        }
        return UsbJNI.queryService(service, coludData, uuid, queryData, querySize);
    }

    public static boolean verifyCloudData(Activity activity, byte[] coludData, String uuid) {
        return UsbJNI.verifyActivity(activity, coludData, uuid);
    }

    public static int getCloudStatus(Activity activity, byte[] coludData) {
        return UsbJNI.activityStatus(activity, coludData);
    }

    public static boolean verifyCloudData(Service service, byte[] coludData, String uuid) {
        return UsbJNI.verifyService(service, coludData, uuid);
    }

    /**
     * @return false if the camera is null.
     */

    public static boolean isCameraReady(UvcCamera mCamera) {
        // A null camera gives false instead of an exception. The other boolean wrappers below do
        // the same.
        return mCamera == null ? false : mCamera.hasScanHelper();
    }

    /**
     * @return false if the camera is null.
     */

    public static boolean setScanRanges(UvcCamera mCamera, int range, int scanLen) {
        return mCamera == null ? false : mCamera.setScanRange(range, scanLen);
    }

    /**
     * @return false if the camera is null.
     */

    public static boolean setStabilization(UvcCamera mCamera, boolean exec) {
        return mCamera == null ? false : mCamera.setStabilization(exec);
    }

    /**
     * @return false if the camera is null.
     */

    public static boolean setFaceDetection(UvcCamera mCamera, boolean exec) {
        return mCamera == null ? false : mCamera.setFaceDetection(exec);
    }

    /**
     * A null camera is ignored with no result, as in the void wrappers below.
     */
    public static void checkJpegErrors(UvcCamera mCamera, int[] jpegSets) {
        if (mCamera != null) {
            mCamera.checkJpegErrors(jpegSets);
        }
    }

    public static void setDivideNumber(UvcCamera mCamera, int divider) {
        if (mCamera != null) {
            mCamera.setDivideNumber(divider);
        }
    }

    public static void setQueueSize(UvcCamera mCamera, int size) {
        if (mCamera != null) {
            mCamera.setQueueSize(size);
        }
    }

    /**
     * @param msec timeout in milliseconds
     */
    public static void setTimeout(UsbCameraDevice mDevice, int msec) {
        if (mDevice != null) {
            mDevice.setTimeoutMs(msec);
        }
    }
}

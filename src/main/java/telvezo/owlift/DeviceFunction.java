/*
 * Base of the functions a thermal device offers; each keeps the device it belongs to, and code in
 * this package ends it through release.
 */
package telvezo.owlift;

import java.util.ArrayList;

/**
 * A function of a thermal device, such as its video stream.
 */
public abstract class DeviceFunction {
	private final OwliftDevice2 device;

	DeviceFunction(OwliftDevice2 device) {
		this.device = device;
	}

	public OwliftDevice2 getDevice() {
		return device;
	}

	abstract void release();

	/**
	 * Zero or more functions of one device.
	 */
	public static class FunctionList extends ArrayList<DeviceFunction> {
		private static final long serialVersionUID = 1L;

		public FunctionList(int initialCapacity) {
			super(initialCapacity);
		}
	}
}

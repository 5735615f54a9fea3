/*
 * Holds three static resource groups, one per kind of resource, that code across the app reads
 * without creating an instance.
 */
package telvezo;

import telvezo.trial.usbcamera.ResourceIds;

/**
 * Resource groups shared across the app's screens.
 */
public final class SharedComponents {
	public static ResourceIds.Id textComponent;
	public static ResourceIds.String imageComponent;
	public static ResourceIds.Layout layoutComponent;

	private SharedComponents() {
	}
}

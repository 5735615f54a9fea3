/*
 * Implemented by whatever hosts thermal devices, to learn when each starts or stops.
 */
package telvezo.owlift;

/**
 * Told when a thermal device it hosts starts and stops.
 */
public interface OwliftHost {
	void deviceStarted(OwliftDevice2 device);

	void deviceStopped(OwliftDevice2 device);
}

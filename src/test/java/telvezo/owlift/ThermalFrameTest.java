/*
 * Checks how ThermalFrame turns raw 16-bit pixels into kelvin, including emissivity correction and
 * reads outside the frame.
 */
package telvezo.owlift;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ThermalFrameTest {

	private static ThermalFrame frameWith(int x, int y, int raw) {
		ThermalFrame frame = new ThermalFrame(80, 60);
		// Pixels take two bytes, low byte first, in rows of 80 pixels; for example, (3, 2) sits at
		// 320 + 6 = 326.
		int offset = 80 * 2 * y + x * 2;
		frame.getData()[offset] = (byte) raw;
		frame.getData()[offset + 1] = (byte) (raw >> 8);
		return frame;
	}

	@Test
	public void readsKelvinInHundredthsLowByteFirst() {
		// 0xF123 is 61731 hundredths of a kelvin, which is 617.31 K.
		assertEquals(617.31, frameWith(3, 2, 0xF123).getTemperature(3, 2), 1e-9);
	}

	@Test
	public void emissivityScalesAndOutOfRangeFallsBack() {
		ThermalFrame frame = frameWith(1, 1, 30000);
		frame.setEmissivity(0.5);
		assertEquals(300.0 * 1.189, frame.getTemperature(1, 1), 1e-9);
		// Raw 30000 reads as 300.0 K; 1.5 lies outside the accepted emissivity range, so that
		// plain reading comes back.
		frame.setEmissivity(1.5);
		assertEquals(300.0, frame.getTemperature(1, 1), 1e-9);
	}

	@Test
	public void pointsOutsideTheFrameReadZero() {
		ThermalFrame frame = frameWith(0, 0, 30000);
		// Row 61 lies beyond the frame's 60 rows, so the read yields 0.
		assertEquals(0, frame.getTemperature(0, 61), 0);
	}
}

/*
 * Checks how UsbJNI turns native status codes into UsbException by calling its checkResult through
 * reflection. It also checks that a zero handle is refused before any native call.
 */
package telvezo.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "telvezo.usb")
public class UsbJNITest {

	private static UsbException statusOf(int code) throws Exception {
		// The method is looked up among the declared methods and made accessible, so it can be
		// called whatever its visibility.
		Method check = UsbJNI.class.getDeclaredMethod("checkResult", int.class);
		check.setAccessible(true);
		try {
			check.invoke(null, code);
		} catch (InvocationTargetException e) {
			// Reflection wraps the thrown exception, so the cause is the UsbException; a null
			// result means the code passed.
			return (UsbException) e.getCause();
		}
		return null;
	}

	@Test
	public void zeroPassesAndCodesMapByPosition() throws Exception {
		assertEquals(null, statusOf(0));
		// Code 9 maps to SHORT_PACKET by its position in the error table.
		assertEquals(UsbError.SHORT_PACKET, statusOf(9).getError());
		assertEquals("Short packet", statusOf(9).getMessage());
	}

	@Test
	public void codesOutsideTheTable() throws Exception {
		UsbException plugIn = statusOf(2000);
		assertEquals(UsbError.USER_SPECIFIC, plugIn.getError());
		assertEquals("Please plug in the Microcam via USB", plugIn.getMessage());
		// Code 30 lies outside the table, so it becomes UNKNOWN_ERROR with the code in its
		// message; 2000 is a user-specific code with a message of its own.
		assertEquals(UsbError.UNKNOWN_ERROR, statusOf(30).getError());
		assertEquals("Unknown(30)", statusOf(30).getMessage());
	}

	@Test
	public void zeroHandlesNeverReachTheNativeSide() {
		try {
			UsbJNI.releaseVideoFunction(0);
			fail();
		} catch (IllegalStateException expected) {
		}
	}
}

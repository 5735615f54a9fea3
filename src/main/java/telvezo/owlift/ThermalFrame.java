package telvezo.owlift;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Represents raw thermal information for a single frame of data.
 */
public class ThermalFrame {
	
	private static double defaultEmissivity = 1;
	
	private int width, height;
	private byte[] data;
	private double emissivity = -1;
	
	private OwliftDevice2 device = null;
	private int tempDivisor = 100, dataOffset = 0;
	
	public ThermalFrame(int width, int height) {
		this.width = width;
		this.height = height;
		data = new byte[width * height * 2];
	}
	
	
	/**
	 * Sets the device from which the temperature divisor and the
	 *   data offset are read.
	 *   
	 * @param dev the device, or null to keep the current values
	 */
	public void setDevice(OwliftDevice2 dev) {
		this.device = dev;
		if(device != null) {
			this.tempDivisor = device.getTempDivisor();
			this.dataOffset = device.getDataOffset();
		}
	}
	
	public double getTemperature(int x, int y) {
		if( x >= width || y >= height || x < 0 || y < 0 || data == null)
			return 0;
		
		return readTemperature(width, height, data, x, y, emissivity);
	}
	
	public double getTemperatureWithEmissivity(int x, int y, double emissivity) {
		if( x >= width || y >= height || x < 0 || y < 0 || data == null)
			return 0;
		
		return readTemperature(width, height, data, x, y, emissivity);
	}
	
	byte[] getData() {
		return data;
	}
	
	public void setEmissivity(double em) {
		if(em <= 0 || em > 1)
			em = defaultEmissivity;
		emissivity = emissivityFactor(em);
	}
	
	public static double toEmissivityFactor(double em) {
		if(em <= 0 || em > 1)
			em = defaultEmissivity;
		return emissivityFactor(em);
	}
	
	//===============================================
	//  Private interface
	
	private double readTemperature(int width, int height, byte[] temp, int x, int y, double emissivity) {
		//pixel reads must stay within frame, account for the data offset
		if(temp == null)
			return 0;
		// Two bytes per pixel, low byte first, row-major and shifted by dataOffset pixels. For
		// example, width 80, x 3, y 2 and offset 0 start at byte 80*2*2 + 3*2 = 326.
		int offset = width * 2 * y + x * 2 + dataOffset * 2;
		if (offset <= (width * height * 2) && offset >= 0 && (temp.length) > offset + 1) {
			// A non-positive factor falls back to the frame's own. That starts at -1 and is filled
			// on first use from the default emissivity.
			if(emissivity <= 0) {
				if(this.emissivity == -1)
					this.emissivity = emissivityFactor(defaultEmissivity);
				emissivity = this.emissivity;
			}
			
			int tempValue = ((temp[offset] & 0xff) | (((int)temp[offset + 1] << 8) & 0xff00));
			int tempRes = tempDivisor;
			// A zero divisor is re-read from the device. If it is still zero, 0x64 is used so the
			// division never uses zero.
			if(tempDivisor == 0) {
				if(device != null) {
					// refresh the divisor from the device
					tempDivisor = tempRes = device.getTempDivisor();
				}
				if(tempDivisor == 0)
					tempRes = 0x64;			
			}
			
			return (double) tempValue / tempRes * emissivity;
		} 
				
		return 0;
	}

	
	/**
	 * Returns 1/em^0.25 rounded half-up to three decimals, so 1 gives 1.0 and 0.5 gives 1.189.
	 */
	private static double emissivityFactor(double em) {
		BigDecimal one = new BigDecimal(1.0d);
	    BigDecimal divisor = new BigDecimal(Double.toString(Math.pow(em, 0.25f)));
	    return one.divide(divisor, 3, RoundingMode.HALF_UP).doubleValue();
	}

}

/*
 * Offers helpers over the native layer. createConverterFor asks OwliftUsbJNI for a converter
 * handle for a DecodeType, and the DecodeType and ColorFormat enums carry the integer codes that
 * OwliftConverter passes to the native convert call. The class also hands out the static key array
 * and the version string.
 */
package telvezo.owlift;

public class OwliftUtil {

	private static byte[] KEY_DATA = {0x00, 0x00, 0x00, 0x00, 0x00,
									0x00, 0x00, 0x00, 
						            0x00, 0x00, 0x00, 0x00,
									0x00, 0x00, 0x00, 0x00};

	/**
	 * The first call loads the native library if OwliftUsbJNI is not yet initialized, and the
	 * returned handle is the native value unchanged.
	 */
	public static long createConverterFor(final DecodeType decodeType) {
		return OwliftUsbJNI.createConverter(decodeType.getCode());
	}

	/**
	 * This returns the static array itself, not a copy, so every caller shares one set of bytes.
	 */
	public static byte[] getKeyData() {
		return OwliftUtil.KEY_DATA;
	}

	public static String getVersion()
	{
		return VERSION;
	}

	public static enum DecodeType {
		/**
		   不明 */
		OWDECODETYPE_UNKNOWN								(-1),

		/**
		   グレー変換 */
		OWDECODETYPE_GRAY_16						(0x3C),

		/**
		   非線形AGC グレーカラー変換 */
		OWDECODETYPE_NON_LINEAR_AGC_GRAY_16	(0x3D),

		/**
		   線形AGC グレーカラー変換 */
		OWDECODETYPE_LINEAR_AGC_GRAY_16		(0x3E),

		/**
		   ブルーオレンジ変換 */
		OWDECODETYPE_BLUE_ORANGE_16			(0x46),

		/**
		   非線形AGC ブルーオレンジカラー変換 */
		OWDECODETYPE_NON_LINEAR_AGC_BLUE_ORANGE_16	(0x47),

		/**
		   線形AGC ブルーオレンジカラー変換 */
		OWDECODETYPE_LINEAR_AGC_BLUE_ORANGE_16		(0x48),

		/////////////////////////////////////////////////
		/**
		   レインボカラー変換 */
		OWDECODETYPE_RAINBOW_16						(0x50),

		/**
		   非線形AGC レインボーカラー変換 */
		OWDECODETYPE_NON_LINEAR_AGC_RAINBOW_16	(0x51),

		/**
		   線形AGC レインボーカラー変換 */
		OWDECODETYPE_LINEAR_AGC_RAINBOW_16			(0x52);


		/**
		 * Each constant's code goes unchanged to the native layer through createConverterFor and
		 * OwliftConverter.
		 */
		private int code;

		private DecodeType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * A code that matches no constant, such as 0x49, yields OWDECODETYPE_UNKNOWN, while 0x46
		 * yields OWDECODETYPE_BLUE_ORANGE_16.
		 */
		public static DecodeType fromCode(int code) {
			DecodeType res = OWDECODETYPE_UNKNOWN;

			// -1 and any unmatched code end with the same result.
			if(code == OWDECODETYPE_UNKNOWN.getCode()){
				res = OWDECODETYPE_UNKNOWN;
			}else if(code == OWDECODETYPE_GRAY_16.getCode()){
				res =  OWDECODETYPE_GRAY_16;
			}else if(code == OWDECODETYPE_NON_LINEAR_AGC_GRAY_16.getCode()){
				res =  OWDECODETYPE_NON_LINEAR_AGC_GRAY_16;
			}else if(code == OWDECODETYPE_LINEAR_AGC_GRAY_16.getCode()){
				res =  OWDECODETYPE_LINEAR_AGC_GRAY_16;
			}else if(code == OWDECODETYPE_BLUE_ORANGE_16.getCode()){
				res =  OWDECODETYPE_BLUE_ORANGE_16;
			}else if(code == OWDECODETYPE_NON_LINEAR_AGC_BLUE_ORANGE_16.getCode()){
				res =  OWDECODETYPE_NON_LINEAR_AGC_BLUE_ORANGE_16;
			}else if(code == OWDECODETYPE_LINEAR_AGC_BLUE_ORANGE_16.getCode()){
				res =  OWDECODETYPE_LINEAR_AGC_BLUE_ORANGE_16;
			}else if(code == OWDECODETYPE_RAINBOW_16.getCode()){
				res =  OWDECODETYPE_RAINBOW_16;
			}else if(code == OWDECODETYPE_NON_LINEAR_AGC_RAINBOW_16.getCode()){
				res =  OWDECODETYPE_NON_LINEAR_AGC_RAINBOW_16;
			}else if(code == OWDECODETYPE_LINEAR_AGC_RAINBOW_16.getCode()){
				res =  OWDECODETYPE_LINEAR_AGC_RAINBOW_16;
			}

			return res;
		}

	}
	
	public static enum ColorFormat {
		/**
		* RGB565 format
		 */
		RGB565(1);
		
		/**
		 * RGB565 is the only format, and OwliftConverter always passes it to the native convert.
		 */
		private int value;
		
		private ColorFormat(final int value) {
			this.value = value;
		}

		/**
		 * This is protected, so it can be called from telvezo.owlift classes such as
		 * OwliftConverter but not from other packages.
		 */
		protected int getValue() {
			return value;
		}
	}
	
	private static final String VERSION = "1.6.0.0";

}

package telvezo.owlift;

/**
 * Each call resolves the native handle through getNativePtr. When no handle is set and there is no
 * source, most methods throw IllegalStateException.
 */
public class OwliftConverter {

	public static final int FLAG_ON = 1;
	
	public static final int DEFAULT_LEVEL= 50;
	public static final int MAX_LEVEL= 100;

	private OwliftUtil.DecodeType decodeType = OwliftUtil.DecodeType.OWDECODETYPE_BLUE_ORANGE_16;

	private long nativePtr = 0L;

	private VideoStream handleSource = null;

	public OwliftConverter(final VideoStream source) {
		handleSource = source;
	}

	public OwliftConverter() {
	}

	public int convert(int width, byte[] src, int width_dst, byte[] converted_image, int size, OwliftUtil.DecodeType decode_type) {
		return convertWithTemp(width,src,width_dst,converted_image,null, size,decode_type);
	}
	
	public int convertWithTemp(final int width,
			final byte[] src,
			final int width_dst,
			final byte[] converted_image,
			final byte[] temp_table_data,
			final int size,
			final OwliftUtil.DecodeType decode_type) {

		// Without a native handle this returns 100 and does no buffer checks.
		if (getNativePtr() == 0L) return 100;

		int err = 0;

		// The row count comes from the native side, not from the arrays passed in.
		final int height = OwliftUsbJNI.getFrameHeight(getNativePtr());
		// Each pixel takes two bytes, so width 160 with a height of 120 gives 38400 bytes. A source
		// or destination array shorter than its computed size is rejected with 18; a temperature
		// table longer than its computed size is rejected too.
		final int src_buffer_size = (width * height) * 2;
		final int dest_buffer_size = (width_dst * height) * 2;
		final int temp_buffer_table_size =  (width_dst * height) * 2;

		if ((src == null) || (converted_image == null)
				|| (converted_image.length < dest_buffer_size)
				|| (src.length < src_buffer_size)) {
			err = 18;
		}else if((temp_table_data != null)&&(temp_buffer_table_size < temp_table_data.length)){
			err = 18;
		}else{
			// The native result is not returned, so after a conversion this method returns 0.
			OwliftUsbJNI.convert(getNativePtr(), width, src, width_dst, converted_image, size, decode_type.getCode(), OwliftUtil.ColorFormat.RGB565.getValue());
			if(temp_table_data != null){
				OwliftUsbJNI.readTempTable(getNativePtr(),temp_table_data,temp_table_data.length);
			}
			// The native side is stopped after every successful conversion.
			stop();
		}

		return err;
	}

	/**
	 * set temp range
	 *
	 * @param min 最小値
	 * @param max 最大値
	 * @throws IllegalArgumentException 範囲が不正 (min >= max)
	 * @throws IllegalStateException ネイティブハンドルがない
	 */
	public void setRange(final int min, final int max) throws IllegalArgumentException {
		// The range is checked before the handle, so a bad range throws IllegalArgumentException
		// even with no handle.
		if (min >= max) {
			throw new IllegalArgumentException();
		}
		if (getNativePtr() == 0L) {
			throw new IllegalStateException();
		}
		OwliftUsbJNI.setRange(getNativePtr(), min, max);
	}

	/**
	 * @param temp_table_data -  温度テーブル
	 * @return 0 or an error code
	 */
	private int applyTempTable(final byte[] temp_table_data){

		int err = 0;

		if (getNativePtr() == 0L) {
			throw new IllegalStateException();
		}

		// A null table gives 18; otherwise the mapped readTempTable result is returned.
		if(temp_table_data == null){
			err = 18;
		}else{
			err = OwliftUsbJNI.readTempTable(getNativePtr(),temp_table_data,temp_table_data.length);
		}

		return err;
	}

	/**
	 * Set the temperature table.
	 *
	 * @param table the temperature table.
	 * @return 0 or an error code
	 */
	public int setTempTable(final ThermalFrame table) {
		// A null table gives 18, but a table with null data gives 100.
		if (table == null) {
			return 18;
		}

		final byte[] data = table.getData();
		return data == null ? 100 : applyTempTable(data);
	}

	/**
	 * decode typeを取得する。
	 */
	public OwliftUtil.DecodeType getDecodeType() {
		return decodeType;
	}

	/**
	 * decode typeを設定する。
	 *
	 * @param type タイプ
	 */
	public void setDecodeType(final OwliftUtil.DecodeType type) {
		decodeType = type;
		// A new native converter is created on each call. decodeType is stored even when no source
		// is attached.
		final long converter = OwliftUtil.createConverterFor(decodeType);
		if(handleSource != null){
			handleSource.setDecoderProc(converter);
		}
	}

	public void stop() {
		if (getNativePtr() == 0L) {
			throw new IllegalStateException();
		}
		OwliftUsbJNI.stop(getNativePtr());
	}

	/**
	 * 指定のデバイスが実行されているかを判定する。
	 */
	public boolean isRunning() {
		if (getNativePtr() == 0L) {
			throw new IllegalStateException();
		}
		return OwliftUsbJNI.isRunning(getNativePtr());
	}

	/***
	 * Enable or disable.
	 * 
	 * @param enabled true to enable, false to disable
	 */
	public void setEnabled(final boolean enabled) {
		if (getNativePtr() == 0L) {
			throw new IllegalStateException();
		}
		OwliftUsbJNI.setEnabled(getNativePtr(), enabled);
	}

	/***
	 * Return the threshold.
	 */
	public int getThreshold() {
		if (getNativePtr() == 0L) {
			throw new IllegalStateException();
		}
		return OwliftUsbJNI.getThreshold(getNativePtr());
	}

	/***
	 * Set the threshold.
	 * @param threshold
	 */
	public void setThreshold(final int threshold) {
		if (getNativePtr() == 0L) {
			throw new IllegalStateException();
		}
		OwliftUsbJNI.setThreshold(getNativePtr(), threshold);
	}

	/***
	 * Return whether it is enabled.
	 */
	public boolean isEnabled() {
		if (getNativePtr() == 0L) {
			throw new IllegalStateException();
		}
		return OwliftUsbJNI.isEnabled(getNativePtr());
	}

	/**
	 * Enable or disable the option.
	 * @param enabled true to enable, false to disable
	 */
	public void setOptionEnabled(final boolean enabled) {
		if (getNativePtr() == 0L) {
			throw new IllegalStateException();
		}
		OwliftUsbJNI.setOptionEnabled(getNativePtr(), enabled);
	}

	public void setNativePtr(long nativePtr) {
		this.nativePtr = nativePtr;
	}

	/**
	 * A pointer set through setNativePtr takes precedence over the source's handle. Setting it
	 * back to 0 falls back to the source.
	 */
	public long getNativePtr() {
		long ptr;

		if (nativePtr != 0L) {
			ptr = nativePtr;
		} else if (handleSource == null) {
			ptr = 0L;
		} else {
			ptr = handleSource.getNativeHandle();
		}
		return ptr;
	}
}

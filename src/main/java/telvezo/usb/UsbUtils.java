package telvezo.usb;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.os.Build;
import android.util.Log;

/**
 * ユーティリティメソッドを提供します。
 *
 */
@SuppressLint("DefaultLocale")
public final class UsbUtils {

    /** ログのタグ */
    private static final String TAG = "UsbLib";
    /** USBが有効かどうかを保持します。初回アクセス時に設定されます */
    private static Boolean usbAvailable = null;

    /**
     * ログ出力を絞り込みます
     */
    static boolean logIf(LogSink logSink, String message) {
        // A null sink logs unconditionally. The method always returns true so it can sit inside an
        // assert and vanish when assertions are disabled; logError, logException and the dump
        // helpers follow the same rule.
        if (logSink == null || logSink.isLogEnabled())
            Log.d(TAG, message);
        return true;
    }

    static boolean logError(String message) {
        Log.e(TAG, message);
        return true;
    }

    static boolean logException(String message, Throwable th) {
        Log.e(TAG, message, th);
        return true;
    }

    /**
     * Logs four ints per line, each prefixed with the index of that line's first element (in ints,
     * not bytes). For example offset 8 and length 6 give "0008: " with four values, then "000C: "
     * with two.
     */
    static boolean dumpIntBuffer(int[] buf, int offset, int length) {
        // The prefix for the next line is always written ahead, so it is logged only if at least
        // one value follows it.
        StringBuilder sb = new StringBuilder(8 * 1024);
        sb.append(String.format("%04X: ", offset));
        int i;
        for (i = 0; i < length; i++) {
            sb.append(String.format("%08X ", buf[offset + i]));
            if (i % 4 == 3) {
                Log.d(TAG, sb.toString());
                sb.delete(0, sb.length());
                sb.append(String.format("%04X: ", offset + i + 1));
            }
        }
        // Flushes a partial last line. When length is a multiple of 4, including 0, the pending
        // prefix holds no values and is dropped.
        if (i % 4 != 0) {
            Log.d(TAG, sb.toString());
        }

        return true;
    }

    /**
     * Dumps run only when assertions are enabled. Below 64 entries the whole buffer is dumped;
     * from 64 up, only the first 32 and last 32 are dumped. At exactly 64 the two halves meet with
     * no overlap.
     */
    @SuppressLint("Assert")
    static boolean dumpIntBufferHead(int[] buf, int length) {
        if (length < 64) {
            assert dumpIntBuffer(buf, 0, length);
        } else {
            assert dumpIntBuffer(buf, 0, 32);
            Log.d(TAG, "...");
            assert dumpIntBuffer(buf, length - 32, 32);
        }
        return true;
    }

    /**
     * Same layout as dumpIntBuffer with 16 bytes per line. Formatter treats a Byte as 8 bits, so
     * -1 prints as "FF" rather than a sign-extended value.
     */
    static boolean dumpByteBuffer(byte[] buf, int offset, int length) {
        StringBuilder sb = new StringBuilder(8 * 1024);
        sb.append(String.format("%04X: ", offset));
        int i;
        for (i = 0; i < length; i++) {
            sb.append(String.format("%02X ", buf[offset + i]));
            if (i % 16 == 15) {
                Log.d(TAG, sb.toString());
                sb.delete(0, sb.length());
                sb.append(String.format("%04X: ", offset + i + 1));
            }
        }
        if (i % 16 != 0) {
            Log.d(TAG, sb.toString());
        }

        return true;
    }

    @SuppressLint("Assert")
    static boolean dumpByteBufferHead(byte[] buf, int length) {
        if (length < 64) {
            assert dumpByteBuffer(buf, 0, length);
        } else {
            assert dumpByteBuffer(buf, 0, 32);
            Log.d(TAG, "...");
            assert dumpByteBuffer(buf, length - 32, 32);
        }
        return true;
    }

    /**
     * The mask keeps the value to 32 bits, so negatives print unsigned, and toHexString yields at
     * least one digit. Seven leading zeros therefore guarantee at least 8 characters before the
     * last 8 are kept. Examples: 0x1A gives "0000001A" and -1 gives "FFFFFFFF".
     */
    @SuppressLint("DefaultLocale")
    static String toHex32(long val) {
        String mask = "0000000";
        String s = mask + Long.toHexString(val & 0xFFFFFFFFL);
        return s.substring(s.length() - 8, s.length()).toUpperCase();
    }

    /**
     * Same scheme as toHex32 with 16 bits and 3 padding zeros. For example 0x12345 gives "2345".
     */
    @SuppressLint("DefaultLocale")
    static String toHex16(int val) {
        String mask = "000";
        String s = mask + Integer.toHexString(val & 0xFFFF);
        return s.substring(s.length() - 4, s.length()).toUpperCase();
    }

    /**
     * Same scheme with 8 bits and 1 padding zero, so a sign-extended byte such as -1 still gives
     * "FF" and 5 gives "05".
     */
    @SuppressLint("DefaultLocale")
    static String toHex8(int val) {
        String mask = "0";
        String s = mask + Integer.toHexString(val & 0xFF);
        return s.substring(s.length() - 2, s.length()).toUpperCase();
    }

    static boolean appendHex8(StringBuilder sb, String name, int val) {
        sb.append(name).append("=0x").append(toHex8(val)).append("\n");
        return true;
    }

    static boolean appendHex8Indexed(StringBuilder sb, String name, int index, int val) {
        sb.append(name).append("[").append(index).append("]=0x").append(toHex8(val)).append("\n");
        return true;
    }

    /**
     * Each byte widens to a sign-extended int; toHex8 masks it back to two digits.
     */
    static boolean appendHex8Array(StringBuilder sb, String name, byte[] valArray) {
        for (int i = 0; i < valArray.length; ++i)
            appendHex8Indexed(sb, name, i, valArray[i]);
        return true;
    }

    /**
     * Needs at least 16 bytes. The first group is bytes 3..0, the next two groups are each
     * reversed pairs (5,4 and 7,6), and bytes 8..15 stay in order. For example bytes 00..0F give
     * {03020100-0504-0706-0809-0A0B0C0D0E0F}. Must match the byte order of formatGuid.
     */
    static boolean appendGuid(StringBuilder sb, String name, byte[] val) {
        sb.append(name).append("={");
        for (int g = 0; g < 4; ++g)
            sb.append(toHex8(val[3 - g]));
        sb.append("-");
        for (int g = 0; g < 2; ++g) {
            for (int j = 0; j < 2; ++j)
                sb.append(toHex8(val[g * 2 + 4 + 1 - j]));
            sb.append("-");
        }
        for (int g = 0; g < 2; ++g)
            sb.append(toHex8(val[g + 8]));
        sb.append("-");
        for (int g = 0; g < 6; ++g)
            sb.append(toHex8(val[g + 10]));
        sb.append("}\n");
        return true;
    }

    static boolean appendHex16(StringBuilder sb, String name, int val) {
        sb.append(name).append("=0x").append(toHex16(val)).append("\n");
        return true;
    }

    static boolean appendHex16Indexed(StringBuilder sb, String name, int index, int val) {
        sb.append(name).append("[").append(index).append("]=0x").append(toHex16(val)).append("\n");
        return true;
    }

    static boolean appendHex32(StringBuilder sb, String name, long val) {
        sb.append(name).append("=0x").append(toHex32(val)).append("\n");
        return true;
    }

    static boolean appendHex32Indexed(StringBuilder sb, String name, int index, long val) {
        sb.append(name).append("[").append(index).append("]=0x").append(toHex32(val)).append("\n");
        return true;
    }

    static boolean appendHex32Array(StringBuilder sb, String name, long[] valArray) {
        for (int i = 0; i < valArray.length; ++i)
            appendHex32Indexed(sb, name, i, valArray[i]);
        return true;
    }

    /**
     * Same byte order as appendGuid, but without braces, name or newline.
     */
    static String formatGuid(byte[] guid) {
        return String.format("%02X%02X%02X%02X-%02X%02X-%02X%02X-"
                        + "%02X%02X-%02X%02X%02X%02X%02X%02X",
                guid[3], guid[2], guid[1], guid[0],
                guid[5], guid[4], guid[7], guid[6],
                guid[8], guid[9], guid[10], guid[11],
                guid[12], guid[13], guid[14], guid[15]);
    }

    /**
     * USBがサポートされているかを判定します。
     * @return
     *      <code>true</code> USBを利用できます<br>
     *      <code>false</code> USBが無効です
     */
    public static boolean isUsbAvailable() {
        // The native check runs on the first call only; later calls return the cached result even
        // if support changes.
        if (usbAvailable == null)  {
            usbAvailable = UsbJNI.isSupported();
        }
        return usbAvailable;
    }

    /**
     * 色空間を変換します。
     * @param conv
     *      必須
     *      色空間変換方法を指定します
     * @param width
     *      幅を指定します
     * @param height
     *      高さを指定します
     * @param inStride
     *      入力行単位のバイト数を指定します
     * @param inData
     *      入力データを指定します
     * @param outStride
     *      出力行単位のバイト数を指定します
     * @param outData
     *      出力データを指定します
     * @throws UsbException
     *      処理に失敗した場合
     */
    public static void convertToBytes(ColorConversion conv, int width, int height, int inStride, byte[] inData, int outStride, byte[] outData) throws UsbException {
            // conv must be non-null. Only the numeric ColorSpace codes reach the native side, so
            // those codes must not be renumbered.
            UsbJNI.convertFrame(conv.getSourceSpace().getCode(), width, height, inStride, inData, conv.getDestSpace().getCode(), outStride, outData);
    }

    /**
     * 色空間を変換します。<br>
     * アドレスへ出力します。
     * @param conv
     *      必須
     *      色空間変換方法を指定します
     * @param width
     *      幅を指定します
     * @param height
     *      高さを指定します
     * @param inStride
     *      入力行単位のバイト数を指定します
     * @param inData
     *      入力データを指定します
     * @param outStride
     *      出力行単位のバイト数を指定します
     * @param outDataSize
     *      出力データサイズを指定します
     * @param outAddress
     *      出力先のアドレスを指定します
     * @throws UsbException
     *      処理に失敗した場合
     */
    public static void convertToAddress(ColorConversion conv, int width, int height, int inStride, byte[] inData, int outStride, int outDataSize, long outAddress) throws UsbException {
            UsbJNI.convertFrameToAddress(conv.getSourceSpace().getCode(), width, height, inStride, inData, conv.getDestSpace().getCode(), outStride, outDataSize, outAddress);
    }

    /**
     * 色空間を変換します。<br>
     * アドレスから変換します。
     * @param conv
     *      必須
     *      色空間変換方法を指定します
     * @param width
     *      幅を指定します
     * @param height
     *      高さを指定します
     * @param inStride
     *      入力行単位のバイト数を指定します
     * @param inDataSize
     *      入力データサイズを指定します
     * @param inAddress
     *      入力元のアドレスを指定します
     * @param outStride
     *      出力行単位のバイト数を指定します
     * @param outData
     *      出力データを指定します
     * @throws UsbException
     *      処理に失敗した場合
     */
    public static void convertFromAddress(ColorConversion conv, int width, int height, int inStride, int inDataSize, long inAddress, int outStride, byte[] outData) throws UsbException {
        UsbJNI.convertFrameFromAddress(conv.getSourceSpace().getCode(), width, height, inStride, inDataSize, inAddress, conv.getDestSpace().getCode(), outStride, outData);
    }

    /**
     * 画像のデコードを行います。
     * @param width
     *      幅を指定します
     * @param height
     *      高さを指定します
     * @param inDataSize
     *      入力データサイズを指定します
     * @param inData
     *      入力データを指定します
     * @param outStride
     *      出力行単位のバイト数を指定します
     * @param flipH
     *      <code>true</code> 左右を反転します<br>
     *      <code>false</code> 反転しません
     * @param flipV
     *      <code>true</code> 上下を反転します<br>
     *      <code>false</code> 反転しません
     * @param outData
     *      出力データを指定します
     * @param errCode
     *      発生したエラーコードを設定します<br>
     *      <code>[0]</code> にエラーコードを設定します<br>
     *      <code>null</code> の場合は内部の配列を使用します
     * @throws UsbException
     *      処理に失敗した場合
     */
    public static void decodeJpeg(int width, int height, int inDataSize, byte[] inData, int outStride, boolean flipH, boolean flipV, byte outData[], int[] errCode) throws UsbException {
        // A null errCode is replaced by a throwaway one-element array, so the native call always
        // gets slot [0], but the caller then cannot see the code.
        UsbJNI.decodeJpeg(width, height, inDataSize, inData, outStride, flipH, flipV, outData, errCode != null ? errCode : new int[1]);
    }

    /**
     * チャンネル数を入力のコンフィグに変換します。<p>
     *
     * <table border="1">
     *     <tr>
     *         <th> 引数 </th>
     *         <th> 戻り値 </th>
     *         <th> 説明 </th>
     *     </tr>
     *     <tr>
     *         <td> 1 </td>
     *         <td> {@link AudioFormat#CHANNEL_IN_MONO}(16) </td>
     *         <td> モノラル </td>
     *     </tr>
     *     <tr>
     *         <td> 2 </td>
     *         <td> {@link AudioFormat#CHANNEL_IN_STEREO}(12) </td>
     *         <td> ステレオ </td>
     *     </tr>
     * </table>
     * @param channels
     *      サポートされているチャンネル数は 1、2 のみです
     * @return
     *      モノラルの場合は {@link AudioFormat#CHANNEL_IN_MONO}<br>
     *      ステレオの場合は {@link AudioFormat#CHANNEL_IN_STEREO}<br>
     * @throws IllegalArgumentException
     *      サポートされているチャンネル構成以外の場合
     */
    public static int channelsToInConfig(int channels) {
        // Inverse of inConfigToChannels. Any other count, including 0, throws without a message.
        switch (channels) {
            case 1:
                return AudioFormat.CHANNEL_IN_MONO;
            case 2:
                return AudioFormat.CHANNEL_IN_STEREO;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * 入力のコンフィグをチャンネル数に変換します。<p>
     *
     * <table border="1">
     *     <tr>
     *         <th> 引数 </th>
     *         <th> 戻り値 </th>
     *         <th> 説明 </th>
     *     </tr>
     *     <tr>
     *         <td> {@link AudioFormat#CHANNEL_IN_MONO}(16) </td>
     *         <td> 1 </td>
     *         <td> モノラル </td>
     *     </tr>
     *     <tr>
     *         <td> {@link AudioFormat#CHANNEL_IN_STEREO}(12) </td>
     *         <td> 2 </td>
     *         <td> ステレオ </td>
     *     </tr>
     * </table>
     * @param channelConfig
     *      サポートされているコンフィグは {@link AudioFormat#CHANNEL_IN_MONO}、{@link AudioFormat#CHANNEL_IN_STEREO} のみです
     * @return
     *      モノラルの場合は 1<br>
     *      ステレオの場合は 2
     * @throws IllegalArgumentException
     *      サポートされているチャンネル構成以外の場合
     */
    public static int inConfigToChannels(int channelConfig) {
        switch (channelConfig) {
            case AudioFormat.CHANNEL_IN_MONO:
                return 1;
            case AudioFormat.CHANNEL_IN_STEREO:
                return 2;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * チャンネル数を出力のコンフィグに変換します。<p>
     *
     * <table border="1">
     *     <tr>
     *         <th> 引数 </th>
     *         <th> 戻り値 </th>
     *         <th> 説明 </th>
     *     </tr>
     *     <tr>
     *         <td> 1 </td>
     *         <td> {@link AudioFormat#CHANNEL_OUT_MONO}(4) </td>
     *         <td> モノラル </td>
     *     </tr>
     *     <tr>
     *         <td> 2 </td>
     *         <td> {@link AudioFormat#CHANNEL_OUT_STEREO}(12) </td>
     *         <td> ステレオ </td>
     *     </tr>
     * </table>
     * @param channels
     *      サポートされているチャンネル数は 1、2 のみです
     * @return
     *      モノラルの場合は {@link AudioFormat#CHANNEL_OUT_MONO}<br>
     *      ステレオの場合は {@link AudioFormat#CHANNEL_OUT_STEREO}<br>
     * @throws IllegalArgumentException
     *      サポートされているチャンネル構成以外の場合
     */
    public static int channelsToOutConfig(int channels) {
        switch (channels) {
            case 1:
                return AudioFormat.CHANNEL_OUT_MONO;
            case 2:
                return AudioFormat.CHANNEL_OUT_STEREO;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * 出力のコンフィグをチャンネル数に変換します。<p>
     *
     * <table border="1">
     *     <tr>
     *         <th> 引数 </th>
     *         <th> 戻り値 </th>
     *         <th> 説明 </th>
     *     </tr>
     *     <tr>
     *         <td> {@link AudioFormat#CHANNEL_OUT_MONO}(4) </td>
     *         <td> 1 </td>
     *         <td> モノラル </td>
     *     </tr>
     *     <tr>
     *         <td> {@link AudioFormat#CHANNEL_OUT_STEREO}(12) </td>
     *         <td> 2 </td>
     *         <td> ステレオ </td>
     *     </tr>
     * </table>
     * @param channelConfig
     *      サポートされているコンフィグは {@link AudioFormat#CHANNEL_OUT_MONO}、{@link AudioFormat#CHANNEL_OUT_STEREO} のみです
     * @return
     *      モノラルの場合は 1<br>
     *      ステレオの場合は 2
     * @throws IllegalArgumentException
     *      サポートされているチャンネル構成以外の場合
     */
    public static int outConfigToChannels(int channelConfig) {
        // Only the two listed configs map back; any other channel mask throws, even when it
        // describes one or two channels.
        switch (channelConfig) {
            case AudioFormat.CHANNEL_OUT_MONO:
                return 1;
            case AudioFormat.CHANNEL_OUT_STEREO:
                return 2;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * PCMの一サンプルあたりのバイト数を返します。<p>
     * {@link AudioFormat#ENCODING_PCM_16BIT} と {@link AudioFormat#ENCODING_PCM_8BIT} のみサポートします。
     * @param pcmFormat
     *      PCMのエンコード形式を指定します
     * @return
     *      一サンプルあたりのバイト数
     * @throws IllegalArgumentException
     *      サポートされていない形式の場合
     */
    public static int pcmFormatToBytes(int pcmFormat) {
        switch (pcmFormat) {
            case AudioFormat.ENCODING_PCM_16BIT:
                return 2;
            case AudioFormat.ENCODING_PCM_8BIT:
                return 1;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * サブサンプリングを構成数に変換します。<p>
     * 以下のサブサンプリング以外非対応
     * @param subSampling
     *      <code>1</code> または <code>2</code> を指定します
     * @return
     *      <code>1</code> ... 3コンポーネント<br>
     *      <code>2</code> ... 2コンポーネント
     * @throws IllegalArgumentException
     *      サポートされていない値の場合
     */
    public static int subSamplingToComponents(int subSampling) {
        switch (subSampling) {
            case 1:
                return 3;
            case 2:
                return 2;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * 画像のリサイズを行います。
     * @param inWidth
     *      入力画像の幅を指定します
     * @param inHeight
     *      入力画像の高さを指定します
     * @param srcStride
     *      入力画像の行ストライド（行単位のバイト数）を指定します
     * @param pixelSize
     *      入力画像の1ピクセルあたりのバイト数を指定します
     * @param srcData
     *      入力画像データを指定します
     * @param divisor
     *      除数を指定します
     * @param dstOffset
     *      出力先のオフセットを指定します
     * @param dstStride
     *      出力画像の行ストライド（行単位のバイト数）を指定します
     * @param dstData
     *      出力画像データを指定します
     * @throws UsbException
     *      エラーが発生した場合
     */
    public static void resizeBytes(int inWidth, int inHeight, int srcStride, int pixelSize, byte[] srcData,
                                   int divisor, int dstOffset, int dstStride, byte[] dstData) throws UsbException {
        UsbJNI.scaleImage(inWidth, inHeight, srcStride, pixelSize, srcData, divisor, dstOffset, dstStride, dstData);
    }

    /**
     * 画像のリサイズを行います。
     * @param inWidth
     *      入力画像の幅を指定します
     * @param inHeight
     *      入力画像の高さを指定します
     * @param srcStride
     *      入力画像の行ストライド（行単位のバイト数）を指定します
     * @param pixelSize
     *      入力画像の1ピクセルあたりのバイト数を指定します
     * @param srcData
     *      入力画像データを指定します
     * @param divisor
     *      除数を指定します
     * @param dstOffset
     *      出力先のオフセットを指定します
     * @param dstStride
     *      出力画像の行ストライド（行単位のバイト数）を指定します
     * @param dstAddress
     *      出力先のアドレスを指定します
     * @throws UsbException
     *      エラーが発生した場合
     */
    public static void resizeBytesToAddress(int inWidth, int inHeight, int srcStride, int pixelSize, byte[] srcData,
                                            int divisor, int dstOffset, int dstStride, long dstAddress) throws UsbException {
        UsbJNI.scaleImageToAddress(inWidth, inHeight, srcStride, pixelSize, srcData, divisor, dstOffset, dstStride, dstAddress);
    }

    /**
     * 画像のリサイズを行います。
     * @param inWidth
     *      入力画像の幅を指定します
     * @param inHeight
     *      入力画像の高さを指定します
     * @param srcStride
     *      入力画像の行ストライド（行単位のバイト数）を指定します
     * @param pixelSize
     *      入力画像の1ピクセルあたりのバイト数を指定します
     * @param srcAddr
     *      入力元のアドレスを指定します
     * @param divisor
     *      除数を指定します
     * @param dstOffset
     *      出力先のオフセットを指定します
     * @param dstStride
     *      出力画像の行ストライド（行単位のバイト数）を指定します
     * @param dstData
     *      出力画像データを指定します
     * @throws UsbException
     *      エラーが発生した場合
     */
    public static void resizeFromAddress(int inWidth, int inHeight, int srcStride, int pixelSize, long srcAddr,
                                         int divisor, int dstOffset, int dstStride, byte[] dstData) throws UsbException {
        UsbJNI.scaleImageFromAddress(inWidth, inHeight, srcStride, pixelSize, srcAddr, divisor, dstOffset, dstStride, dstData);
    }

    /**
     * @param dev
     *      ファイルディスクリプタを取得する、{@link UsbCameraDevice} のインスタンス
     * @return
     *      成功...ファイルディスクリプタ
     *      失敗...-1
     */
    public static int deviceFd(UsbCameraDevice dev) {
        return (dev == null ? -1 : dev.getFileDescriptor());
    }

    /**
     * OSがApi24(Nougat)より前かどうかを返します。
     * @return
     *     <code>true</code> Api24より前の場合<br>
     *     <code>false</code> Api24以降の場合
     */
    public static boolean isPreNougat() {
        return Build.VERSION.SDK_INT < 24;
    }

    /**
     * 色空間変換方法の種類を表します。
     */
    public enum ColorConversion {
        /** RGB565からRGB565 */
        RGB565_TO_RGB565(ColorSpace.RGB565, ColorSpace.RGB565),
        /** RGB565からGrayscale */
        RGB565_TO_GRAY8(ColorSpace.RGB565, ColorSpace.GRAY8),
        /** RGB565からRGB565の Rのみ開放されたGrayscale */
        RGB565_TO_GRAY8_RED(ColorSpace.RGB565, ColorSpace.GRAY8_RED),
        /** RGB565からRGB565の Gのみ開放されたGrayscale */
        RGB565_TO_GRAY8_GREEN(ColorSpace.RGB565, ColorSpace.GRAY8_GREEN),
        /** RGB565からRGB565の Bのみ開放されたGrayscale */
        RGB565_TO_GRAY8_BLUE(ColorSpace.RGB565, ColorSpace.GRAY8_BLUE),
        /** RGB565からYUV420P */
        RGB565_TO_YUV420P(ColorSpace.RGB565, ColorSpace.YUV420P),
        /** RGB565からYUV420SP */
        RGB565_TO_YUV420SP(ColorSpace.RGB565, ColorSpace.YUV420SP),
        /** GrayscaleからRGB565 */
        GRAY8_TO_RGB565(ColorSpace.GRAY8, ColorSpace.RGB565),
        ;

        private ColorSpace sourceSpace;
        private ColorSpace destSpace;

        ColorConversion(ColorSpace sourceSpace, ColorSpace destSpace) {
            this.sourceSpace = sourceSpace;
            this.destSpace = destSpace;
        }

        /**
         * 入力色空間を取得します
         * @return
         *      入力色空間
         */
        ColorSpace getSourceSpace() {
            return sourceSpace;
        }

        /**
         * 出力色空間を取得します
         * @return
         *      出力色空間
         */
        ColorSpace getDestSpace() {
            return destSpace;
        }

        /**
         * 変換方法を検索します
         * @param sourceSpace
         *      変換元の色空間を指定します。
         * @param destSpace
         *      変換先の色空間を指定します
         * @return
         *      変換方法が見つかった場合は {@link ColorConversion} のインスタンス<br>
         *      変換方法が見つからなかった場合は <code>null</code>
         */
        public static ColorConversion findConversion(ColorSpace sourceSpace, ColorSpace destSpace) {
            // A null sourceSpace throws NullPointerException from the switch, and a null destSpace
            // does the same once sourceSpace matches. Any pair not listed here returns null, so a
            // new constant needs a case here as well as in the enum.
            switch (sourceSpace) {
                case RGB565:
                    switch (destSpace) {
                        case RGB565:      return RGB565_TO_RGB565;
                        case GRAY8:       return RGB565_TO_GRAY8;
                        case GRAY8_RED:   return RGB565_TO_GRAY8_RED;
                        case GRAY8_GREEN: return RGB565_TO_GRAY8_GREEN;
                        case GRAY8_BLUE:  return RGB565_TO_GRAY8_BLUE;
                        case YUV420P:     return RGB565_TO_YUV420P;
                        case YUV420SP:    return RGB565_TO_YUV420SP;
                    }
                    break;
                case GRAY8:
                    switch (destSpace) {
                        case RGB565:  return GRAY8_TO_RGB565;
                    }
                    break;
            }
            return null;
        }
    }

    /**
     * 色空間の種類を表します。
     */
    public enum ColorSpace {
        /** RGB565 */
        RGB565(1),
        /** Grayscale */
        GRAY8(10),
        /** R成分のみ開放されたGrayscale */
        GRAY8_RED(11),
        /** G成分のみ開放されたGrayscale */
        GRAY8_GREEN(12),
        /** B成分のみ開放されたGrayscale */
        GRAY8_BLUE(13),
        /** YUV420P */
        YUV420P(20),
        /** YUV420SP */
        YUV420SP(21),
        ;

        /**
         * This code is what the conversion and scaling methods pass to the native calls. fromCode
         * looks it up by linear scan and returns null for an unknown code.
         */
        private int code;

        ColorSpace(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }

        /**
         * IDから色空間を検索します
         * @param code
         *      IDを指定します
         * @return
         *      IDが存在する場合は {@link ColorSpace}<br>
         *      IDが存在しない場合は <code>null</code>
         */
        static ColorSpace fromCode(int code) {
            for (ColorSpace colorSpace : ColorSpace.values())
                if (colorSpace.code == code)
                    return colorSpace;
            return null;
        }
    }
}

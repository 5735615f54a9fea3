/*
 * Turns raw frames from a USB thermal camera into display bytes, with optional temperature
 * overlays. startSession opens a device session and binds a converter, created on first use, to
 * its native handle; stopSession closes both. On each frame, processFrame has the converter fill a
 * per-pixel temperature table and magnifies the frame into a reused buffer. When a marker or the
 * timestamp is on, it paints the pixels into an RGB_565 bitmap, draws labels for the hottest,
 * coldest and spot points plus the date and time, and reads the bitmap back. The setters change
 * the state that this path reads: range, colour-mapping type, unit, emissivity and marker
 * switches.
 */
package telvezo.app.usbcamera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import telvezo.owlift.OwliftConverter;
import telvezo.owlift.OwliftDevice2;
import telvezo.owlift.OwliftUtil;
import telvezo.owlift.OwliftUtil.DecodeType;
import telvezo.owlift.ThermalFrame;
import telvezo.owlift.ThermalMagnifier;
import telvezo.usb.UsbCameraDevice;
import telvezo.usb.UvcCamera;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Owlift関連の管理機能
 */
public class ThermalRenderer {

    public static final int VENDOR_ID = 0x2588;
    public static final int PRODUCT_ID_SMALL = 0x2300;
    public static final int PRODUCT_ID_SMALL_ALT = 0x2301;
    public static final int PRODUCT_ID_LARGE = 0x2302;
    public static final int PRODUCT_ID_MINI = 0x2320;

    // Temperatures in hundredths of a kelvin: the default range, 0 °C and 80 °C
    static final int DEFAULT_RANGE_MIN = 0x70F2;
    static final int DEFAULT_RANGE_MAX = 0x7d72;
    static final int ZERO_CELSIUS = 0x6AB3;
    static final int EIGHTY_CELSIUS = 0x89F3;

    /**
     * getFirmwareVersion returns MODE_NONE when no session exists.
     */
    static final int MODE_NONE = 0;
    static final int MODE_ONE =  1;
    static final int MODE_TWO =  2;

    // マーカー種別
    static final int MARKER_HIGH = 0;
    static final int MARKER_LOW = 1;
    static final int MARKER_SPOT = 2;

    /**
     * drawMarkers passes this to drawTempLabel, which multiplies sensor coordinates by it to place
     * labels on the magnified image.
     */
    public final static int MAGNIFY_FACTOR = 3; //3倍
    public final static int BOX_WIDTH = 80;
    public final static int BOX_HEIGHT = 80;
    public final static int TEXT_BOX_SIZE = 64;
    public final static int DEFAULT_TEMP_LIMIT = 60;

    private final static int DEFAULT_MIN_TEMP = 50 ;
    private final static int DEFAULT_MAX_TEMP = 5;

    // OwiftSDKセッションハンドル
    private OwliftDevice2 session = null;

    // OwiftSDKデコードインスタンス
    private OwliftConverter decoder = null;
    /**
     * Converter value from OwliftUtil.createConverterFor for the current decodeType; setDecodeType
     * hands it to the camera and getDecodeValue exposes it.
     */
    private long decodeValue = 0;
    /**
     * Native handle returned by session.open(); zero means no open session, and both startSession
     * and stopSession test it before closing.
     */
    private long sessionHandle = 0;
    private int minTemp = DEFAULT_RANGE_MIN; // デフォルト
    private int maxTemp = DEFAULT_RANGE_MAX; // デフォルト
    /**
     * Read by drawTempLabel: 0 Celsius, 1 Fahrenheit, 2 kelvin; any other value leaves the label
     * text null, so no label or dot is drawn.
     */
    private int tempUnit = 0; // デフォルト
    private DecodeType decodeType = DecodeType.OWDECODETYPE_BLUE_ORANGE_16;
    /**
     * Magnified output, allocated on the first processFrame call and overwritten by every later
     * frame.
     */
    private byte[] frameBuffer = null;
    /**
     * Created once at the first frame's size and refilled by the converter on each frame.
     */
    private ThermalFrame thermalTable;

    // 放射率計算用
    private double emissivityFactor = ThermalFrame.toEmissivityFactor(0.95); // 初期状態:0.95
    private double emissivity = 0.95;

    private boolean showHighMarker = false;
    private boolean showLowMarker = false;
    private boolean showSpotMarker = false;
    private boolean showTimestamp;
    /**
     * Spot position in sensor coordinates, before magnification.
     */
    private int spotX, spotY;
    /**
     * The bitmap and its canvas are built on the first overlay draw and reused for later frames.
     */
    private Canvas overlayCanvas = null;
    private Bitmap overlayBitmap = null;
    private Paint labelPaint, labelBgPaint, highPaint, spotPaint, lowPaint, timePaint, timeBgPaint;
    /**
     * Height of one timestamp line (descent minus ascent); drawTimestamp puts the second line one
     * such height lower.
     */
    private int lineHeight;
    /**
     * Temperature divisor read from the session; zero means not read yet, and session start and
     * stop reset it so a new device is queried.
     */
    private int cachedTempResolution;
    private RectF timeRect;

    public ThermalRenderer() {
        // Sets a converter value for the default type, so getDecodeValue is usable before any
        // setter runs.
        decodeValue = OwliftUtil.createConverterFor(decodeType);
        labelPaint = new Paint(); // テキスト
        labelPaint.setAntiAlias(true); // アンチエイリアス
        labelPaint.setColor(Color.BLACK); // テキスト色
        labelPaint.setTextSize(15); // テキストの大きさ

        int bgColor = Color.argb(128, 240, 240, 240);
        labelBgPaint = new Paint(); // テキスト背景
        labelBgPaint.setColor(bgColor); // 背景色
        labelBgPaint.setAntiAlias(true); // アンチエイリアス

        highPaint = new Paint();
        highPaint.setColor(Color.argb(255, 255, 98, 50));

        spotPaint = new Paint();
        spotPaint.setColor(Color.WHITE);

        lowPaint = new Paint();
        lowPaint.setColor(Color.argb(255, 167, 107, 223));

        timePaint = new Paint();
        timePaint.setColor(Color.BLACK);
        timePaint.setTextSize(12);
        timePaint.setAntiAlias(true);

        timeBgPaint = new Paint();
        timeBgPaint.setColor(bgColor); // 背景色
        timeBgPaint.setAntiAlias(true);

        lineHeight = (int)(timePaint.getFontMetrics().descent - timePaint.getFontMetrics().ascent);
        int top = 5, left = 5;
        int dateTxtHeightSize = (int)(timePaint.getFontMetrics().bottom - timePaint.getFontMetrics().top);
        String sample = "MM/dd yyyy";
        float[] strWidth = new float[sample.length()];
        int strWdSz = 0;
        int count = timePaint.getTextWidths(sample, strWidth);
        // The int sum truncates on every add: ten glyphs of 6.7 px give 6, 12, 18, …, 60 rather
        // than 67.
        for(int i = 0; i < count; i++) {
            strWdSz += strWidth[i];
        }
        // Box at (5,5): text width plus 2 wide and two text rows plus 2 tall, holding the date
        // line and the time line.
        timeRect = new RectF(left,top, left+strWdSz + 2,top + (dateTxtHeightSize * 2) + 2);
    }

    /**
     * Creates the converter on first use and returns the same one until stopSession drops it.
     * Creation reads session.getProductId(), so startSession must run before the first call.
     */
    private OwliftConverter ensureDecoder() {
        if (decoder == null) {
            decoder = new OwliftConverter();
            if( session.getProductId() == PRODUCT_ID_SMALL_ALT) {
                decoder.setOptionEnabled(false);
            }
        }
        return decoder;
    }

    /**
     * Throws IllegalStateException when no converter exists, such as before startSession or after
     * stopSession.
     */
    void stopDecoder() {
        if( decoder == null) {
            throw new IllegalStateException();
        }
        decoder.stop();
    }

    int getMinTemp() {
        return minTemp;
    }

    void setMinTemp(int min) {
        if(min != minTemp) {
            // Keeps min below max: with max 100, a request of 150 sets min to 99. The range then
            // goes to the converter, which needs an open session.
            minTemp = (min > maxTemp) ? maxTemp - 1 : min;
            ensureDecoder().setRange(minTemp, getMaxTemp());

        }
    }

    int getMaxTemp() {
        return maxTemp;
    }

    void setMaxTemp(int max) {
        if(max != maxTemp) {
            // Mirrors setMinTemp: with min 100, a request of 50 sets max to 101.
            maxTemp = (max < minTemp) ? minTemp + 1 : max;
            ensureDecoder().setRange(getMinTemp(), maxTemp);
        }
    }

    int getTempUnit() {
        return tempUnit;
    }

    void setTempUnit(int unit) {
        tempUnit = unit;
    }

    DecodeType getDecodeType() {
        return decodeType;
    }


    void setDecodeTypeById( int type) {
        DecodeType decode = DecodeType.fromCode(type);
        setDecodeType(decode, null);
    }

    void setDecodeType(DecodeType decodeType, UvcCamera uvcFunc) {
        // Same type is a no-op, so no new converter value is made.
        if( decodeType != this.decodeType) {
            decodeType = this.decodeType = decodeType;
            decodeValue = OwliftUtil.createConverterFor(decodeType);
            if( uvcFunc != null) {
                // The camera is updated only when one is given; setDecodeTypeById passes null, so
                // its caller must push getDecodeValue to the camera itself.
                uvcFunc.setUserDecoder(decodeValue);
            }
        }
    }

    boolean isMarkerEnabled( int type) {
        boolean ret = false;
        switch( type) {
            case MARKER_HIGH:
                ret = showHighMarker;
                break;
            case MARKER_LOW:
                ret = showLowMarker;
                break;
            case MARKER_SPOT:
                ret = showSpotMarker;
                break;
            default:
                break;
        }
        return ret;
    }

    void setMarkerEnabled( int type, boolean enable) {
        switch( type) {
            case MARKER_HIGH:
                showHighMarker = enable;
                break;
            case MARKER_LOW:
                showLowMarker = enable;
                break;
            case MARKER_SPOT:
                showSpotMarker = enable;
                break;
            default:
                break;
        }
    }

    void setSpotPosition( int x, int y) {
        spotX = x;
        spotY = y;
    }

    boolean isShowTimestamp() {
        return showTimestamp;
    }

    void setShowTimestamp(boolean enable) {
        showTimestamp = enable;
    }

    void setEmissivity(double emissivity) {
        this.emissivity = emissivity;
        this.emissivityFactor = ThermalFrame.toEmissivityFactor(emissivity);
    }

    double getEmissivity() {
        return emissivity;
    }

    void startSession() {
        // Closes any open session before replacing it.
        if( sessionHandle != 0) {
            session.close();
        }
        session = new OwliftDevice2();
        sessionHandle = session.open();
        // Runs after session is assigned, because a newly created converter reads the product id
        // from it.
        ensureDecoder().setNativePtr(sessionHandle);
        ensureDecoder().setEnabled( true);
        // Makes the next label read the divisor from the new device.
        cachedTempResolution = 0;
    }

    void stopSession() {
        if( sessionHandle != 0 && session != null) {
            session.close();
            sessionHandle = 0;
        }
        if(decoder != null) {
            // After a close, sessionHandle is zero here, so the converter is detached from the
            // native handle before it is dropped.
            decoder.setNativePtr(sessionHandle);
        }
        // The next startSession builds a fresh converter through ensureDecoder.
        decoder = null;
        session = null;
        cachedTempResolution = 0;
    }

    void attachDevice(UsbCameraDevice dev) {
        // Ignored when no session is open.
        if (session != null) {
            session.setUsbDevice(dev);
        }
    }

    int getFirmwareVersion() {
        return session == null ?  MODE_NONE : session.getFirmwareVersion();
    }

    /**
     * Each serial word is printed as at least 4 lowercase hex digits, joined by "-", e.g. {0x12,
     * 0xABCD} gives "0012-abcd". Returns null when there is no session or no serial words.
     */
    String getSerialNumber() {
        String s1 = null;
        if( session != null) {
            int[] serials = session.getSerialWords();
            if( serials != null && serials.length > 0) {
                StringBuilder sb = new StringBuilder();
                for( int i1 = 0; i1 < serials.length; i1++) {
                    if(i1 != 0) {
                        sb.append("-");
                    }
                    sb.append(String.format(Locale.JAPAN, "%04x", serials[i1]));
                }
                s1 = sb.toString();
            }
        }
        return  s1;
    }

    /**
     * Returns the input unchanged when no temperature table is available, and null when
     * magnification fails. Without overlays it returns frameBuffer itself, which the next call
     * overwrites; with overlays it returns a new array read from the overlay bitmap.
     */
    byte[] processFrame(byte[] buf, int width, int height, int texWX, int texWY) {
        ThermalFrame table = getThermalTable( ensureDecoder(), width, height);
        if (table != null) {
            if( frameBuffer == null) {
                // Sized only on the first call, from that call's texture size.
                frameBuffer = new byte[texWX * texWY * 2 * 3]; //最大サイズの倍率(3倍)
            }
            // A nonzero status means magnification failed.
            int err = ThermalMagnifier.magnify(width, height, texWX, texWX, buf, frameBuffer);
            if( err != 0) {
                UsbCameraController.logDebug("invalid magnify");
                buf = null;
            }
            else {
                byte[] ret = frameBuffer;
                // The bitmap round trip runs only when something needs drawing.
                if(showHighMarker || showLowMarker || showSpotMarker || showTimestamp) {
                    Canvas drawCanvas = loadFrameToCanvas(ret, texWX, texWY);
                    drawMarkers(table, width, height, drawCanvas);
                    // drawTimestamp checks its own flag, so with only markers enabled it draws
                    // nothing.
                    drawTimestamp(drawCanvas);
                    byte[] ary = readOverlayBytes(texWX, texWY);
                    // readOverlayBytes returns null only when no bitmap exists; the magnified
                    // frame is then returned as it is.
                    if( ary != null) {
                        ret = ary;
                    }
                }
                buf = ret;
            }
        }
        return buf;
    }

    /**
     * Returns the table only when the converter reports status 0; otherwise processFrame passes
     * the frame through.
     */
    private ThermalFrame getThermalTable(OwliftConverter decode, int width, int height) {
        ThermalFrame h1 = null;
        if( decode != null) {
            if( thermalTable == null) {
                // The table size is fixed by the first call; later frames reuse it with those
                // dimensions.
                thermalTable = new ThermalFrame(width, height);
                thermalTable.setDevice(session);
            }

            int ret = decode.setTempTable(thermalTable);
            if (ret == 0) {
                h1 = thermalTable;
            }
        }
        return h1;
    }

    private void drawMarkers(ThermalFrame tempTable, int width, int height, Canvas drawCanvas) {
        if( tempTable != null && (showHighMarker || showLowMarker || showSpotMarker) && drawCanvas != null) {
            // High starts at 0, so only a positive temperature can set it; low starts at 1000.
            double high = 0.0f; // 摂氏温度格納用
            double low = 1000.0f; // 摂氏温度格納用
            // -1 marks "not found". drawTempLabel skips negative coordinates, so if no pixel is
            // above 0 the high label is not drawn.
            int hw = -1, hh = -1;
            int lw = -1, lh = -1;

            if( showHighMarker || showLowMarker) {
                for (int h1 = 0; h1 < height; h1++) {
                    for (int w = 0; w < width; w++) {
                        double temp = tempTable.getTemperatureWithEmissivity(w, h1, emissivityFactor);
                        // Strict comparisons keep the first pixel in row-major order when
                        // temperatures tie.
                        if (showHighMarker && high < temp) {
                            hw = w;
                            hh = h1;
                            high = temp;
                        }
                        if (showLowMarker && low > temp) {
                            lw = w;
                            lh = h1;
                            low = temp;
                        }
                    }
                }
            }

            //w, hの位置に温度ラベルと点を表示
            if( showHighMarker) {
                drawTempLabel(drawCanvas, width, height, MAGNIFY_FACTOR, hw, hh, high, highPaint);
            }
            if( showLowMarker) {
                drawTempLabel(drawCanvas, width, height, MAGNIFY_FACTOR, lw, lh, low, lowPaint);
            }
            if(showSpotMarker) {
                // The spot is read directly at sensor coordinates, so the caller must keep it
                // within width by height.
                double temp = tempTable.getTemperatureWithEmissivity(spotX, spotY, emissivityFactor);
                drawTempLabel(drawCanvas, width, height,MAGNIFY_FACTOR, spotX, spotY,temp ,spotPaint );
            }
        }
    }

    private byte[] readOverlayBytes(int texWX, int texWY) {
        byte[] bs;
        if(overlayBitmap == null) {
            bs = null;
        }
        else {
            // RGB_565 uses 2 bytes per pixel, so texWX*texWY*2 matches the bitmap's byte count.
            ByteBuffer dstBuf = ByteBuffer.allocate(texWX * texWY * 2);
            overlayBitmap.copyPixelsToBuffer(dstBuf);
            bs = dstBuf.array();
        }

        return bs;
    }

    private Canvas loadFrameToCanvas( byte[] buf, int texWX, int texWY) {
        if( overlayCanvas == null) {
            // The bitmap keeps the size of the first call; later calls reuse it as it is.
            overlayBitmap = Bitmap.createBitmap(texWX, texWY, Bitmap.Config.RGB_565);
            overlayCanvas = new Canvas(overlayBitmap);
        }
        //サイズが合っているか正の整数であること
        ByteBuffer bytebuf = ByteBuffer.wrap(buf);
        // copyPixelsFromBuffer needs at least the bitmap's byte count (texWX*texWY*2) in buf.
        overlayBitmap.copyPixelsFromBuffer(bytebuf);
        overlayCanvas.drawBitmap(overlayBitmap, new Rect(0,0, texWX, texWY),new Rect(0,0, texWX, texWY), null);
        return overlayCanvas;
    }

    private void drawTimestamp(Canvas drawCanvas) {
        if( drawCanvas != null && showTimestamp) {
            Date d = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
            SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            // Background box with corner radius 8, drawn before the text so the text sits on top.
            drawCanvas.drawRoundRect(timeRect, 8, 8, timeBgPaint);
            // Baselines sit at lineHeight+5 and 2*lineHeight+5, inside timeRect, which starts at
            // y=5.
            drawCanvas.drawText(sdf.format(d), 7, lineHeight + 5, timePaint);
            drawCanvas.drawText(sdf2.format(d), 7,(lineHeight * 2) + 5, timePaint);
        }
    }

    /**
     * 拡大前の座標x, yに温度ラベルと点を描画する（座標はmagnify倍して使う）
     */
    private void drawTempLabel(Canvas drawCanvas, int width, int height, int magnify, int x, int y, double temp, Paint pointPaint) {
        if (x >= 0 && y >= 0) {
            String vstr = null;
            int tempRes = getTempResolution();
            // Above a limit that depends on the device's divisor, a fixed over-range text replaces
            // the value. The limit is higher for divisor 10 than for divisor 100.
            if( tempRes == 100 && temp > 655.15) {
                switch( tempUnit) {
                    case 0: vstr = ">382C"; break;
                    case 1: vstr = ">720F"; break;
                    case 2: vstr = ">655K"; break;
                    default: break;
                }
            }
            else if( tempRes == 10 && temp > 710.1) {
                switch( tempUnit) {
                    case 0: vstr = ">437C"; break;
                    case 1: vstr = ">818F"; break;
                    case 2: vstr = ">710K"; break;
                    default: break;
                }
            }
            else if( temp > 0) {
                //正の有効範囲
                switch( tempUnit) {
                    // Example: temp 300.0 gives 300 − 273.15 + 0.5 = 27.35, shown as " 27°C". In
                    // Fahrenheit, 26.85*1.8 + 32 + 0.5 = 80.83, shown as " 81F".
                    case 0: vstr = String.format("%3.0f", temp - 273.15 + 0.5) + "°C"; break;
                    case 1: vstr = String.format("%3.0f", (temp - 273.15) * 1.8 + 32 + 0.5) + "F"; break;
                    case 2: vstr = String.format("%3.0f", temp + 0.5) + "K"; break;
                    default: break;
                }
            }

            if (vstr != null) {
                int wx, wy, bgl, bgr, bgt, bgb, wd, ht;
                wx = x * magnify;
                wy = y * magnify;

                //吹き出し背景の領域
                bgl = wx - 25;
                bgr = wx + 25;
                bgt = wy - 25;
                bgb = wy + 25;

                wd = width * magnify;
                ht = height * magnify;
                // Shifting keeps the box 50 wide. With wx=10, bgl=-15 and bgr=35 become 0 and 50.
                // With wd=480 and wx=470, bgr=495 becomes 480 and bgl becomes 430.
                if (bgl < 0) { //画面の左にはみ出るときは右へ
                    bgr -= bgl;
                    bgl = 0;
                } else if (wd < bgr) { //画面の右にはみ出るときは左へ
                    bgl -= bgr - wd;
                    bgr = wd;
                }
                if (bgt < 0) { //画面の上にはみ出るときは下へ
                    bgb -= bgt;
                    bgt = 0;
                } else if (ht < bgb) { //画面の下にはみ出るときは上へ
                    bgt -= bgb - ht;
                    bgb = ht;
                }

                RectF bgRect = new RectF(bgl, bgt, bgr, bgb);

                drawCanvas.drawRoundRect(bgRect, 10, 10, labelBgPaint);
                float[] strWidth = new float[vstr.length()];
                int strWdSz = 0;
                labelPaint.getTextWidths(vstr, strWidth);
                for (int i = 0; i < vstr.length(); i++) {
                    // Widths are scaled by 100 and summed as an int, truncating at each step, then
                    // divided back. Three glyphs of 8.37 give 2511, which becomes 25 px.
                    strWdSz += strWidth[i] * 100;
                }
                strWdSz /= 100;
                // Centres the text on the point. Its baseline sits 4 px above the point, and the
                // checks below pull the text back inside the image.
                int txtW = wx - strWdSz / 2;
                int strHtSz = (int) (labelPaint.getFontMetrics().descent - labelPaint.getFontMetrics().ascent);
                int txtH = wy - 4;
                // If text starting at wx would pass the right edge, the text is right-aligned to
                // that edge; a negative start is clamped to 0.
                if (wx + strWdSz > wd) {
                    txtW = wd - strWdSz;
                } else if (txtW < 0) {
                    txtW = 0;
                }
                // When the text would rise above the top, its baseline moves one text height below
                // the point.
                if (txtH - strHtSz < 0) {
                    txtH = wy + strHtSz;
                }
                drawCanvas.drawText(vstr, txtW, txtH, labelPaint);

                //点の位置
                int pl, pb;
                // Draws a 4 by 4 dot around the point, shifted inward when the point lies within 2
                // px of an image edge.
                if (wx - 2 <= 0) {
                    pl = 2;
                } else if (wx + 2 > wd) {
                    pl = wx - 4;
                } else {
                    pl = wx - 2;
                }
                if (wy - 2 <= 0) {
                    pb = 2;
                } else if (wy + 2 > ht) {
                    pb = ht - 4;
                } else {
                    pb = wy - 2;
                }
                Rect r = new Rect(pl, pb, pl + 4, pb + 4);
                drawCanvas.drawRect(r, pointPaint);
            }
        }
    }

    /**
     * Caches the session's divisor after the first read. If the cache is zero, the session must
     * not be null. A divisor of zero is never cached, so the device is asked again on each call.
     */
    private int getTempResolution() {
        int i1;
        if( cachedTempResolution != 0) {
            i1 = cachedTempResolution;
        }
        else {
            cachedTempResolution = session.getTempDivisor();
            i1 = cachedTempResolution;
        }
        return i1;
    }

    long getSessionHandle() {
        return sessionHandle;
    }

    long getDecodeValue() {
        return decodeValue;
    }
}

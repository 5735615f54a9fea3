/*
 * Wraps a USB video function: it reads control units and formats from native descriptor buffers,
 * exposes them as typed controls, and runs streaming and still capture through native calls.
 * startStream fills a pool of fifoSize frame buffers and starts two threads. The fill thread takes
 * an empty buffer, has native code read a frame into it, and queues it as filled. The deliver
 * thread hands filled buffers to the FrameCallback, optionally passes them to a recorder, and
 * returns them to the empty queue. configure builds the unit list that the unit lookups need,
 * configureStill needs the format stored by startStream, and startStillCapture needs both a
 * running stream and configureStill.
 */
package telvezo.usb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

////////////////////////////////////////////////////////////////////////////////////////////////////
//
//  PUBLIC INTERFACE
//
////////////////////////////////////////////////////////////////////////////////////////////////////

/**
 * UVC-compatible USB video function.
 *
 * @see UvcCamera.FrameCallback
 */
public final class UvcCamera extends UsbFunction
{
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Public Type Defines

    /** Encoding type for uncompressed stream type. */
    public enum EncodingType {
        /**
         * Codes are matched by fromCode when formats are parsed and are sent to native code by
         * startStream; USER_UE and UNKNOWN are the two encodings for which startStreamWithDecoder
         * installs a user decoder.
         */
        UNKNOWN(0),
        YUY2(1),
        UYVY(2),
        RGB565(3),
        GRAY8(4),
        GRAY10(5),
        USER_UE(100),
        ;

        private int code;

        EncodingType(int n) {
            code = n;
        }

        int getCode() {
            return code;
        }

        /**
         * Linear search over the constants; an unlisted code gives null, which startStream rejects
         * as an illegal argument once it reaches format.uncompressedType.
         */
        static EncodingType fromCode(int n) {
            for (EncodingType t : values()) {
                if (t.code == n) return t;
            }
            return null;
        }
    }

    /** Video format type. */
    public enum PayloadType {
        /**
         * Codes come from the first byte of each format record and are sent as the payload code by
         * startStream and configureStill.
         */
        UNCOMPRESSED(1),
        MJPEG(2),
        H264(3),
        ;

        private int code;

        PayloadType(int n) {
            code = n;
        }

        int getCode() {
            return code;
        }

        /**
         * Returns null for an unrecognised code, so a parsed UvcFormat can carry a null payload
         * type; startStream refuses such a format.
         */
        static PayloadType fromCode(int n) {
            for (PayloadType t : values()) {
                if (t.code == n) return t;
            }
            return null;
        }
    }

    /** UVC unit type. */
    public enum UnitType {
        /**
         * Code read from each control unit record; makeControlId uses it to decide whether control
         * codes map to CameraTerminalControl, ProcessingControl or a numeric ControlIdType.
         */
        InputTerminal(2),
        ProcessingUnit(5),
        ExtensionUnit(6),
        ;

        private int code;

        UnitType(int n) {
            code = n;
        }

        public int getCode() {
            return code;
        }

        /**
         * Null for any other code; parsing a control in such a unit then throws, because
         * makeControlId switches on the unit type.
         */
        private static UnitType fromCode(int n) {
            for (UnitType t : values()) {
                if (t.code == n) return t;
            }
            return null;
        }
    }

    /** Identifies a UVC control. */
    public interface ControlId {
        /**
         * Implemented by two enums, which compare by identity, and by ControlIdType, which
         * compares by numeric id; findControl relies on equals in both cases.
         */
        @Override
        String toString();
    }

    /** Control id of camera controls. */
    public enum CameraTerminalControl implements ControlId
    {
        /**
         * Terminal control codes; the code byte of each control in an input terminal unit is
         * mapped through fromCode, giving null for any unlisted code.
         */
        SCANNING_MODE(1),
        AUTO_EXPOSURE_MODE(2),
        AUTO_EXPOSURE_PRIORITY(3),
        EXPOSURE_TIME_ABSOLUTE(4),
        EXPOSURE_TIME_RELATIVE(5),
        FOCUS_ABSOLUTE(6),
        FOCUS_RELATIVE(7),
        FOCUS_AUTO(8),
        IRIS_ABSOLUTE(9),
        IRIS_RELATIVE(10),
        ZOOM_ABSOLUTE(11),
        ZOOM_RELATIVE(12),
        PAN_TILT_ABSOLUTE(13),
        PAN_TILT_RELATIVE(14),
        ROLL_ABSOLUTE(15),
        ROLL_RELATIVE(16),
        PRIVACY(17),
        ;

        private int code;

        CameraTerminalControl(int n) {
            code = n;
        }

        private int getCode() {
            return code;
        }

        private static CameraTerminalControl fromCode(int n ) {
            for (CameraTerminalControl t : values()) {
                if (t.code == n) return t;
            }
            return null;
        }
    }

    /** Control id of processing unit controls. */
    public enum ProcessingControl implements ControlId
    {
        /**
         * Processing unit control codes, resolved the same way as the terminal codes.
         */
        BACKLIGHT_COMPENSATION(1),
        BRIGHTNESS(2),
        CONTRAST(3),
        GAIN(4),
        POWER_LINE_FREQUENCY(5),
        HUE(6),
        SATURATION(7),
        SHARPNESS(8),
        GAMMA(9),
        WHITE_BALANCE_TEMPERATURE(10),
        WHITE_BALANCE_TEMPERATURE_AUTO(11),
        WHITE_BALANCE_COMPONENT(12),
        WHITE_BALANCE_COMPONENT_AUTO(13),
        DIGITAL_MULTIPLIER(14),
        DIGITAL_MULTIPLIER_LIMIT(15),
        HUE_AUTO(16),
        ;

        private int code;

        ProcessingControl(int n) {
            code = n;
        }

        private int getCode() {
            return code;
        }

        private static ProcessingControl fromCode(int n) {
            for (ProcessingControl t : values()) {
                if (t.code == n) return t;
            }
            return null;
        }
    }

    /** Description of UVC control item, actual commands are passed to UvcCamera interface. */
    public final class ControlItem {

        /**
         * Owning unit; its unitId and the bitmask below address this control in every native call.
         */
        private UvcCamera.ControlUnit unit;
        /**
         * Read as an unsigned int and passed unchanged to native calls as the control selector.
         */
        private long bitmask;
        private long value;
        private long minimum;
        private long maximum;
        private long resolution;
        private long defaultValue;
        private int length;
        /**
         * Capability bits tested with the INFO_* masks; refresh overwrites them from the device.
         */
        private int info;
        private UvcCamera.ControlId id;
        /**
         * Null when the record names no linked control, otherwise one or two ids in the same unit.
         */
        private UvcCamera.ControlId[] linkedIds;

        /**
         * Reads one control record in a fixed order: an unsigned int mask, then byte code, byte
         * length and byte info, then four longs for minimum, maximum, resolution and default, one
         * unused byte, and two linked-id bytes. The order must match the layout filled by
         * readControlUnits, or every following record is misread.
         */
        private ControlItem(UvcCamera.ControlUnit unit, DescriptorReader io) {
            this.unit = unit;
            bitmask = io.readUnsignedInt();
            id = makeControlId(unit, io.readByte());
            length = io.readByte();
            info = io.readByte();
            minimum = io.readLong();
            maximum = io.readLong();
            resolution = io.readLong();
            defaultValue = io.readLong();
            // Consumed only to keep the reader aligned with the fields that follow.
            io.readByte();
            int at0 = io.readByte();
            int at1 = io.readByte();
            // A zero first link means no links, even when the second byte is non-zero; e.g. at0 =
            // 3, at1 = 0 yields one linked id, and at0 = 3, at1 = 5 yields two.
            if (at0 > 0) {
                int nids = 1 + (at1 > 0 ? 1 : 0);
                linkedIds = new ControlId[nids];
                linkedIds[0] = makeControlId(unit, at0);
                if (at1 > 0) linkedIds[1] = makeControlId(unit, at1);
            }
        }

        /** Gets control ID (to identify control). */
        public ControlId getId() { return id; }

        /** Gets boolean value denoting the control gets updated automatically. */
        public boolean isAutoUpdate() { return (info & INFO_AUTO_UPDATE) != 0; }
        /** Gets boolean value denoting the control is disabled. */
        public boolean isDisabled() { return (info & INFO_DISABLED) != 0; }
        /** Gets boolean value denoting the control can be gotten. */
        public boolean isGettable() { return (info & INFO_GET) != 0; }
        /** Gets boolean value denoting the control can be set. */
        public boolean isSettable() { return (info & INFO_SET) != 0; }
        /** Gets boolean value denoting the control asynchronously gotten/set. */
        public boolean isAsync() { return (info & INFO_ASYNC) != 0; }

        /** Gets linked control IDs (if any). Use unit to get instance.  */
        public ControlId[] getLinkedIds() { return linkedIds; }

        /** Sets the control value and refreshes linked controls. */
        public void setValue(long cur) throws UsbException {
            // The native set runs first, so a failed set throws before any linked control is
            // refreshed or the cached value changes.
            UsbJNI.setControl(getNativePtr(), unit.unitId, bitmask, cur);
            // Only the info bits of linked controls are re-read, not their values; linked ids that
            // are not found in the unit are skipped.
            if (linkedIds != null) {
                for (UvcCamera.ControlId targetId : linkedIds) {
                    ControlItem target = unit.findControl(targetId);
                    if (target != null)
                        target.refresh();
                }
            }
            // Cached only after the device accepted the write; getValue returns this until the
            // next readValue or setValue.
            value = cur;
        }

        /** Sends raw bytes to the control. */
        public void setBytes(byte[] values, int size) throws UsbException {
            // Raw send through sendCommand; unlike setValue, it leaves the cached value and the
            // linked controls untouched.
            UsbJNI.sendCommand(getNativePtr(), unit.unitId, bitmask, values, size);
        }

        /** Refreshes internal cache that has control info fields. */
        private void refresh() throws UsbException {
            // Single-element array used as an out parameter for the native read.
            int[] values = new int[1];
            UsbJNI.readControlInfo(getNativePtr(), unit.unitId, bitmask, values);
            info = values[0];
        }

        /** Reads current value of the control from device. */
        public long readValue() throws UsbException {
            // Out parameter; the value read also replaces the cached value.
            long[] vals = new long[1];
            UsbJNI.readControlValue(getNativePtr(), unit.unitId, bitmask, vals);
            value = vals[0];
            return value;
        }

        /** Sends raw bytes to the control directly. */
        public void setBytesDirect(byte[] values, int size) throws UsbException {
            // Same arguments as setBytes, but goes through sendCommandBuffer; neither method
            // updates the cache.
            UsbJNI.sendCommandBuffer(getNativePtr(), unit.unitId, bitmask, values, size);
        }

        /** Gets cached value of the control. */
        public long getValue() { return value; }

        /** Gets minumum value of the control. */
        public long getMinimum() { return minimum; }

        /** Gets maximum value of the control. */
        public long getMaximum() { return maximum; }

        /** Gets resolution of the control. */
        public long getResolution() { return resolution; }

        /** Gets deault value of the control. */
        public long getDefaultValue() { return defaultValue; }

        /** Gets the length of bytes of the control. */
        public int getLength() { return length; }

        /** Describes the control. Returns id, length, info and default value. */
        public String describe() {
            // Hex fields get an H suffix; e.g. id BRIGHTNESS, length 2, info 3 and default 128
            // give "BRIGHTNESS 2H 3H 80H". String.valueOf prints "null" for an unmapped id.
            return String.format("%s %XH %XH %XH",
                                 String.valueOf(id), length, info, defaultValue);
        }
    }

    /** UVC Control which takes a integer identification value. */
    public static final class ControlIdType implements ControlId {
        /**
         * Raw code taken from an extension unit control record.
         */
        private int id;

        private ControlIdType(int id) {
            this.id = id;
        }

        /** Gets the numeric identifier of the control type. */
        public int getId() { return id; }

        @Override
        public String toString() { return Integer.toString(id); }

        @Override
        public boolean equals(Object o) {
            // Value equality lets findControl match ids that were built separately for the same
            // code.
            return (o instanceof ControlIdType) && ((ControlIdType) o).id == id;
        }

        /**
         * Consistent with equals, so equal ids hash alike.
         */
        @Override
        public int hashCode() { return id; }
    }

    /** UVC-defined controls (optional) for the configuration. */
    public final class ControlUnit
    {
        /**
         * Read as an unsigned int and passed to every native call made by this unit's items.
         */
        private long unitId;
        private UvcCamera.UnitType type;
        /**
         * Null unless the unit is an extension unit.
         */
        private byte[] guid;
        private List<ControlItem> controls;

        /**
         * Reads a unit header (unsigned int id, type byte, 16 GUID bytes, short control count),
         * then that many control records from the same reader, which leaves the reader at the next
         * unit.
         */
        private ControlUnit(DescriptorReader io) {
            byte[] guidtmp = new byte[16];

            unitId = io.readUnsignedInt();
            type = UnitType.fromCode(io.readByte());
            // The 16 bytes are always consumed to stay aligned, but they are kept only for
            // extension units.
            io.readBytes(guidtmp);
            if (type == UnitType.ExtensionUnit)
                guid = guidtmp;
            int numCtrls = io.readShort();
            controls = new ArrayList<>(numCtrls);
            for (int i = 0; i < numCtrls; ++i) {
                // Passes this unit so makeControlId sees the type already stored above.
                controls.add(new ControlItem(this, io));
            }
        }

        /**
         * Used by shutdown; zeroes the id and empties the control list.
         */
        private void clear() {
            unitId = 0;
            controls.removeAll(controls);
        }

        /** Gets control unit type. */
        public UvcCamera.UnitType getType() { return type; }

        /** Gets vender GUID value. Null is granted for non-vendor controls. */
        public byte[] getGuid() { return guid; }

        /** Gets all control items. */
        public List<ControlItem> getControls() { return controls; }

        /** Finds a control of the specified ID. Null is returned when not found. */
        public ControlItem findControl(ControlId ctrlId) {
            // A null id matches nothing instead of throwing.
            if (ctrlId != null) {
                for (ControlItem ctrl : controls) {
                    // Enum ids match their constant. An extension-unit id is a separate
                    // ControlIdType object per read, and matches by its numeric id.
                    if (ctrlId.equals(ctrl.id)) return ctrl;
                }
            }
            return null;
        }

        /** Describes all control items that the unit has. Pairs in parens (). */
        public String describe() {
            // Output is the type name, plus ":" and the formatted GUID for extension units,
            // followed by each control in parentheses, e.g. "ProcessingUnit(BRIGHTNESS 2H 3H
            // 80H)(CONTRAST 2H 3H 20H)".
            StringBuilder sb = new StringBuilder(1024);
            if (guid == null) {
                sb.append(type.toString());
            }
            else {
                sb.append(type.toString());
                sb.append(":");
                sb.append(UsbUtils.formatGuid(guid));
            }
            for (ControlItem ctrl : controls) {
                sb.append("(");
                sb.append(ctrl.describe());
                sb.append(")");
            }

            return sb.toString();
        }
    }

    /** UVC video format, which has a pair of pixel format and size. */
    public static final class UvcFormat
    {
        /**
         * May be null when the format was built from a descriptor with an unlisted code.
         */
        private UvcCamera.PayloadType payloadType;
        /**
         * Every constructor overwrites this initial UNKNOWN, and the descriptor constructor may
         * store null.
         */
        private UvcCamera.EncodingType uncompressedType = EncodingType.UNKNOWN;
        private int width;
        private int height;
        private int interval;

        /**
         * Reads a fixed record: payload byte, encoding byte, short width, short height, int
         * interval.
         */
        private UvcFormat(DescriptorReader io) {
            payloadType = PayloadType.fromCode(io.readByte());
            uncompressedType = EncodingType.fromCode(io.readByte());
            width = io.readShort();
            height = io.readShort();
            interval = io.readInt();
        }

        public UvcFormat(UvcCamera.PayloadType payloadType, EncodingType ue, int width, int height, int interval) {
            this.payloadType = payloadType;
            this.uncompressedType = ue;
            this.width = width;
            this.height = height;
            this.interval = interval;
        }

        /**
         * startStream stores this copy rather than the caller's object.
         */
        private UvcFormat copy() {
            return new UvcFormat(payloadType, uncompressedType, width, height, interval);
        }

        /**
         * Encoding defaults to UNKNOWN; startStillCapture uses this form with interval 0.
         */
        public UvcFormat(UvcCamera.PayloadType payloadType, int width, int height, int interval) {
            this(payloadType, EncodingType.UNKNOWN, width, height, interval);
        }

        public UvcCamera.PayloadType getPayloadType() { return payloadType; }
        public EncodingType getUncompressedType() { return uncompressedType; }
        public int getWidth() { return width; }
        public int getHeight() { return height; }

        /**
         * returns average time per frame in 100 nano-second unit. i.e.,
         * 333333: 30fps, 166667: 60fps.
         */
        public int getInterval() { return interval; }

        /**
         * Compares all five fields; any argument that is not a UvcFormat falls back to identity
         * comparison.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof UvcFormat))
                return super.equals(o);

            UvcFormat f = (UvcFormat)o;
            return f.payloadType == payloadType
                    && f.uncompressedType == uncompressedType
                    && f.width == width
                    && f.height == height
                    && f.interval == interval;
        }

        @Override
        public String toString() {
            // Encoding and interval are left out, e.g. "MJPEG/1280x720".
            return payloadType + "/" + width + "x" + height;
        }
    }

    /** Callback receiving frames and errors. */
    public interface FrameCallback
    {
        /**
         * On receiving a frame.
         */
        public void onFrame(UvcCamera.FrameBuffer frame) throws UsbException;

        /**
         * On receiving errors.
         */
        public void onError(Throwable e);
    }

    /** Frame buffer for streaming. */
    public final class FrameBuffer
    {
        /**
         * Sized once at construction and reused for every frame read into it.
         */
        private byte[] data;
        /**
         * Byte count of the last read, set by the fill thread or the still-capture thread.
         */
        private int length;

        /**
         * True for stream buffers and false for the still buffer; convertFrame uses it to pick
         * stream or still dimensions.
         */
        private boolean forStream;

        /**
         * Used when decoding; sized for an RGB565 frame at the transfer size, e.g. 640x480 gives
         * 614400 bytes.
         */
        private FrameBuffer(boolean forStream, int txw, int txh) {
            data = new byte[frameSize(txw, txh)];
            this.forStream = forStream;
        }

        /**
         * Used without decoding. Uncompressed and MJPEG get the full RGB565 size of the frame and
         * H264 a twentieth of it, e.g. 1920x1080 gives 4147200 / 20 = 207360 bytes.
         */
        private FrameBuffer(boolean forStream, UvcCamera.UvcFormat format) {
            int sz = 0;
            switch (format.payloadType) {
            case UNCOMPRESSED:
                sz = frameSize(format.width, format.height);
                break;
            case MJPEG:
                sz = frameSize(format.width, format.height);
                break;
            case H264:
                sz = frameSize(format.width, format.height) /(10*2);
                break;
            }
            data = new byte[sz];
            this.forStream = forStream;
        }

        public int getLength() { return length; }
        public byte[] getData() { return data; }

        /**
         * Always converts from RGB565, so it requires the matching decoding flag; it throws
         * IllegalStateException when that flag is off or when no stream has ever been started.
         */
        private void convertFrame(UsbUtils.ColorSpace space, byte[] dest, int sz, long destAddr) throws UsbException {
            if (format == null)
                throw new IllegalStateException();

            // Needs either a byte array or a non-zero native address; when both are given, the
            // array is used.
            if (space == null || dest == null && destAddr == 0)
                throw new IllegalArgumentException();

            // w and h are the frame size and txw the transfer row width; for the stream,
            // startStream guarantees txw is at least w.
            int w, h, txw;
            if (forStream) {
                if (!decoding)
                    throw new IllegalStateException();
                w = format.width;
                h = format.height;
                txw = txWidth;
            }
            else {
                if (!stillDecoding)
                    throw new IllegalStateException();
                w = stillWidth;
                h = stillHeight;
                txw = stillTxWidth;
            }
            // When no conversion exists for the requested space, the method throws
            // UNSUPPORTED_OPERATION.
            UsbUtils.ColorConversion conv = UsbUtils.ColorConversion.findConversion(UsbUtils.ColorSpace.RGB565, space);
            if (conv == null)
                throw new UsbException(UsbError.UNSUPPORTED_OPERATION);
            if (dest != null)
                UsbUtils.convertToBytes(conv, w, h, txw, data, w, dest);
            else
                UsbUtils.convertToAddress(conv, w, h, txw, data, w, sz, destAddr);
        }

        /**
         * Converts the RGB565 frame to the given color space.
         */
        public void convertTo(UsbUtils.ColorSpace space, byte[] dest)
                throws UsbException {
            // On the array path the size and address arguments are unused.
            convertFrame(space, dest, 0, 0);
        }

        /**
         * Converts the RGB565 frame to the given color space at a native address.
         */
        public void convertToAddress(UsbUtils.ColorSpace space, int sz, long destAddr)
                throws UsbException {
            // The array argument is null, so convertFrame takes the address path and passes sz
            // along with the address.
            convertFrame(space, null, sz, destAddr);
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Public Interfaces

    public boolean isStreaming() { return streaming; }

    public boolean isDeliverFrames() { return deliverFrames; }

    /** Counts the frames delivered to the callback since this function was created. */
    public int getFrameCount() { return frameCount; }

    /**
     * The deliver thread reads this on each frame; while it is false, frames are still dequeued,
     * recycled and recorded, but the callback and the frame count are skipped.
     */
    public void setDeliverFrames(boolean deliver) { this.deliverFrames = deliver; }

    /** Gets UVC control units, which are optionally available on apps to customize stream. */
    public List<ControlUnit> getUnits() { return units; }

    /**
     * stopStream clears it; while it is recording, the fill or deliver thread routes frames to it.
     */
    void setWriter(AudioWriter writer) {
        this.writer = writer;
    }

    /**
     * Starts stream with the given format.
     */
    public void startStream(UvcFormat format, int txw, int txh, boolean decoding,
            FrameCallback cb) throws UsbException {
        // The lock serializes start against stopStream; still capture and the worker threads do
        // not take it.
        synchronized (lock) {
            if (streaming)
                throw new UsbException(UsbError.STREAMING_STARTED);
            // Rejects a format whose payload or encoding came back null from fromCode.
            if (cb == null || format == null || format.payloadType == null || format.uncompressedType == null)
                throw new IllegalArgumentException();
            // The transfer size must cover the frame; e.g. a 640x480 format with txw 320 is
            // refused.
            if (txw < format.width || txh < format.height)
                throw new IllegalArgumentException();

            // Each stream gets fresh queues that hold at most fifoSize buffers; all buffers start
            // empty, so the fill thread can begin at once.
            emptyBuffers = new ArrayBlockingQueue<>(fifoSize);
            filledBuffers = new ArrayBlockingQueue<>(fifoSize);
            for (int i = 0; i < fifoSize; ++i) {
                // Decoding buffers are sized by the transfer size, raw buffers by the format.
                if (decoding)
                    emptyBuffers.add(new FrameBuffer(true, txw, txh));
                else
                    emptyBuffers.add(new FrameBuffer(true, format));
            }
            // The fields below are set only after the native start returns, so a throw here leaves
            // streaming false and no threads running.
            UsbJNI.startStream(getNativePtr(), format.payloadType.getCode(),
                                   format.uncompressedType.getCode(),
                                   format.width, format.height, txw, txh, format.interval, decoding);
            this.txWidth = txw;
            this.decoding = decoding;
            this.format = format.copy();
            this.frameCallback = cb;
            // Must be true before the threads start, because each thread exits as soon as it sees
            // it false.
            streaming = true;

            fillThread = new FrameFillThread();
            fillThread.start();

            deliverThread = new FrameDeliverThread();
            deliverThread.start();
        }
    }

    /**
     * Starts stream with the given format, linking an external uncompressed decoder.
     */
    public void startStreamWithDecoder( UvcFormat format, int txw, int txh, boolean decoding,
                                        FrameCallback cb, long userUncompDecLibPtr, long userUncompDecProc ) throws UsbException {
        // The user decoder is installed only for a non-zero procedure and an UNKNOWN or USER_UE
        // encoding; for other encodings the procedure is ignored.
        if ( userUncompDecProc != 0 ) {
            EncodingType type = format.getUncompressedType();
            if ( type == EncodingType.UNKNOWN || type == EncodingType.USER_UE ) {
                setUserDecoder( userUncompDecProc );
            }
        }

        // The library pointer is passed regardless of the encoding check.
        if ( userUncompDecLibPtr != 0 ) {
            UsbJNI.setUserDecoderLibrary( getNativePtr(), userUncompDecLibPtr );
        }

        // Decoder settings are applied before the native start runs; startStream's own argument
        // checks still apply.
        startStream( format, txw, txh, decoding, cb );
    }

    /**
     * Stops current stream, if any, synchronously.
     */
    public void stopStream() {
        synchronized (lock) {
            // Cleared first so both loops exit at their next check, even without an interrupt.
            streaming = false;
            writer = null;

            // Native capture stops before the fill thread is joined.
            if (getNativePtr() != 0) UsbJNI.stopCapture(getNativePtr());

            if (fillThread != null) {
                fillThread.interrupt();
                try { fillThread.join(); } catch (InterruptedException ignored) {}
                fillThread = null;
            }
            // Runs only after the fill thread has ended, so no readStream call is in progress when
            // the stream closes.
            if (getNativePtr() != 0) UsbJNI.closeStream(getNativePtr());

            if (deliverThread != null) {
                // The interrupt wakes a poll on the filled queue; the resulting
                // InterruptedException is not reported, and streaming is already false.
                deliverThread.interrupt();
                try { deliverThread.join(); } catch (InterruptedException ignored) {}
                deliverThread = null;
            }

            // Read once, because the capture thread clears the field when it finishes.
            Thread still = stillThread;
            if (still != null) {
                still.interrupt();
                try { still.join(); } catch (InterruptedException ignored) {}
                stillThread = null;
            }

            // Removes the buffers one at a time, then drops the queue reference.
            if (emptyBuffers != null) {
                while (emptyBuffers.iterator().hasNext())
                    emptyBuffers.remove(emptyBuffers.iterator().next());
                emptyBuffers = null;
            }
            if (filledBuffers != null) {
                while (filledBuffers.iterator().hasNext())
                    filledBuffers.remove(filledBuffers.iterator().next());
                filledBuffers = null;
            }
            // Clears the cached encoding so getUncompressedType asks the device again during the
            // next stream; format, txWidth and decoding are kept.
            frameCallback = null;
            uncompressedType = null;
        }
    }

    /** Gets format of input stream on device. */
    public EncodingType getUncompressedType() {
        // Without a stream, UNKNOWN is returned and nothing is queried.
        if (!streaming)
            return EncodingType.UNKNOWN;

        // Queried once while streaming and then cached until stopStream clears it.
        if (uncompressedType == null) {
            // An unlisted code gives null, which is not kept as a cached result, so the next call
            // queries again.
            uncompressedType = EncodingType.fromCode(UsbJNI.getUncompressedType(getNativePtr()));
        }
        return uncompressedType;
    }

    /**
     * Passes the procedure straight to native code; startStreamWithDecoder calls this only for
     * UNKNOWN or USER_UE encodings.
     */
    public void setUserDecoder(long userUncompDecProc) {
        UsbJNI.setUserDecoder( getNativePtr(), userUncompDecProc );
    }

    /**
     * Returns features supported in the current streaming.
     */
    public int getFeatures() {
        // Zero means not yet read, so a device that reports zero features is queried on every
        // call.
        if (features == 0) {
            features = UsbJNI.getFeatures(getNativePtr());
        }
        return features;
    }

    /**
     * Queries format list available on the current control unit.
     */
    public List<UvcFormat> queryFormats() throws UsbException {
        // Fixed-size buffer that native code fills with a short count followed by that many format
        // records.
        DescriptorReader io = new DescriptorReader(1000);
        UsbJNI.queryFormats(getNativePtr(), io.getBuffer());

        int n = io.readShort();
        List<UvcFormat> fmts = new ArrayList<UvcFormat>(n);
        for (int i = 0; i < n; ++i)
            fmts.add(new UvcFormat(io));
        return fmts;
    }

    /**
     * Queries format list supported on the current configuration.
     */
    public List<UvcFormat> queryFrameFormats() throws UsbException {
        List<UvcFormat> fmts = new ArrayList<UvcFormat>();
        DescriptorReader io = new DescriptorReader(4000);
        UsbJNI.queryFrameFormats(getNativePtr(), io.getBuffer());

        // The buffer holds groups. Each group starts with a marker; zero ends the list, and a
        // non-zero marker is followed by a short count and that many records. All groups are
        // flattened into one list.
        for (;;) {
            int n = io.readMarker();
            if (n == 0) break;
            n = io.readShort();
            for (int i = 0; i < n; ++i)
                fmts.add(new UvcFormat(io));
        }
        return fmts;
    }

    /**
     * Queries format list with still image support on the current configuration.
     */
    public List<UvcFormat> queryStillFormats() throws UsbException {
        // Uses the same grouped layout as queryFrameFormats.
        List<UvcFormat> fmts = new ArrayList<UvcFormat>();
        DescriptorReader io = new DescriptorReader(4000);
        UsbJNI.queryStillFormats(getNativePtr(), io.getBuffer());

        for (;;) {
            int n = io.readMarker();
            if (n == 0) break;
            n = io.readShort();
            for (int i = 0; i < n; ++i)
                fmts.add(new UvcFormat(io));
        }
        return fmts;
    }


    public int getFifoSize() { return fifoSize; }

    /**
     * At least two buffers are required; the new size takes effect when the next stream starts,
     * not on a running one.
     */
    public void setFifoSize(int fifoSz) {
        if (fifoSz < 2) throw new IllegalArgumentException();
        fifoSize = fifoSz;
    }

    /**
     * Configures format for next still image capture.
     */
    public void configureStill(int frw, int frh, int txw, int txh, boolean decoding,
            FrameCallback cb) throws UsbException {
        // startStream stores format, so a stream must have been started first.
        if (this.format == null)
            throw new UsbException(UsbError.INVALID_CALLING_SEQUENCE);
        // When still capture is not enabled for the payload, the still must match the stream size
        // exactly; e.g. a 1280x720 stream refuses a 640x480 still.
        boolean useSTI = isStillCaptureEnabled(this.format.payloadType);
        if (!useSTI) if (this.format.width != frw || this.format.height != frh)
            throw new UsbException(UsbError.INVALID_VALUE);

        // The still settings are stored only after the native call succeeds.
        UsbJNI.configureStill(getNativePtr(), this.format.payloadType.getCode(), frw, frh, txw, txh, decoding, useSTI);
        stillWidth = frw;
        stillHeight = frh;
        stillTxWidth = txw;
        stillTxHeight = txh;
        stillCallback = cb;
        stillDecoding = decoding;
    }

    /**
     * Returns whether still image capture is supported for the payload type.
     */
    public boolean isStillCaptureSupported(PayloadType ptype) {
        // Queried from the device once per payload type and then cached; a null Boolean means not
        // yet asked.
        StillCaptureState state = getStillCaptureState(ptype);
        if (state.supported == null)
            state.supported = UsbJNI.isStillCaptureSupported(getNativePtr(), ptype.getCode());
        return state.supported;
    }

    /**
     * Enables/disables still image capture for the payload type.
     */
    public void setStillCaptureEnabled(PayloadType ptype, boolean enb) throws UsbException {
        // Enabling requires support; disabling is allowed whenever no still buffer exists.
        if (enb && !isStillCaptureSupported(ptype))
            throw new UsbException(UsbError.STILL_IMAGE_CAPTURE_NOT_SUPPORTED);
        // A non-null stillBuffer means a capture is pending, so the flag cannot change during a
        // capture.
        if (stillBuffer != null)
            throw new UsbException(UsbError.INVALID_CALLING_SEQUENCE);
        StillCaptureState state = getStillCaptureState(ptype);
        state.enabled = enb;
        stillBuffer = null;
    }

    public boolean isStillCaptureEnabled(PayloadType ptype) {
        StillCaptureState state = getStillCaptureState(ptype);
        // Until it is set explicitly, enabled takes the supported value.
        if (state.enabled == null)
            state.enabled = isStillCaptureSupported(ptype);
        return state.enabled;
    }

    /** Starts capturing a still image. Call configureStill() before calling this method. */
    public void startStillCapture() throws UsbException {
        // Requires a running stream, no capture in progress, and a size and callback already
        // stored by configureStill.
        if (!streaming)
            throw new UsbException(UsbError.STREAMING_NOT_STARTED);
        if (stillThread != null)
            throw new UsbException(UsbError.CAPTURING_STARTED);
        if (stillWidth == 0 || stillHeight == 0 || stillCallback == null)
            throw new UsbException(UsbError.INVALID_CALLING_SEQUENCE);

        // Buffer sizing follows the startStream rule: the transfer size when decoding, otherwise
        // the stream's payload type at the still size.
        if (stillDecoding)
            stillBuffer = new FrameBuffer(false, stillTxWidth, stillTxHeight);
        else
            stillBuffer = new FrameBuffer(false, new UvcFormat(format.payloadType, stillWidth, stillHeight, 0));

        if (isStillCaptureEnabled(this.format.payloadType)) {
            if (!isStillCaptureSupported(this.format.payloadType))
                throw new UsbException(UsbError.STILL_IMAGE_CAPTURE_NOT_SUPPORTED);
        }

        // The thread clears stillThread and stillBuffer when it finishes, which allows the next
        // capture.
        stillThread = new StillCaptureThread();
        stillThread.start();
    }

    boolean isDecoding() {
        return decoding;
    }

    /** Returns frame rate in Hz units. Returns 10 as default. */
    protected int getFrameRate() {
        // Default used when no format has been set or its interval is zero.
        int rate = 10;
        if (format != null) {
            int interval = format.getInterval();
            // The interval is in 100 ns units, so 10000000 / interval gives frames per second,
            // truncated; e.g. 333333 gives 30.
            if (interval != 0) rate = 10000000/interval;
        }
        return rate;
    }


    /** Returns the input terminal unit, which corresponds to the camera hardware. */
    public ControlUnit getInputTerminal() {
        // Cached only once found, so a missing unit is searched for again on each call.
        if (inputTerminal == null) {
            inputTerminal = findUnit(UnitType.InputTerminal);
            if (inputTerminal == null)
                return null;
        }
        return inputTerminal;
    }

    /** Returns the standard processing unit, which is used to control picture quality. */
    public ControlUnit getProcessingUnit() {
        if (processingUnit == null) {
            processingUnit = findUnit(UnitType.ProcessingUnit);
            if (processingUnit == null)
                return null;
        }
        return processingUnit;
    }

    /** Returns true when the input terminal allows auto focus adjustment. */
    public boolean isAutoFocus() {
        // Ready means the FOCUS_AUTO control exists and its info bits allow both get and set.
        return isControlReady(getInputTerminal(), CameraTerminalControl.FOCUS_AUTO);
    }

    /** Returns true on enabling focus. */
    public boolean getAutoFocus() throws UsbException {
        // Reads the device value, not the cache, and treats any non-zero value as on; throws
        // UNSUPPORTED_OPERATION when the control is absent.
        return getControlFlag(getInputTerminal(), CameraTerminalControl.FOCUS_AUTO);
    }

    /** Enables/disables auto-focus adjustment. */
    public void setAutoFocus(boolean b) throws UsbException {
        // Writes 1 or 0 through setValue, which also refreshes any linked controls.
        setControlFlag(getInputTerminal(), CameraTerminalControl.FOCUS_AUTO, b);
    }

    public int getSyncRate() {
        return syncRate;
    }

    public void setSyncRate(int n) {
        // Accepts 1 to 30. Native code and the field both receive n - 1; e.g. 5 is sent as 4, and
        // getSyncRate then returns 4.
        if (n <= 0 || n >= 31)
            throw new IllegalArgumentException();

        int rate = n - 1;
        UsbJNI.setSyncRate(getNativePtr(), rate);
        syncRate = rate;
    }

    public boolean isFlipEnabled() { return flipEnabled; }

    public void setFlipEnabled(boolean b) {
        // The native flag is set first; the field only mirrors it for isFlipEnabled.
        UsbJNI.setFlipped(getNativePtr(), b);
        flipEnabled = b;
    }

    public boolean isMirrorEnabled() { return mirrorEnabled; }

    public void setMirrorEnabled(boolean b) {
        // The native flag is set first; the field only mirrors it for isMirrorEnabled.
        UsbJNI.setMirror(getNativePtr(), b);
        mirrorEnabled = b;        
    }

    void checkJpegErrors(int[] jpegCheckErr) {
        UsbJNI.readJpegErrors(getNativePtr(), jpegCheckErr);
    }

    void setDivideNumber(int divideNumber){
        UsbJNI.setDivideNumber(getNativePtr(), divideNumber);
    }

    void setQueueSize(int queueSize) {
        UsbJNI.setQueueSize(getNativePtr(), queueSize);
    }

    /** Enables/disables auto adjustment of incoming size of video. */
    void setAutoSize(boolean b) {
        // Before Nougat the native side is told directly. From Nougat on, the flag only decides
        // which thread feeds the codec and whether the override sizes apply.
        if ( UsbUtils.isPreNougat() ) {
            UsbJNI.setAutoSize(getNativePtr(), b);
        }
        autoSize = b;
    }

    public void setReloadCount(int reloadCount) {
        UsbJNI.setReloadCount(getNativePtr(), reloadCount);
    }

    /** Sets the output size of video; negative sizes are ignored. */
    public void setOutputSize(int w, int h, int sdw) {
        // Negative sizes are dropped. Before Nougat the size goes to native code. From Nougat on
        // it is kept in the override fields, which the output size getters use only while autoSize
        // is false and the value is positive.
        if ( w >= 0 && h >= 0 ) {
            if ( UsbUtils.isPreNougat() ) {
                UsbJNI.setOutputSize(getNativePtr(), w, h, sdw);
            } else {
                overrideWidth = w;
                overrideHeight = h;
                overrideTxWidth = sdw;
            }
        }
    }

    public boolean hasScanHelper() {
        return scanHelper != null;
    }

    /**
     * Both arguments must lie in 0 to 2; an out-of-range value or a missing helper gives false
     * without a native call.
     */
    public boolean setScanRange(int scanRange, int adjacentScan) {
        if ( !hasScanHelper() ) { return false; }
        if ( scanRange >= 3 || scanRange < 0 ) { return false; }
        if ( adjacentScan >= 3 || adjacentScan < 0 ) { return false; }

        return scanHelper.applyScanRange(scanRange, adjacentScan);
    }

    public boolean setStabilization(boolean exec) {
        if ( !hasScanHelper() ) { return false; }

        return scanHelper.applyStabilization(exec);
    }

    public boolean setFaceDetection(boolean exec) {
        if ( !hasScanHelper() ) { return false; }

        return scanHelper.applyFaceDetection(exec);
    }

    public int getScanParamCount() throws UsbException {
        if ( !hasScanHelper() ) { return 0; }

        return scanHelper.getScanParamCount();
    }

    /**
     * Returns null when there is no helper or the count is zero; otherwise allocates one object
     * per entry and lets the helper fill them.
     */
    public ScanParams[] getScanParams() throws UsbException {
        if ( !hasScanHelper() ) { return null; }

        ScanParams[] params = null;
        int cnt = getScanParamCount();
        if ( cnt > 0 ) {
            params = new ScanParams[cnt];
            for ( int i = 0; i < cnt; i++ ) {
                params[i] = new ScanParams();
            }
            scanHelper.readScanParams(params);
        }

        return params;
    }

    public void setFaceDisplay(boolean b) throws UsbException {
        if ( !hasScanHelper() ) { return ; }
        scanHelper.setFaceDisplay(b);
    }

    /**
     * Only YUY2 is accepted; convJPEG is passed through to native code.
     */
    public void setUncompressedType(EncodingType ueType, boolean convJPEG) throws UsbException {
        if (ueType == null || ueType != EncodingType.YUY2) {
            throw new IllegalArgumentException("Uncompressed encoding type is supported only YUY2.");
        }
        UsbJNI.setUncompressedType(getNativePtr(), ueType.getCode(), convJPEG);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////

    public class ScanParams {
        /**
         * Only readScanParams fills these five fields, and reset zeroes them.
         */
        private int start;
        private int end;
        private int step;
        private int defaultValue;
        private int maxValue;

        public void reset() {
            start = 0;
            end = 0;
            step = 0;
            defaultValue = 0;
            maxValue = 0;
        }

        public int getStart() { return start; }
        public int getEnd() { return end; }
        public int getStep() { return step; }

        public int getMaxValue() { return maxValue; }
        public int getDefaultValue() { return defaultValue; }

        public ScanParams() {
        }

    }

    /**
     * configure creates this only when native code reports the scan feature; each method passes
     * the owning camera's native pointer.
     */
    private class ScanHelper {

        UvcCamera stream = null;

        private ScanHelper(UvcCamera uvc) {
            stream = uvc;
        }

        private boolean applyScanRange(int scanRange, int adjacentScan) {
            // A native status of zero means success.
            int ret = UsbJNI.setScanRange(stream.getNativePtr(), scanRange, adjacentScan);
            return ret == 0;
        }

        private boolean applyStabilization(boolean exec) {
            return UsbJNI.setStabilization(stream.getNativePtr(), exec);
        }

        private boolean applyFaceDetection(boolean exec) {
            return UsbJNI.setFaceDetection(stream.getNativePtr(), exec);
        }

        private int getScanParamCount() throws UsbException {
            int[] num = new int[1];

            UsbJNI.getScanParamCount(stream.getNativePtr(), num);

            return num[0];
        }

        private void readScanParams(ScanParams[] params) throws UsbException {
            // Six ints per entry; e.g. with two entries, entry 1 reads indexes 7 to 11.
            int[] ret = new int[params.length*6];

            UsbJNI.readScanParams(stream.getNativePtr(), params.length, ret);

            // Each record holds six ints; the first one is skipped.
            for ( int i = 0; i < params.length; i++ ) {
                int ri = i*6;
                params[i].start = ret[1+ri];
                params[i].end = ret[2+ri];
                params[i].step = ret[3+ri];
                params[i].defaultValue = ret[4+ri];
                params[i].maxValue = ret[5+ri];
            }
        }

        private void setFaceDisplay(boolean on) throws UsbException {
            int opt = 0;
            if ( on ) {
                opt = 8;
            }

            UsbJNI.setFaceDisplay(stream.getNativePtr(), opt);
        }
    }


    // Class definitions.
    UvcCamera(UsbCameraDevice dev, int vcIfNum) {
        super(dev, vcIfNum);
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Package local internals

    private static final int INFO_GET = 1 << 0;
    /**
     * Bit masks applied to ControlItem.info; e.g. info 0x03 is gettable and settable, and 0x07 is
     * also disabled.
     */
    private static final int INFO_SET = 1 << 1;
    private static final int INFO_DISABLED = 1 << 2;
    private static final int INFO_AUTO_UPDATE = 1 << 3;
    private static final int INFO_ASYNC = 1 << 4;

    /**
     * Kept per payload type; a null field means not yet determined.
     */
    private final static class StillCaptureState {
        Boolean supported;
        Boolean enabled;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Private components

    private Object lock = new Object();
    /**
     * Both worker threads read this on every loop; clearing it ends them.
     */
    private boolean streaming;
    private boolean deliverFrames = true;

    private FrameCallback frameCallback;

    /**
     * Buffers cycle from empty to filled and back between the two threads; neither queue exists
     * while the camera is stopped.
     */
    private ArrayBlockingQueue<FrameBuffer> emptyBuffers;
    private ArrayBlockingQueue<FrameBuffer> filledBuffers;
    /**
     * Copy of the last started format; stopStream keeps it, so configureStill and getFrameRate
     * still see it afterwards.
     */
    private UvcFormat format;
    private int txWidth;
    /**
     * Cache for getUncompressedType, reset by stopStream.
     */
    private EncodingType uncompressedType;
    private boolean decoding = true;

    private int stillWidth;
    private int stillHeight;
    private int stillTxWidth;
    private int stillTxHeight;
    private boolean stillDecoding;
    /**
     * Non-null only while a still capture is pending.
     */
    private FrameBuffer stillBuffer;
    private FrameCallback stillCallback;

    private Thread fillThread;
    private Thread deliverThread;
    private Thread stillThread;
    private int syncRate = 1;

    private AudioWriter writer;

    /**
     * Buffer count for the next stream; setFifoSize enforces a minimum of 2.
     */
    private int fifoSize = 2;
    /**
     * When true, the fill thread feeds the codec; when false, the deliver thread does, and the
     * override sizes apply.
     */
    private boolean autoSize = true;

    /**
     * Zero until getFeatures reads a non-zero value.
     */
    private int features;
    private List<ControlUnit> units;

    private ControlUnit inputTerminal;
    private ControlUnit processingUnit;

    private ScanHelper scanHelper = null;

    /**
     * Filled on demand by getStillCaptureState, keyed by payload type.
     */
    private Map<PayloadType, StillCaptureState> stillCaptureStates = new HashMap<>(2);

    private boolean flipEnabled = false;
    private boolean mirrorEnabled = false;

    /**
     * Two bytes per pixel; e.g. 640x480 gives 614400.
     */
    private static int frameSize(int txw, int txh) {
        return txw * txh * 2;   // RGB565
    }

    /**
     * Maps a control code to an id according to the unit type: enum constants for processing units
     * and input terminals (null for unlisted codes), and a new numeric id for extension units.
     */
    private ControlId makeControlId(UvcCamera.ControlUnit unit, int n) {
        ControlId id;
        switch (unit.type) {
        case ProcessingUnit:
            id = ProcessingControl.fromCode(n);
            break;
        case InputTerminal:
            id = CameraTerminalControl.fromCode(n);
            break;
        case ExtensionUnit:
            id = new ControlIdType(n);
            break;
        default:
            throw new IllegalArgumentException();
        }
        return id;
    }

    @Override
    public UsbClass getFunctionType() { return UsbClass.VIDEO; }

    @Override
    void shutdown() {
        // Stops the stream and joins its threads, then releases the units and the scan helper, and
        // finally the native function through close.
        stopStream();
        if (units != null) {
            for (int i = 0; i < units.size(); ++i) {
                UvcCamera.ControlUnit unit = units.get(i);
                unit.clear();
            }
            units.removeAll(units);
            units = null;
        }
        if (scanHelper != null) {
            scanHelper = null;
        }
        close();
    }

    @Override
    protected void nativeOpen(long[] ptrs, long devPtr, int ctrlIfNum) throws UsbException {
        UsbJNI.openVideoFunction(ptrs, devPtr, ctrlIfNum);
    }

    @Override
    protected void nativeRelease(long ptr) {
        UsbJNI.releaseVideoFunction(ptr);
    }

    private class StillCaptureThread extends Thread
    {
        @Override
        public void run() {
            try {
                // Errors from a still capture go to the stream callback, not to the still
                // callback. The finally block clears stillThread and stillBuffer so that a later
                // startStillCapture and setStillCaptureEnabled are accepted again.
                stillBuffer.length = UsbJNI.readStill(getNativePtr(), stillBuffer.data);
                // stillCallback runs on this thread, and its exceptions take the same path as read
                // errors.
                stillCallback.onFrame(stillBuffer);

            } catch (Throwable t) {
                frameCallback.onError(t);

            } finally {
                stillThread = null;
                stillBuffer = null;
            }
        }
    }

    private class FrameFillThread extends Thread
    {
        @Override
        public void run() {
            try {
                for (;;) {
                    // Checked before each poll, so the loop ends within about 100 ms of streaming
                    // being cleared, even without an interrupt.
                    if (!streaming)
                        return;
                    UvcCamera.FrameBuffer buf;
                    // The timeout lets the loop recheck streaming while the deliver thread holds
                    // every buffer.
                    buf = emptyBuffers.poll(100, TimeUnit.MILLISECONDS);
                    if (buf == null)
                        continue;

                    // The native read fills the buffer and returns the byte count.
                    buf.length = UsbJNI.readStream( getNativePtr(), buf.data );

                    // This thread feeds the codec only from Nougat on, with autoSize and decoding
                    // both on; the deliver thread covers the case where autoSize is off.
                    if ( ( writer != null ) &&
                            ( UsbUtils.isPreNougat() == false ) &&
                            ( autoSize ) &&
                            ( decoding ) &&
                            ( writer.isRecording() ) ) {
                        feedCodec( buf );
                    }

                    // add cannot exceed capacity, because only fifoSize buffers exist and each
                    // queue holds fifoSize.
                    filledBuffers.add(buf);
                }

            } catch (Throwable t) {
                // Interrupts from stopStream and errors raised after streaming stopped are not
                // reported; any other failure ends this thread after a single onError.
                if (streaming && !(t instanceof InterruptedException))
                    frameCallback.onError(t);
            }
        }
    }

    private class FrameDeliverThread extends Thread
    {
        @Override
        public void run() {
            try {
                for (;;) {
                    if (!streaming)
                        return;

                    FrameBuffer buf;
                    buf = filledBuffers.poll(100, TimeUnit.MILLISECONDS);
                    if (buf == null)
                        continue;
                    // An exception from onFrame ends this thread and goes to onError; that buffer
                    // is then not returned to the empty queue.
                    if ( deliverFrames ) {
                        frameCallback.onFrame(buf);
                        ++frameCount;
                    }

                    // Local copy, so the checks below all see one value.
                    AudioWriter wr = writer;
                    if ( ( streaming ) &&
                            ( wr != null ) &&
                            ( decoding ) &&
                            ( autoSize == false ) &&
                            ( wr.isRecording() ) ) {
                        // With autoSize off, frames go to native writeFrame before Nougat and
                        // through feedCodec from Nougat on.
                        if ( UsbUtils.isPreNougat() ) {
                            UsbJNI.writeFrame(  getNativePtr(), buf.data );
                        } else {
                            feedCodec( buf );
                        }
                    }

                    // Recycled only after delivery and recording are done with the data.
                    emptyBuffers.add(buf);
                }

            } catch (Throwable t) {
                if (streaming && !(t instanceof InterruptedException))
                    frameCallback.onError(t);
            }
        }
    }

    private void feedCodec(FrameBuffer buf) throws UsbException {
        // The writer must be a UvcRecorder on this path. Otherwise the cast throws.
        UvcRecorder rec = (UvcRecorder)writer;
        try {
            // offerVideoFrame is called only when encodeVideoFrame returns true.
            if ( rec.encodeVideoFrame(buf.getData(), buf.getLength()) ) {
                rec.offerVideoFrame();
            }
        } catch ( IllegalStateException e ) {
            // An IllegalStateException from the recorder is reported as CANNOT_USE_CODEC, and the
            // stream continues.
            frameCallback.onError(new UsbException(UsbError.CANNOT_USE_CODEC));
        }
    }

    /**
     * Incremented only by the deliver thread, after each onFrame call that returns normally.
     */
    private volatile int frameCount;

    /**
     * Set by setOutputSize from Nougat on; zero means no override.
     */
    int  overrideWidth = 0;
    int  overrideHeight = 0;
    int  overrideTxWidth = 0;

    private int getFormatWidth() {
        return (format == null) ? 0 : format.getWidth();
    }

    private int getFormatHeight() {
        return (format == null) ? 0 : format.getHeight();
    }

    /**
     * E.g. with autoSize false and overrideWidth 800 this returns 800; with autoSize true it
     * returns the format width, or 0 when there is no format.
     */
    protected int getOutputWidth() {
        return (!autoSize && overrideWidth > 0)  ? overrideWidth : getFormatWidth();
    }

    protected int getOutputHeight() {
        return (!autoSize && overrideHeight > 0) ? overrideHeight : getFormatHeight();
    }

    /**
     * Returns raw image width, which could be bigger than the frame width
     * on uncompressed streaming.
     */
    protected int getTransferWidth() {
        // Otherwise falls back to txWidth from the last startStream.
        return (!autoSize && overrideTxWidth > 0) ? overrideTxWidth : txWidth;
    }

    /**
     * Creates and stores an empty state on first use, so callers never get null.
     */
    private StillCaptureState getStillCaptureState(PayloadType ptype) {
        StillCaptureState state = stillCaptureStates.get(ptype);
        if (state == null) {
            state = new StillCaptureState();
            stillCaptureStates.put(ptype, state);
        }
        return state;
    }

    /**
     * The first unit of the requested type is returned; configure fills the units list.
     */
    private UvcCamera.ControlUnit findUnit(UvcCamera.UnitType type) {
        for (UvcCamera.ControlUnit unit : units) {
            if (unit.getType() == type)
                return unit;
        }
        return null;
    }

    private UvcCamera.ControlItem findControl(
            UvcCamera.ControlUnit unit, UvcCamera.ControlId ctrlId) {
        // Accepts a missing unit or id and returns null, so callers only need to check the result.
        return unit == null || ctrlId == null ? null : unit.findControl(ctrlId);
    }

    private boolean isControlReady(UvcCamera.ControlUnit unit, UvcCamera.ControlId ctrlId) {
        UvcCamera.ControlItem ctrl = findControl(unit, ctrlId);
        return ctrl != null && ctrl.isGettable() && ctrl.isSettable();
    }

    private boolean getControlFlag(UvcCamera.ControlUnit unit, UvcCamera.ControlId ctrlId)
                throws UsbException {
        UvcCamera.ControlItem ctrl = findControl(unit, ctrlId);
        if (ctrl == null)
            throw new UsbException(UsbError.UNSUPPORTED_OPERATION);
        return ctrl.readValue() != 0;
    }

    private void setControlFlag(UvcCamera.ControlUnit unit, UvcCamera.ControlId ctrlId, boolean b)
                throws UsbException {
        UvcCamera.ControlItem ctrl = findControl(unit, ctrlId);
        if (ctrl == null)
            throw new UsbException(UsbError.UNSUPPORTED_OPERATION);
        ctrl.setValue(b ? 1 : 0);
    }

    /**
     * Reads the control units from the device and sets up the scan helper if available.
     */
    @Override
    protected void configure() throws UsbException {
        // Native code fills the buffer with a unit-count byte followed by the unit records that
        // ControlUnit parses.
        DescriptorReader io = new DescriptorReader(10000);
        UsbJNI.readControlUnits( getNativePtr(), io.getBuffer());

        int numUnits = io.readByte();
        units = new ArrayList<>(numUnits);
        for (int i = 0; i < numUnits; ++i) {
            units.add(new ControlUnit(io));
        }
        // The scan helper exists only when native code reports the feature; without it, every scan
        // method returns false, 0 or null, or does nothing.
        if ( UsbJNI.hasScanFeature(getNativePtr()) ) {
            scanHelper = new ScanHelper(this);
        }
    }

}

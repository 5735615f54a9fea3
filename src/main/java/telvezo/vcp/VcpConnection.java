/*
 * Base class for one VCP/100 stream over its own TCP socket, shared by the video, data, event and
 * control streams of a VcpClient. connect opens the socket, performs the line-based OPN or CON
 * handshake, and then calls the subclass hooks initStreams and startWorkers in that order. After
 * the client calls startReader, a reader task from createReaderTask runs on its own thread, and
 * frames pass between that thread and consumers through two pools guarded by queueLock: free
 * frames in emptyFrames and received frames in filledFrames. disconnect closes the socket and
 * streams, stops the worker and reader threads, and then calls onClose. Errors from reader and
 * worker loops reach the client's ErrorCallback through handleError.
 */
package telvezo.vcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.StringTokenizer;

abstract class VcpConnection {
    /**
     * A reusable buffer whose capacity is fixed at maxFrameSize; length marks how many leading
     * bytes are valid, and frames are recycled through the pools rather than reallocated.
     */
    class Frame {
        /** フレームの有効バイト数 */
        protected int length;
        /** フレームのタイムスタンプ */
        protected long timestamp;
        protected byte[] header;
        /** フレームのデータ */
        protected byte[] buffer;

        /**
         * インスタンスを生成します。
         * @param maxSize バッファーの大きさ（バイト）
         */
        Frame(int maxSize) {
            this.buffer = new byte[maxSize];
        }

        /**
         * データのバッファを返します。
         * @return データのバイト配列
         */
        public byte[] getBuffer() {
            return buffer;
        }

        /**
         * このフレームの有効バイト数を返します。
         * @return （バッファ以内の）有効バイト数
         */
        int getLength() {
            return this.length;
        }

        /**
         * このフレームのデータのタイムスタンプを返します。
         * @return タイムスタンプ
         */
        long getTimestamp() {
            return this.timestamp;
        }

        /**
         * このフレームのヘッダーを返します。
         * @return データのバイト配列
         */
        public byte[] getHeader() {
            return header;
        }

    }

    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    /**
     * Four bytes of big-endian length followed by eight bytes of big-endian timestamp, as written
     * by sendFrame.
     */
    private static final int FRAME_HEADER_SIZE = 12;

    /** 受信スレッド */
    private Thread readerThread;

    /** streams */
    private ConnectionStreams conn;
    private VcpClient client;
    /**
     * Guards socket so that disconnect can close a socket while connect is still opening it.
     */
    private Object socketLock = new Object();
    /**
     * Holds the socket only while connect is opening it, which lets disconnect abort a pending
     * connection; afterwards the socket is owned by conn.
     */
    private Socket socket = null;
    private int maxFrameSize;
    /**
     * Received frames in arrival order; consumers take from the head.
     */
    protected LinkedList<Frame> filledFrames;
    /**
     * Free frames; the pool starts with queueSize of them, and its size together with filledFrames
     * and the frames currently in use stays at that count only while every taken frame is
     * released.
     */
    protected Stack<Frame> emptyFrames;
    protected Object queueLock;
    private boolean started;
    /**
     * Set through markTimedOut so that readFully reports end of stream as VcpTimeoutException, and
     * cleared by handleError.
     */
    private boolean timedOut;

    /**
     * インスタンスを生成します。
     * @param client クライアント
     * @param maxFrameSize フレームの最大バイト長
     * @param queueSize キューに格納するフレームの最大数
     */
    VcpConnection(VcpClient client, int maxFrameSize, int queueSize) {
        this.queueLock = new Object();
        this.filledFrames = new LinkedList<Frame>();
        this.emptyFrames = new Stack<Frame>();

        this.client = client;
        this.maxFrameSize = maxFrameSize;

        // フレームバッファーを確保
        for (int i = 0; i < queueSize; i++) {
            // Every buffer is allocated up front, so a queueSize of 0 leaves takeFreeFrame waiting
            // indefinitely.
            this.emptyFrames.add(new Frame(maxFrameSize));
        }
    }

    protected final VcpClient getClient() {
        return this.client;
    }

    public final int getMaxFrameSize() {
        return this.maxFrameSize;
    }
    
    public final boolean isStarted() {
    	return this.started;
    }
    
    protected final void setStarted(boolean started) {
    	this.started = started;
    }

    protected final int pendingFrameCount() {
        return this.filledFrames.size();
    }

    /**
     * Clears the timeout mark on each call; an interrupt is treated as a normal stop and is not
     * reported, and any other error is reported only while the connection is still open, or when
     * it is a timeout.
     */
    protected final void handleError(Exception e) {
        if (timedOut) {
        	// コネクションがタイムアウトした場合のHandle
        	// 現状はエラーハンドルはしない
        	timedOut = false;
        }
        if (e instanceof InterruptedException) {
        }
        else if (this.conn != null
        	|| e instanceof VcpTimeoutException) {
            // Runs on the thread that hit the error, usually the reader or a worker, so the
            // callback must not assume the caller's thread.
            this.client.getErrCallback().onError(e);
        }
    }

    protected final void markTimedOut() {
    	this.timedOut = true;
    }

    protected final boolean isTimedOut() {
    	return this.timedOut;
    }

    /**
     * 受信処理をバックグラウンドスレッドとして起動します。
     */
    final void startReader() {
        // Requires a successful connect, because the reader task reads through conn.
        this.readerThread = new Thread(this.createReaderTask());
        this.readerThread.start();
    }

    /**
     * スレッドを停止して接続を閉じます。
     */
    final void disconnect() {
        // Taken under socketLock so that a connect still in progress sees null and fails with
        // IllegalStateException instead of keeping the socket.
        synchronized (this.socketLock) {
            if (this.socket != null) {
                try {
                    this.socket.close();
                    this.socket = null;
                } catch (IOException ignore) {
                    ignore.printStackTrace();
                }
            }
        }
        if (this.conn != null) {
            ConnectionStreams c = this.conn;
            this.conn = null;
            // Closing the streams also interrupts the worker thread and waits for it to end.
            c.close();
        }

        if (this.readerThread != null) {
            Thread t = this.readerThread;
            this.readerThread = null;
            // disconnect may be called from the reader thread through a subclass; joining itself
            // would never return, so the reader is neither interrupted nor joined in that case.
            if (Thread.currentThread() != t) {
                t.interrupt();
                try {
                    t.join();
                } catch (InterruptedException e) {
                    // 終了中に投げたものは無視
                }
            }
        }
        
        try {
        	// Exceptions from the subclass hook are swallowed so that a failing hook cannot abort
        	// shutdown.
        	this.onClose();
        } catch (Exception ignore) {
        }
    }

    /**
     * バックグランドで受信したフレームのうちの先頭を取り出して返します。
     * 無ければ<code>null</code>を返します。
     * @return フレーム
     */
    protected final Frame pollFrame() {
        synchronized (this.queueLock) {
            // Non-blocking; the caller owns the returned frame and should hand it back with
            // releaseFrame.
            return this.filledFrames.isEmpty() ? null : this.filledFrames.removeFirst();
        }
    }

    /**
     * バックグランドで受信したフレームのうちの先頭を取り出して返します。
     * 無ければ受信されるまで待機します。
     * @return フレーム
     */
    protected final Frame takeFrame() throws InterruptedException {
        synchronized (this.queueLock) {
            while (this.filledFrames.isEmpty()) {
                // wait releases queueLock so that producers can add frames; because no notify is
                // issued here, the 100 ms timeout makes the loop recheck the queue, and an
                // interrupt ends the wait with InterruptedException.
                this.queueLock.wait(100);
            }
            return this.filledFrames.removeFirst();
        }
    }

    /**
     * 空バッファーのフレームを返します。
     * @return 空のフレーム
     */
    protected final Frame takeFreeFrame() throws InterruptedException {
        synchronized (this.queueLock) {
            while (this.emptyFrames.isEmpty()) {
                this.queueLock.wait(100);
            }
            // Blocks while all frames are in use; releaseFrame issues no notify, so a returned
            // frame is noticed on the next 100 ms wake-up.
            return this.emptyFrames.pop();
        }
    }

    /**
     * フレームオブジェクトを、空のものとして戻します。
     * @param frame フレーム
     */
    protected final void releaseFrame(Frame frame) {
    	if (frame == null) {
    		throw new NullPointerException();
    	}
        synchronized (this.queueLock) {
        	// Frames are pushed back without clearing length or timestamp, so whoever takes the
        	// frame next must overwrite them.
        	this.emptyFrames.push(frame);
        }
    }

    /**
     * サーバーに接続します。
     * @param address サーバーのアドレス
     * @param port サーバーのポート
     * @throws IOException I/Oエラーが発生した場合
     * @throws InterruptedException I/O待ちで中断された場合
     */
    final void connect(String address, int port, String cookie) throws IOException, InterruptedException {
        InetSocketAddress endpoint = new InetSocketAddress(address, port);

        // The 10-second limit applies only to establishing the TCP connection; it sets no read
        // timeout.
        this.socket = new Socket();
        this.socket.connect(endpoint, 10 * 1000);
    	Socket socket;
    	// Hands the socket from the field to a local under socketLock; a null here means
    	// disconnect closed it during the connect.
    	synchronized (this.socketLock) {
    		if (this.socket == null) {
    			throw new IllegalStateException("socket had closed.");
    		}
            socket = this.socket;
            this.socket = null;
    	}
        socket.setKeepAlive(true);
        socket.setReuseAddress(true);
        
        // From this point sendBytes, readByte and the other I/O helpers work; before it they throw
        // IllegalStateException.
        this.conn = new ConnectionStreams(socket);
        
        boolean isFinished = false;
        try {
        	// The handshake must come first, because the subclass hooks may already send or read
        	// stream data.
        	this.handshake(cookie);
        	this.initStreams();  // 下位処理
        	this.startWorkers(); // 下位処理
        	isFinished = true;
	    } finally {
	        if (!isFinished) {
	        	// Any failure after the socket opened, including an interrupt, closes it and runs
	        	// onClose before the exception propagates.
	        	this.disconnect();
	        }
	    }
    }

    /**
     * 文字列を送信します。
     * @param str 文字列
     * @throws IOException I/Oエラーが発生した場合
     */
    final void sendLine(String str) throws IOException {
        this.sendBytes(str.getBytes(LATIN1));
        this.flushOutput();
    }
    
    /**
     * 回線1行を読み込みます。
     * @return 文字列
     * @throws IOException I/Oエラー、またはプロトコルエラーの場合
     */
    final String readLine() throws IOException, InterruptedException {
        // A reply line may hold at most 256 bytes; a longer one is a protocol error.
        byte[] buf = new byte[256];
        int size = 0;
        while (true) {
        	int c = this.readByte();
	        // End of stream (-1) or a zero byte ends the line just like a newline; a preceding
	        // carriage return stays in the string and is later dropped by ReplyTokenizer.
	        if (c <= 0 || c == '\n') {
	        	break;
	        }
	        if (size >= buf.length) {
	            throw new IOException("protocol error: too long reply");
	        }

	        buf[size++] = (byte) c;
        }
        // An empty line, or a connection that closes before sending anything, counts as a protocol
        // error.
        if (size == 0) {
        	throw new IOException("protocol error");
        }
        return new String(buf, 0, size, LATIN1);
    }

    private void handshake(String cookie) throws IOException, InterruptedException {
    	if (this.client.hasSession()) {
            // Rejoins an existing session: for example, with session abc the line is "VCP/100 OPN
            // abc", and the reply must begin with OK.
            this.sendLine(client.protocolName() + " OPN " + this.client.getSessionId());
            String buf = this.readLine();
            ReplyTokenizer tk = new ReplyTokenizer(buf);
            String sts = tk.nextToken();
            if (sts == null || !sts.equals("OK")) {
            	throw new IOException(buf);
            }
    	} else {
    		// Cookieが無い場合はダミー値を送る
    		if (cookie == null) {
    			// With camId 3 and no cookie the request becomes "VCP/100 CON acc - 3 -".
    			cookie = "-";
    		}
    		int camId = this.client.getCamId();
    		this.sendLine(client.protocolName() + " CON acc - " + camId + " " + cookie);
            String buf = this.readLine();
            ReplyTokenizer tk = new ReplyTokenizer(buf);
            String sts = tk.nextToken();
            if (sts == null || !sts.equals("OK")) {
            	throw new IOException(buf);
            }
            // The token after OK is stored as the session ID that the client's other streams will
            // send in OPN.
            sts = tk.nextToken();
            if (sts == null) {
            	throw new IOException("SESSION");
            }
            this.client.setSessionId(sts);
    	}
    }

    /**
     * 出力バッファーを吐き出します。
     * @throws IOException I/Oエラーが発生した場合
     */
    final void flushOutput() throws IOException {
        ConnectionStreams c = this.conn;
        if (c == null) {
            throw new IllegalStateException();
        }
	    c.output.flush();
    }

    /**
     * データをバッファに書き込みます。
     * @param bytes データ
     * @throws IOException I/Oエラーが発生した場合
     */
    final void sendBytes(byte[] bytes) throws IOException {
        ConnectionStreams c = this.conn;
        if (c == null) {
            throw new IllegalStateException();
        }
    	c.output.write(bytes, 0, bytes.length);
    }
    
    final void writeBytes(byte[] bytes, int length) throws IOException {
        ConnectionStreams c = this.conn;
        if (c == null) {
            throw new IllegalStateException();
        }
    	c.output.write(bytes, 0, length);
    }

    /**
     * 1バイトを読み込みます。
     * @return 読み込んだバイト、終端の場合は-1
     * @throws IOException I/Oエラーが発生した場合
     */
    final int readByte() throws IOException {
        ConnectionStreams c = this.conn;
        if (c == null) {
            throw new IllegalStateException();
        }
        
        int b = c.input.read();
        return b;
    }

    /**
     * データを読み込みます。
     * 指定のバイト数をすべて読み込むまでブロックします。
     * @param buf 読み込み先
     * @param length 読み込むバイト数
     * @throws IOException 途中で接続が終端に達した場合
     */
    final void readFully(byte[] buf, int length) throws IOException {
        int size = length;
        while (size > 0) {
            ConnectionStreams c = this.conn;
            if (c == null) {
                throw new IllegalStateException();
	        }
	    	// read may return fewer bytes than requested, so the offset advances by what has
	    	// already arrived; for example, with length 100 and a first read of 60, the next read
	    	// fills bytes 60 to 99.
	    	int n = c.input.read(buf, length - size, size);
	    	if (n < 0) {
	    		// The end-of-stream message depends on whether markTimedOut was called before the
	    		// connection was closed.
	    		if (this.timedOut) {
	    			throw new VcpTimeoutException("Timed out network connection at receiving data");
	    		} else {
	    			throw new IOException("Network error at receiving data");
	    		}
	    	}
	    	size -= n;
        }
    }

    /** One pass of a reader or worker loop. */
    interface Step {
        void run() throws Exception;
    }

    /**
     * Returns a task that repeats the step until it throws, then reports the error.
     */
    final Runnable repeat(final Step step) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    for (;;) {
                        // The loop has no normal exit; the task ends only when the step throws,
                        // which is how an interrupt or a closed socket stops a reader or worker.
                        step.run();
                    }
                } catch (Exception e) {
                    handleError(e);
                }
            }
        };
    }

    /**
     * Runs the stream's worker in a thread that closing the connection interrupts and waits for.
     */
    final void startWorker(Runnable task) {
        ConnectionStreams c = this.conn;
        if (c == null) {
            throw new IllegalStateException();
        }
        // Stored in conn so that ConnectionStreams.close can interrupt the thread and wait for it;
        // a second call overwrites the reference to the first worker.
        c.worker = new Thread(task);
        c.worker.start();
    }

    /**
     * Sends one frame after the handshake: its length (4 bytes) and timestamp (8 bytes), both
     * big-endian, then its bytes.
     */
    final void sendFrame(Frame frame) throws IOException {
        // For example, length 1000 and timestamp 5 give the header bytes 00 00 03 E8 followed by
        // seven zero bytes and 05; only the first length bytes of the buffer follow.
        this.sendBytes(ByteBuffer.allocate(FRAME_HEADER_SIZE).putInt(frame.length).putLong(frame.timestamp).array());
        this.writeBytes(frame.buffer, frame.length);
        this.flushOutput();
    }

    // ------------------------------------------------------------ ReplyTokenizer
    class ReplyTokenizer {
        private StringTokenizer tk;

        ReplyTokenizer(String reply) {
            // Spaces, carriage returns and newlines all separate tokens, so a reply ending in CR
            // LF yields clean tokens.
            this.tk = new StringTokenizer(reply, " \r\n");
        }
        
        String nextToken() {
            String tok = null;
            try {
                // Missing tokens come back as null rather than throwing, which lets handshake
                // treat a short reply as a failure.
                tok = this.tk.nextToken();
            } catch (NoSuchElementException ignore) {
            }
            return tok;
        }
    }

    // ------------------------------------------------------------ ConnectionStreams
    class ConnectionStreams {
        private Socket socket;
        private Thread worker;

        private InputStream input;
        private OutputStream output;

        /**
         * The socket is already connected, so both streams are available at once.
         */
        ConnectionStreams(Socket socket) throws IOException {
            this.socket = socket;
            this.input = socket.getInputStream();
            this.output = socket.getOutputStream();
        }

        void close() {
            if (this.socket != null) {
                try {
                    this.socket.close();
                } catch (IOException ignore) {
                }
                this.socket = null;
                this.input = null;
                this.output = null;
            }
            // Waits in 1 ms steps for the worker to end after the interrupt; if the closing thread
            // is itself interrupted, it stops waiting and the worker may still be running.
            if (this.worker != null) {
                Thread t = this.worker;
                this.worker = null;
                t.interrupt();
                
                // workerをシャットダウンするまで待機
                while (t.isAlive()) {
	                try {
	                    Thread.sleep(1);
	                } catch (InterruptedException e) {
	                    break;
	                }
                }
            }
        }
    }
    
    /**
     * ハンドシェイク後の初期化を実行します。
     */
    abstract void initStreams() throws IOException, InterruptedException;
    /**
     * Called last by disconnect, after the socket, streams and threads are gone; any exception it
     * throws is ignored.
     */
    abstract void onClose();

    /** 受信処理スレッドの本体を返します。 */
    abstract Runnable createReaderTask();

    /** 接続処理の最後に呼び出されます。 */
    abstract void startWorkers() throws IOException;
}

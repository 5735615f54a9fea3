/*
 * Connects one camera session over VCP/100 through up to four streams, of which only the video
 * stream is required. Callers create the streams first, then call connect, which starts a
 * ConnectThread that connects video, data, event and control in that order and publishes CONNECTED
 * or FAIL_CONNECT through the volatile state field. connect polls that field, and on success
 * starts each stream's reader and moves to STARTED. close disconnects every stream, clears the
 * session, waits for any connect in progress to finish, and returns the client to INIT so that
 * connect can be called again.
 */
package telvezo.vcp;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * VCP/100 プロトコルのクライアント
 *
 */
public class VcpClient {

    // ------------------------------------------------------------ ConnectState
    private enum ConnectState {
        INIT,           // 初期化済み
        CONNECTED,      // 接続済み
        /**
         * Set by connect only after every created stream's reader thread has been started.
         */
        STARTED,
        /**
         * Set by ConnectThread after it has stored the exception in failure and released all
         * streams; the next connect call turns it back into INIT.
         */
        FAIL_CONNECT,

    }
    private String sessionId;        // セッションID
    private String address;
    private int port;
    private int camId;
    /**
     * Written by ConnectThread and by close on other threads while connect polls it, so it must be
     * volatile for the poll loop to see the change.
     */
    private volatile ConnectState state = ConnectState.INIT;
    private ConnectThread connectThread;
    /**
     * Assigned before state becomes FAIL_CONNECT, so once connect sees that state it also sees the
     * cause it wraps in the IOException.
     */
    private volatile Exception failure;
    /**
     * True from the start of connect until connect returns or fails; close spins on it so that
     * INIT is not set while a connect is still in flight.
     */
    private boolean connecting = false;
    private LiveStream videoStream;
    private DataStream dataStream;
    private EventStream eventStream;
    private ControlStream controlStream;
    private ErrorCallback errCallback;

    public VcpClient(ErrorCallback errCallback) {
        this.errCallback = errCallback;
    }

    /**
     * Video ストリームを作成します。
     */
    public LiveStream createVideoStream(
    		LiveStreamConfig format,
    		int maxFrameSize, int queueSize) {
        // Replaces any earlier video stream; connect refuses to run until this has been called at
        // least once.
        videoStream = new LiveStream(this, format, maxFrameSize, queueSize);
        return videoStream;
    }

    /**
     * Data ストリームを作成します。
     */
    public DataStream createDataStream(DataFormat format, int maxFrameSize, int queueSize) {
        this.dataStream = new DataStream(this, format, maxFrameSize, queueSize);
        return dataStream;
    }

    /**
     * Event ストリームを作成します。
     */
    public EventStream createEventStream(int maxFrameSize, int queueSize, AudioSink callback) {
        this.eventStream = new EventStream(this, maxFrameSize, queueSize, callback);
        return eventStream;
    }

    /**
     * Control ストリームを作成します。
     */
    public ControlStream createControlStream(int maxFrameSize, int queueSize, ControlCallback callback) {
        this.controlStream = new ControlStream(this, maxFrameSize, queueSize, callback);
        return controlStream;
    }

    /**
     * イベントストリームの受信済みで未処理のフレーム数を返します。
     * イベントストリームが無い場合は0を返します。
     * @return フレーム数
     */
    protected int pendingFrameCount() {
        // Delegates to the event stream's filled-frame queue, so only event frames are counted.
        return this.eventStream == null ? 0 : this.eventStream.pendingFrameCount();
    }
    
    public int getCamId() {
    	return this.camId;
    }

    /**
     * セッションIDを返します。
     * 接続後なら有効です。
     * @return セッションID
     */
    public String getSessionId() {
        return sessionId;
    }

    public String getSessionKey() {
    	return getSessionId();
    }

    void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
    
    /**
     * Decides the handshake: with no session yet a stream sends CON and stores the returned ID,
     * otherwise it sends OPN with the stored ID.
     */
    boolean hasSession() {
        return this.sessionId != null;
    }

    String protocolName() {
    	return "VCP/100";
    }

	ErrorCallback getErrCallback() {
		return this.errCallback;
	}

    /**
     * 接続します。これをコールする前に各ストリームを作成します。
     * 接続処理は独立した{@link Thread}で実行され、その完了まで戻りません。
     * 接続後、各ストリームの受信処理を開始します。
     * 未接続状態から再度コールして接続することができます。
     * @param address 接続先アドレス
     * @param port 接続先ポート
     * @param camId カメラID
     * @param token 接続時に送るCookie
     * @throws UnknownHostException ホスト（アドレス）が不正
     * @throws IOException 接続に失敗した場合
     */
    public void connect(String address, int port, int camId, String token) throws IOException, UnknownHostException, InterruptedException {
        // Checked before any state changes, so a missing video stream leaves the client exactly as
        // it was.
        if (videoStream == null) {
        	throw new IllegalStateException("no video stream was created");
        }

        // Set before the thread starts so that a concurrent close waits for this attempt.
        connecting = true;
        // A failure of an earlier attempt is left behind, so that this one is waited for.
        if (this.state == ConnectState.FAIL_CONNECT) {
            this.state = ConnectState.INIT;
        }
        this.address = address;
        this.port = port;
        this.camId = camId;

        connectThread = new ConnectThread(token);
        connectThread.start();

        // 接続完了待ち
        boolean isFinished = false;
        try {
	        // Busy-waits in 1 ms steps until ConnectThread leaves INIT; an interrupt during the
	        // sleep propagates as InterruptedException and the finally block still stops the
	        // thread.
	        while (state == ConnectState.INIT) {
	            Thread.sleep(1);
	        }
	        // FAIL_CONNECT, or INIT set by a concurrent close, ends here; in the second case
	        // failure may still hold an earlier attempt's cause or be null.
	        if (state != ConnectState.CONNECTED) {
	        	throw new IOException(this.failure);
	        }
	        isFinished = true;
        } finally {
            // On success the thread has already returned from run, so interrupt and join return at
            // once; on failure or interruption they make sure no connect thread outlives this
            // call.
            ConnectThread t = connectThread;
            if (!isFinished) {
                this.connecting = false;
            }
            // 接続中のスレッドは不要
        	if (t != null) {
            	connectThread = null;
        		t.interrupt();
        		t.join();
        	}
        }

        // Readers start only after every stream has finished its handshake, so the session ID is
        // fixed before any frame is read.
        videoStream.startReader();
        if (dataStream != null) { this.dataStream.startReader(); };
        if (eventStream != null) { this.eventStream.startReader(); };
        if (controlStream != null) { this.controlStream.startReader(); };
        
        state = ConnectState.STARTED;
        connecting = false;
    }

    /**
     * 接続を削除します。close()とは異なり、管理状態をINITに変更しません。
     */
    private void release() {
        // Disconnecting each stream closes its socket and joins its reader and worker threads.
        if (videoStream != null) {
            this.videoStream.disconnect();
        }
        if (dataStream != null) { this.dataStream.disconnect();};
        if (eventStream != null) { this.eventStream.disconnect();};
        if (controlStream != null) { this.controlStream.disconnect();};
        
        // 接続中のスレッドは不要
    	if (connectThread != null) {
    		ConnectThread t = connectThread;
    		connectThread = null;
    		t.interrupt();
    		try {
    			t.join();
			} catch (InterruptedException ignore) {}
    	}

    	// Clearing the session makes the next connect perform a fresh CON handshake instead of
    	// reopening the old session.
    	this.sessionId = null;
    }

    /**
     * 接続を閉じます。(=VcpClientの破棄処理)
     * 接続処理が終わるまでブロックします。
     * 中断された場合は待機を中断し直ちに戻ります。
     */
    public void close() {
    	// release runs before the wait so that a connect blocked in socket I/O is unblocked and
    	// can clear connecting.
    	release();
    	while (this.connecting) {
    		try {
				Thread.sleep(1);
			} catch (InterruptedException ignore) {
				break;
			}
    	}

        // Reset after the wait so that a failing connect cannot leave FAIL_CONNECT behind.
        this.state = ConnectState.INIT;
    }
    
    public interface ErrorCallback {
    	void onError(Exception e);
    }

    private class ConnectThread extends Thread {
    	private String cookie;

    	ConnectThread(String cookie) {
    		this.cookie = cookie;
    	}

    	@Override
    	public void run() {
            try {
	            // Video connects first and its CON handshake stores the session ID; the later
	            // streams then join that session with OPN.
	            if (videoStream != null) {
	            	videoStream.connect(address, port, cookie);
	            }
	            if (dataStream != null) {
	                dataStream.connect(address, port, cookie);
	            }
	            if (eventStream != null) {
	                eventStream.connect(address, port, cookie);
	            }
	            if (controlStream != null) {
	                controlStream.connect(address, port, cookie);
	            }
	            // Reached only when every created stream connected without throwing.
	            state = ConnectState.CONNECTED;
            } catch (Exception e) {
            	// Any stream's failure tears down all streams, including those already connected,
            	// before the failure state is published.
            	failure = e;
            	release();
            	state = ConnectState.FAIL_CONNECT;
            }
    	}
    }
}

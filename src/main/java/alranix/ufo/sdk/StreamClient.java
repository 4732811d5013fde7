/*
 * Runs one session with a streaming device: connect picks a direct TCP link when DeviceSearcher
 * resolves the device, or a relay link, and the chosen Connection then calls back here for
 * connect, data, heartbeat and disconnect events. Incoming bytes are routed by stream id: control
 * packets set the connection, decode, audio and talk states and start or stop the matching worker
 * threads, video goes to the decoder and recorder, and audio is decoded and queued for playback.
 * The public start methods send a command only while state is CONNECTED and mark their state 1
 * until the device answers with 2 (active) or 0 (stopped). State changes and posted messages reach
 * listeners through the shared static Handler; frames and stream 120/121 data reach them on the
 * calling thread.
 */
package alranix.ufo.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import alranix.ufo.sdk.codec.AdpcmCodec;
import alranix.ufo.sdk.codec.VideoDecRec;
import alranix.ufo.sdk.device.DeviceSearcher;
import alranix.ufo.sdk.net.Connection;
import alranix.ufo.sdk.net.P2pConnection;
import alranix.ufo.sdk.net.TcpConnection;
import alranix.ufo.sdk.net.UdpChannel;
import alranix.ufo.sdk.stream.AudioPlayThread;
import alranix.ufo.sdk.stream.AudioRecordThread;
import alranix.ufo.sdk.stream.RecordThread;
import alranix.ufo.sdk.stream.VideoDecodeThread;
import alranix.ufo.sdk.util.FileUtil;
import alranix.ufo.sdk.util.PacketCodec;
import alranix.ufo.sdk.util.ResolutionTable;
import alranix.ufo.sdk.util.SocketClient;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 视频流通信客户端
 */
public final class StreamClient implements Connection.Listener, AudioRecordThread.AudioDataListener,
		VideoDecodeThread.FrameListener, SocketClient.Listener {
	/**
	 * Called through mainHandler for each updateState call, with the state and argument of that
	 * call.
	 */
	public static interface StateListener {
		/**
		 * 状态变化时回调
		 */
		public void onState(StreamClient client, int state, int args);
	}

	/**
	 * Gets control packets whose command has no case in handleControlPacket, posted through
	 * mainHandler, and stream 120/121 payloads, delivered at once on the calling thread.
	 */
	public static interface MessageListener {
		/**
		 * 收到消息时回调
		 */
		public void onMessage(StreamClient client, Message message);
	}

	/**
	 * Width and height come from the last profile accepted by onStreamInfo, not from the bitmap.
	 */
	public static interface FrameListener {
		/**
		 * 图像解码时回调
		 */
		public void onFrame(StreamClient client, Bitmap bitmap, int width, int height);
	}

	/** 未连接 */
	private static final int DISCONNECT = 0;
	/** 连接错误 */
	private static final int ERROR = 1;
	/** 连接中 */
	private static final int CONNECTING = 2;
	/** 已连接 */
	private static final int CONNECTED = 4;

	/** 默认心跳间隔(秒) */
	private static final int DEFAULT_HEARTBEAT_SECONDS = 6;

	/** 连接对象 */
	private Connection connection;
	/** 多线程共享 */
	public static ExecutorService executor;
	/** 解码线程 */
	private VideoDecodeThread decoderThread;
	/** 解码 */
	private int width, height;
	/** 解码 */
	private int codec;
	/** 解码 */
	private int profile = 1;
	/** 请求 */
	private UdpChannel pendingRequest;
	/** 录制 */
	private RecordThread recorder;
	/** 等待图片保存 */
	private String pendingPicturePath;
	/** 音频 */
	private AudioPlayThread audioThread;
	/**
	 * Created or reset on each onConnected; onData appends raw bytes to it and onDecodeState
	 * clears it when decoding stops with state 0.
	 */
	private SocketClient socketClient;
	/** 音频录制 */
	private AudioRecordThread talkThread;
	/** 连接状态 */
	private int state, stateArg;
	/** 音频 */
	private int audioState;
	/** 音频录制 */
	private int talkState;
	/** 录制 */
	private int recordState;
	/** 解码 */
	private int decoderState;
	/**
	 * 0 is idle and 1 is set by startPlayback; after that the value comes from a -28858 packet.
	 * While it is 2, stream 0 audio skips ADPCM decoding. resetConnection sets it back to 0.
	 */
	private int playbackState;

	/**
	 * uid also names the picture and video folders and chooses the relay path in connect.
	 */
	private String uid, username, name, password, ip;
	/**
	 * Only its initializer sets heartbeatSeconds, so every connection gets 6.
	 */
	private int port, heartbeatSeconds = DEFAULT_HEARTBEAT_SECONDS;
	/**
	 * Static, so all clients share this Handler; new Handler() binds to the looper of the thread
	 * that first loads the class.
	 */
	private static Handler mainHandler = new Handler();
	private StateListener stateListener;
	private FrameListener frameListener;
	/**
	 * Copies bits 0 and 1 of byte 7 in -28912 packets; the setters change only this local copy and
	 * send nothing.
	 */
	private boolean indicatorOn;
	private boolean nightLightOn;
	/**
	 * Set by requestSnapshot and cleared by the next onFrame, which saves a single picture.
	 */
	private boolean snapshotRequested;
	private MessageListener messageListener;

	public StreamClient() {
	}

	/**
	 * Only stores the settings; nothing is contacted until connect.
	 */
	public StreamClient(String uid, String username, String password, String name, String ip, int port) {
		this.uid = uid;
		this.username = username;
		this.password = password;
		this.name = name;
		this.ip = ip;
		this.port = port;
	}

	/**
	 * Passes this object as the listener, so the TCP link's events arrive in onConnected,
	 * onStreamData, onHeartbeat and onDisconnected.
	 */
	private void startDirectConnection() {
		connection = new TcpConnection(this, uid, ip, port, heartbeatSeconds);
		connection.start();
	}

	/**
	 * Same as startDirectConnection but over P2pConnection, with the same settings and listener.
	 */
	private void startRelayConnection() {
		connection = new P2pConnection(this, uid, ip, port, heartbeatSeconds);
		connection.start();
	}

	/**
	 * The connection is stopped before the recording and the media threads, and DISCONNECT is
	 * reported last.
	 */
	private void resetConnection() {
		// Setting connection to null makes writeRaw return false and onAudioData drop captured
		// audio.
		if (connection != null) {
			connection.stop();
			connection.stopHeartbeat();
			connection = null;
		}

		cancelPending();
		stopRecording();
		stopDecoderThread();
		stopAudioThread();
		stopTalkThread();
		updateState(DISCONNECT, 0);
		// Clearing the playback state lets startPlayback start a new playback.
		playbackState = 0;
	}

	/**
	 * decoderState becomes 2 before the task runs, so isDecoding and startRecording see decoding
	 * as active at once. The executor is static, created lazily and single-threaded, so decoders
	 * of every StreamClient run one after another on that one thread.
	 */
	private void startDecoderThread() {
		if (decoderThread == null) {
			decoderState = 2;
			decoderThread = new VideoDecodeThread(codec, profile, width, height);
			decoderThread.setListener(this);
			if (executor == null) {
				executor = Executors.newSingleThreadExecutor();
			}
			executor.execute(decoderThread);
			Log.e("SDK_LOG_TAG: ", " width " + width + " height: " + height + " thread id " + decoderThread.getName());
		}
	}

	/**
	 * Resetting decoderState to 0 lets requestStart send its request again.
	 */
	private void stopDecoderThread() {
		if (decoderThread != null) {
			decoderThread.stopDecoding();
			decoderThread = null;
		}
		decoderState = 0;
	}

	/**
	 * Setting audioState to 0 lets startAudioCapture send again.
	 */
	private void stopAudioThread() {
		if (audioThread != null) {
			audioThread.stopPlaying();
			audioThread = null;
		}
		audioState = 0;
	}

	/**
	 * Setting talkState to 0 lets startTalk send again.
	 */
	private void stopTalkThread() {
		if (talkThread != null) {
			talkThread.stopRecording();
			talkThread = null;
		}
		talkState = 0;
	}

	/**
	 * The message is built now, but the listener runs later on mainHandler's thread; nothing is
	 * posted if no listener is set at call time.
	 */
	private void postMessage(final int what, int arg1, int arg2, Object obj) {
		if (messageListener != null) {
			final Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			msg.obj = obj;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					messageListener.onMessage(StreamClient.this, msg);
				}
			});
		}
	}

	/**
	 * Calls the listener at once on the current thread; arg1 and arg2 stay 0.
	 */
	private void dispatchMessage(int what, byte[] obj) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = obj;
		if (messageListener != null) {
			messageListener.onMessage(this, msg);
		}
	}

	/**
	 * The command is read with PacketCodec.readShort at offset 1 and narrowed to short. The three
	 * state commands take only packets of exactly 10 bytes and use byte 5 as the new state.
	 */
	private void handleControlPacket(byte[] bytes) {
		short command = (short) PacketCodec.readShort(bytes, 1);
		switch (command) {
		case -28911:
			if (bytes.length == 10) {
				onDecodeState(bytes[5]);
			}
			break;
		case -28910:
			if (bytes.length == 10) {
				onAudioState(bytes[5]);
			}
			break;
		case -28909:
			if (bytes.length == 10) {
				onTalkState(bytes[5]);
			}
			break;
		// 3863 is the same code onHeartbeat sends, so heartbeat replies are dropped here.
		case 3863:
			/** 暂不处理 */
			break;
		case -28912:
			// Byte 5 is the connection state and byte 6 its argument. In byte 7, bit 0 is the
			// indicator flag and bit 1 the night-light flag.
			if (bytes.length > 9) {
				updateState(bytes[5], bytes[6]);
				indicatorOn = (bytes[7] & 1) != 0;
				nightLightOn = (bytes[7] & 2) != 0;
			}
			break;
		case -28858:
			// One playback state drives both decoding and audio playback, with no length check on
			// the packet.
			onPlaybackState(bytes[5]);
			break;
		default:
			// Example: a packet with command 4000 reaches the listener as what 4000, arg1
			// bytes[5], arg2 bytes[6] and obj the whole packet.
			postMessage(command, bytes[5], bytes[6], bytes);
		}
	}

	/**
	 * 更新状态值
	 */
	private void updateState(int state, int arg) {
		// State is whatever value the device sent, so any byte equal to 4 counts as CONNECTED and
		// starts the connection's heartbeat.
		this.state = state;
		this.stateArg = arg;
		if (this.state == CONNECTED) {
			connection.startHeartbeat();
		}
		if (stateListener != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// Each update reports its own state and arg, even if another lands first.
					stateListener.onState(StreamClient.this, state, arg);
				}
			});
		}
	}

	/**
	 * 发送数据包
	 */
	private boolean writeRaw(byte[] bytes) {
		// True means only that a connection object existed; whether send succeeded is not
		// reported.
		boolean isSuccess = false;
		if (connection != null) {
			connection.send(bytes);
			isSuccess = true;
		}
		return isSuccess;
	}

	/**
	 * One value drives both paths: 2 starts the decoder (when height > 0) and the audio thread,
	 * and 0 stops both and clears socketClient.
	 */
	private void onPlaybackState(int arg) {
		Log.e("SDK_LOG_TAG: ", " state " + arg);
		playbackState = arg;
		onDecodeState(arg);
		onAudioState(arg);
	}

	/**
	 * Values other than 0 and 2 are only stored, leaving any thread as it is.
	 */
	private void onAudioState(int arg) {
		audioState = arg;
		// A second state 2 keeps the thread that already plays.
		if (audioState == 2 && audioThread == null) {
			audioThread = new AudioPlayThread();
			audioThread.initTrack();
			audioThread.start();
		} else {
			if (audioState == 0) {
				stopAudioThread();
			}
		}
	}

	/**
	 * Each state 2 builds a new AudioRecordThread with this as listener, so captured audio comes
	 * back through onAudioData.
	 */
	private void onTalkState(int arg) {
		talkState = arg;
		if (talkState == 2) {
			talkThread = new AudioRecordThread(this);
			// If recorder init fails, no thread is started, but talkState stays 2.
			if (talkThread.initRecorder()) {
				talkThread.start();
			}
		} else {
			if (talkState == 0) {
				stopTalkThread();
			}
		}
	}

	/**
	 * A state of 2 starts decoding only once onStreamInfo has accepted a profile and set height;
	 * decoderState itself is set in startDecoderThread or stopDecoderThread.
	 */
	private void onDecodeState(int arg) {
		if (arg == 2 && height > 0) {
			startDecoderThread();
		} else {
			if (arg == DISCONNECT) {
				stopDecoderThread();
				socketClient.clear();
			}
		}
	}

	/*********************************************************************/
	/* 回调方法                                                            */
	/*********************************************************************/
	@Override
	public void onConnected() {
		// The reassembly buffer is reset before the login packet (command 3856, arg 0) goes out.
		// The state stays CONNECTING until the device sends a -28912 state packet.
		Log.e("SDK_LOG_TAG: ", "socketDidConnected !");
		ensureSocketClient();
		writeRaw(PacketCodec.encodePacket((short) 3856, (byte) 0, PacketCodec.encodeLogin(username, password)));
	}

	@Override
	public void onDisconnected() {
		Log.e("SDK_LOG_TAG: ", "socketDidDisconnected !");
		// Full teardown that ends by reporting DISCONNECT, after which connect may be called
		// again.
		resetConnection();
	}

	@Override
	public void onHeartbeat() {
		// Sent with command 3863; the device's 3863 replies are dropped in handleControlPacket.
		writeRaw(PacketCodec.encodePacket((short) 3863, (byte) 0, PacketCodec.encodeHeartbeat()));
	}

	@Override
	public void flushDecoder() {
		decoderThread.forceStart();
	}

	/**
	 * The first call creates the client and later calls reset it, so bytes from an earlier link
	 * are not mixed with the new one.
	 */
	void ensureSocketClient() {
		if (socketClient == null) {
			socketClient = new SocketClient(this);
		} else {
			socketClient.reset();
		}
	}

	public String getUid() {
		return uid;
	}

	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public void onStreamData(int streamId, byte[] bytes, int length) {
		switch (streamId) {
		case 100:
			handleControlPacket(bytes);
			break;
		case 96:
		case 101:
			// 视频
			if (decoderThread != null) {
				decoderThread.feed(bytes);
			}
			if (recorder != null) {
				recorder.writeVideo(bytes);
			}
			break;
		case 0:
			// 音频
			if (audioThread != null) {
				// In playback state 2, audio is queued as received, without ADPCM decoding or
				// recording.
				if (playbackState == 2) {
					audioThread.enqueue(bytes);
				} else {
					// 播放ADPCM音频
					byte[] output = new byte[bytes.length * 4];
					AdpcmCodec.decode(bytes, bytes.length, output);
					audioThread.enqueue(output);
					// The recorder gets the decoded audio, and only when a play thread exists.
					if (isRecording()) {
						recorder.writeAudio(output);
					}
				}
			}
			break;
		case 120:
			dispatchMessage(120, bytes);
			break;
		case 121:
			dispatchMessage(121, bytes);
			break;

		default:
			break;
		}
	}

	@Override
	public void onFrame(Bitmap bitmap) {
		if (frameListener != null) {
			frameListener.onFrame(this, bitmap, width, height);
		}
		if (snapshotRequested) {
			snapshotRequested = false;
			VideoDecRec.saveToPicture(FileUtil.buildPath(uid, FileUtil.PICTURE_DIR, ".png"));
		}

		// pendingPicturePath is set by startRecording, so the first frame after recording starts
		// is saved there once.
		if (pendingPicturePath != null) {
			VideoDecRec.saveToPicture(pendingPicturePath);
			pendingPicturePath = null;
		}
	}

	/** 设置状态监听器 */
	public void setStateListener(StateListener stateListener) {
		this.stateListener = stateListener;
	}

	/** 设置消息监听器 */
	public void setMessageListener(MessageListener messageListener) {
		this.messageListener = messageListener;
	}

	/** 设置图像监听器 */
	public void setFrameListener(FrameListener frameListener) {
		this.frameListener = frameListener;
	}

	/** 设置用户名 */
	public void setUsername(String username) {
		this.username = username;
	}

	/** 设置状态灯 */
	public void setIndicatorOn(boolean indicatorOn) {
		this.indicatorOn = indicatorOn;
	}

	@Override
	public void onAudioData(byte[] bytes) {
		// 发送音频数据
		if (connection != null) {
			connection.sendImmediate(bytes, true);
		}
	}

	@Override
	public void onData(byte[] bytes, int length) {
		socketClient.append(bytes, length);
	}

	/*********************************************************************/
	/* 公开方法                                                            */
	/*********************************************************************/

	/**
	 * 发送命令包
	 */
	public boolean sendCommand(int args, int command) {
		boolean isSuccess = false;
		if (isConnected()) {
			/** 发送数据 */
			writeRaw(PacketCodec.encodeCommand((short) args, (byte) command));
			isSuccess = true;
		}
		return isSuccess;
	}

	public boolean sendCommandWithData(int args, int command, byte[] data) {
		boolean isSuccess = false;
		if (isConnected()) {
			/** 发送数据 */
			writeRaw(PacketCodec.encodePacket((short) args, (byte) command, data));
			isSuccess = true;
		}
		return isSuccess;
	}

	/** 连接设备 */
	public boolean connect(Context context) {
		boolean success = false;
		if (state < CONNECTING) {
			updateState(CONNECTING, 0);
			new Thread() {
				public void run() {
					// A device found by the searcher gets a direct TCP link. Otherwise only uids
					// containing "HBWY" use the relay, and the rest end in ERROR so connect can be
					// called again.
					if (DeviceSearcher.getInstance().updateDevice(StreamClient.this)) {
						startDirectConnection();
					} else {
						if (uid.contains("HBWY")) {
							startRelayConnection();
						} else {
							updateState(ERROR, 0);
						}
					}
				};
			}.start();
			success = true;
		}
		return success;
	}

	public String getUsername() {
		return username;
	}

	@Override
	public void onStreamInfo(int codec, int profile) {
		Log.e("SDK_LOG_TAG: ", " stream " + codec + " resolution: " + profile);
		if (profile < 1 || profile > ResolutionTable.SIZES.length) {
			return;
		}
		width = ResolutionTable.SIZES[profile - 1][0];
		height = ResolutionTable.SIZES[profile - 1][1];
		this.codec = codec;
		// The decoder is rebuilt so it picks up the new dimensions and codec.
		stopDecoderThread();
		startDecoderThread();
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** 设置照明灯 */
	public void setNightLightOn(boolean nightLightOn) {
		this.nightLightOn = nightLightOn;
	}

	/** 连接成功后开启媒体流 */
	public boolean requestStart(int arg) {
		boolean isSuccess = false;
		if (isConnected() && decoderState == 0) {
			decoderState = 1;
			isSuccess = writeRaw(PacketCodec.encodeCommandWithArg((short) 3857, 0, arg));
		}
		return isSuccess;
	}

	public String getPassword() {
		return password;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	@Override
	public void onError(int err) {
		Log.e("SDK_LOG_TAG: ", "Socket did error : " + err);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	/** 回放SD卡录像 */
	public boolean startPlayback(String fileName) {
		boolean isSuccess = false;
		// Only one playback at a time: 0 means idle, 1 requested, and the device reply sets
		// later values.
		if (isConnected() && playbackState == 0) {
			playbackState = 1;
			writeRaw(PacketCodec.encodePacket((short) 3910, (byte) 0, fileName.getBytes()));
			isSuccess = true;
		}
		return isSuccess;
	}

	public boolean isIndicatorOn() {
		return indicatorOn;
	}

	public boolean isNightLightOn() {
		return nightLightOn;
	}

	/** 结束会话 */
	public boolean stopSession() {
		boolean isSuccess = false;
		if (isConnected()) {
			isSuccess = writeRaw(PacketCodec.encodeCommand((short) 3856, 1));
			if (!isSuccess) {
				/** 重置状态 */
				resetConnection();
			}
		}
		return isSuccess;
	}

	public boolean isConnected() {
		return state == CONNECTED;
	}

	public int getState() {
		return state;
	}

	/**
	 * Always returns true and leaves decoderState unchanged, so requestStart stays refused until a
	 * decode state 0 arrives.
	 */
	public boolean pauseStream() {
		// 视频
		if (isConnected()) {
			writeRaw(PacketCodec.encodeCommand((short) 3857, 1));
		}
		return true;
	}

	public boolean isDecoding() {
		return decoderState == 2;
	}

	/**
	 * audioState stays 1 until a -28910 or -28858 packet reports the device's state.
	 */
	public boolean startAudioCapture() {
		// 音频
		boolean isSuccess = false;
		if (isConnected() && audioState == 0) {
			audioState = 1;
			isSuccess = writeRaw(PacketCodec.encodeCommand((short) 3858, 0));
		}
		return isSuccess;
	}

	/**
	 * Local playback stops at once, but audioState is left alone, so startAudioCapture is refused
	 * until a state 0 arrives or the connection resets.
	 */
	public void stopAudioCapture() {
		// 音频
		if (isConnected()) {
			writeRaw(PacketCodec.encodeCommand((short) 3858, 1));
		}
		if (audioThread != null) {
			audioThread.stopPlaying();
			audioThread = null;
		}
	}

	public boolean isAudioActive() {
		// 音频
		return audioState == 2;
	}

	/**
	 * talkState stays 1 until a -28909 packet starts or stops recording.
	 */
	public boolean startTalk() {
		boolean isSuccess = false;
		if (isConnected() && talkState == 0) {
			talkState = 1;
			isSuccess = writeRaw(PacketCodec.encodeCommand((short) 3859, 0));
		}
		return isSuccess;
	}

	/**
	 * The local recording stops and talkState returns to 0 right away, whatever the device
	 * replies.
	 */
	public void stopTalk() {
		if (isConnected()) {
			writeRaw(PacketCodec.encodeCommand((short) 3859, 1));
		}
		stopTalkThread();
	}

	/**
	 * Accepted only while decoding; the picture is written from the next decoded frame in onFrame.
	 */
	public boolean requestSnapshot() {
		boolean isSuccess = false;
		if (isDecoding()) {
			snapshotRequested = true;
			isSuccess = true;
		} else {
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * playbackState is not cleared here; a -28858 reply or resetConnection clears it.
	 */
	public void stopPlayback() {
		if (isConnected()) {
			writeRaw(PacketCodec.encodeCommand((short) 3910, 1));
		}
	}

	/**
	 * Audio is part of the recording only if audio was active when it started. The recorder's
	 * picture path is saved from the next frame.
	 */
	public boolean startRecording() {
		boolean isSuccess = false;
		if (isDecoding() && !isRecording()) {
			recorder = new RecordThread(uid, codec, width, height, isAudioActive());
			recorder.start();
			pendingPicturePath = recorder.getPicturePath();
			recordState = 2;
			isSuccess = true;
		}
		return isSuccess;
	}

	/**
	 * Always returns true, even when nothing was recording.
	 */
	public boolean stopRecording() {
		if (isRecording()) {
			recorder.stopRecording();
			recordState = 0;
		}
		return true;
	}

	public boolean isRecording() {
		return recordState == 2;
	}

	public List<File> listPictures() {
		return FileUtil.listPictures(uid);
	}

	public List<File> listVideos() {
		return FileUtil.listVideos(uid);
	}

	/**
	 * Closes and clears pendingRequest if one is set; always returns true.
	 */
	public boolean cancelPending() {
		if (pendingRequest != null) {
			pendingRequest.close();
			pendingRequest = null;
		}
		return true;
	}

	/**
	 * Makes the same link choice as connect's worker thread, but does not check or report
	 * CONNECTING first.
	 */
	Runnable connectTask = new Runnable() {
		public void run() {
			if (DeviceSearcher.getInstance().updateDevice(StreamClient.this)) {
				startDirectConnection();
			} else {
				if (uid.contains("HBWY")) {
					startRelayConnection();
				} else {
					updateState(ERROR, 0);
				}
			}
		}
	};

}

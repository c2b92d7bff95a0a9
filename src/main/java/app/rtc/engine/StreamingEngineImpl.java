/*
 * Bridges a cloud-game streaming interface to an RTC engine wrapper, moving captured screen
 * frames, PCM audio and control messages between the device and remote players in one room. A host
 * builds it with pod info and a capture mode, sets resolution, audio, port and encoder options,
 * then calls startGameStreaming, which decodes the parameter string, starts internal capture when
 * it exists, creates the engine, joins the room and returns itself as the notify sink. Frames
 * reach onProgress, may get frame-ack JSON attached, and are pushed under rtcLock, while a
 * runnable on a private handler thread re-pushes the last frame when capture stalls. Incoming user
 * messages go through handleUserInput, and outgoing commands are sent to every tracked remote
 * user. Signed HTTP download and multipart upload of user data report progress through the
 * user-data handler, and destroyEngine tears the pieces down in order.
 */
package app.rtc.engine;

import android.content.Context;
import android.graphics.Rect;
import android.media.Image;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import stream.capture.CaptureFactory;
import stream.capture.FrameInfo;
import stream.capture.InnerCapture;
import app.report.EventLogger;
import app.client.ClientInitializer;
import app.client.InitResult;
import app.display.mirror.AesDecryptor;
import app.display.mirror.DisplayInfo;
import app.display.mirror.EventTypeMapper;
import app.display.mirror.FrameAck;
import app.display.mirror.RequestSigner;
import app.display.mirror.ScreenMirror;
import app.display.mirror.StreamParams;
import platform.setup.ExternalSetup;

import com.ss.bytertc.engine.RTCEngine;
import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.data.AudioChannel;
import com.ss.bytertc.engine.data.AudioFormat;
import com.ss.bytertc.engine.data.AudioSampleRate;
import com.ss.bytertc.engine.type.ChannelProfile;
import com.ss.bytertc.engine.type.ClientRole;
import com.ss.bytertc.engine.utils.AudioFrame;
import com.volcengine.cloudgame.cgengine.IEngineEventHandle;
import com.volcengine.cloudgame.cgengine.IGameNotify;
import com.volcengine.cloudgame.cgengine.IUserDataResultHandle;
import com.volcengine.cloudgame.cgengine.PodInfo;
import com.volcengine.cloudgame.cgengine.StreamStats;
import com.volcengine.cloudgame.cgengine.StreamingEngine;
import com.volcengine.cloudgame.cgengine.UserDataResult;
import com.volcengine.cloudgame.cgengine.Vibration;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the engine, the notify sink handed back to the host, the capture progress listener and
 * the rotation listener all at once, so every callback lands on this one shared state.
 */
public final class StreamingEngineImpl extends StreamingEngine implements IGameNotify, ProgressListener, ScreenMirror.RotationListener {
    /**
     * Guards onPlayerClose so it fires at most once per session, whether triggered by a leave
     * callback or an offline message; destroyEngine resets it to false.
     */
    public final AtomicBoolean closeNotified;
    public Context context;
    public String callingId;
    public PodInfo podInfo;
    public RtcEventHandler rtcEventHandler;
    public RtcEngineWrapper rtcEngine;
    public InnerCapture innerCapture;
    public int frameWidth;
    public int frameHeight;
    public int videoRotation;
    public int audioChannel;
    public boolean audioLogged;
    public String userId;
    public String gameId;
    public String appId;
    public String token;
    public String localUserId;
    public String roomId;
    public IEngineEventHandle eventHandler;
    public StreamParams streamParams;

    public MediaConfig mediaConfig;
    public StatsReporter statsReporter;
    public boolean active;
    /**
     * Set true only after joinChannel succeeds, and checked by both frame push paths, so frames
     * that arrive before the room is joined are dropped rather than pushed.
     */
    public volatile boolean engineStarted;
    public HandlerThread renderThread;
    /**
     * Serialises use of rtcEngine between the capture callback, the re-push runnable on the
     * handler thread and the message senders, so a frame push and a broadcast never interleave on
     * the engine.
     */
    public Object rtcLock;
    public UserInfo localUser;
    public AudioFrame audioFrame;
    public AudioFormat audioFormat;
    public boolean localMuted;
    public InitResult initResult;
    public String podId;

    public final ScreenMirror screenMirror;

    /**
     * Frame-ack requests queued by op_type 255 messages; attachAckPayload takes them one at a
     * time, in arrival order.
     */
    public LinkedBlockingQueue<FrameAck> pendingAcks;
    /**
     * currentAck, currentCheckIdValue and remainingFrames together describe the request being
     * served, and remainingFrames counts the frames it still needs tagged.
     */
    public FrameAck currentAck;
    public String currentCheckIdValue;
    public int remainingFrames;
    /**
     * Vector allows duplicates, so a uid added twice gets loop-sent messages twice, and remove
     * takes out only one copy.
     */
    public Vector<String> remoteUsers;
    public IUserDataResultHandle userDataHandler;
    /**
     * Interval between progress reports during transfers; 2000 ms by default, and zero or less
     * turns off interim and tail reports, leaving only the final one.
     */
    public long reportIntervalMs;
    /**
     * downloadLock, downloadRunning and downloadInterrupted form the stop handshake between
     * dataDownloadStop and the read loop in dataDownload.
     */
    public Object downloadLock;
    public volatile boolean downloadRunning;
    public boolean downloadInterrupted;

    /**
     * Last clarity value applied successfully; it stays -1 until the first change succeeds and is
     * sent as the from value in clarity results.
     */
    public int currentClarity;
    /**
     * Most recent frame seen by onProgress, kept so the re-push runnable can send it again when no
     * new frame has arrived.
     */
    public FrameInfo lastFrame;

    /**
     * A value of 1 means no internal capture is created in the constructor, so innerCapture stays
     * null.
     */
    public int captureMode;
    public Map<String, Object> videoEncodeParams;

    public int icePortStart;
    public int icePortEnd;

    public int p2sPortStart;
    public int p2sPortEnd;
    public String p2sIp;

    public volatile boolean pendingFirstFrame;

    /**
     * Does nothing when no handler is registered, so transfer methods can call it unconditionally.
     */
    private void reportUserData(String opType, String status, String cloudPath, String localPath, long size, long dataSize, long timems) {
        if (this.userDataHandler == null) {
            return;
        }
        UserDataResult result = new UserDataResult(opType, status, cloudPath, localPath, size, dataSize, timems);
        this.userDataHandler.reportStatus(result);
    }

    /**
     * Field defaults are set before anything else runs, then device info and the logger are
     * initialised, the frame size comes from the mirrored display, and finally the handler thread
     * starts, so frameTask can only be posted once engineHandler exists.
     */
    public StreamingEngineImpl(Context context, PodInfo podInfo, IEngineEventHandle engineEventHandle, int capture) {
        this.closeNotified = new AtomicBoolean(false);
        this.rtcEventHandler = new RtcEventHandler(this);
        this.innerCapture = null;
        this.captureMode = 0;
        this.videoEncodeParams = null;
        this.screenMirror = new ScreenMirror();
        this.videoRotation = 0;
        this.audioChannel = 2;
        this.audioLogged = false;
        this.streamParams = new StreamParams();
        this.icePortStart = 0;
        this.icePortEnd = 0;
        this.p2sPortStart = 0;
        this.p2sPortEnd = 0;
        this.mediaConfig = new MediaConfig();
        this.statsReporter = new StatsReporter();
        this.active = true;
        this.engineStarted = false;
        this.renderThread = new HandlerThread("GEngine");
        this.rtcLock = new Object();
        this.localMuted = false;
        this.pendingAcks = new LinkedBlockingQueue<>();
        this.currentAck = null;
        this.currentCheckIdValue = null;
        this.remainingFrames = 0;
        this.remoteUsers = new Vector<>();
        this.userDataHandler = null;
        this.reportIntervalMs = 2000;
        this.downloadLock = new Object();
        this.downloadRunning = true;
        this.downloadInterrupted = false;
        this.currentClarity = -1;
        this.lastFrame = null;
        // Re-pushes the last captured frame when no new frame arrived within the check interval
        this.frameTask = new Runnable() {
            // Runs on the engine handler thread; onProgress cancels and reposts it on every frame,
            // so it only fires after checkIntervalMs passes with no new frame.
            @Override
            public void run() {
                // Takes the same lock as onProgress so a re-push never overlaps a fresh push or an
                // engine swap.
                synchronized (rtcLock) {
                    if (lastFrame != null && rtcEngine != null && engineStarted) {
                        // Texture frames are not re-pushed; only buffer-based frames are sent
                        // again, and each re-push also consumes an ack slot through
                        // attachAckPayload.
                        if (lastFrame.format != FrameInfo.FORMAT_TEXTURE) {
                            attachAckPayload(lastFrame);
                            rtcEngine.pushVideoFrame(lastFrame.toVideoFrame());
                        }
                    }
                }
                // Reschedules itself whether or not it pushed, so after the first post it keeps
                // running every interval until the looper quits or a new frame resets the timer.
                engineHandler.postDelayed(this, checkIntervalMs);
            }
        };
        this.context = context;

        this.podInfo = podInfo;
        this.eventHandler = engineEventHandle;

        this.captureMode = capture;

        // Uses podInfo.podId directly because this.podId is assigned on the next line.
        initDeviceInfo(podInfo.podId);
        this.podId = podInfo.podId;
        EventLogger.logInit(podInfo.toString(), RTCEngine.getSdkVersion(), version(), podId, captureMode);

        if (statsReporter != null) {
            statsReporter.reset();
        }
        RtcEngineWrapper.setDeviceId(podInfo.podId);

        // With any mode other than 1 the factory supplies an internal capture, which later decides
        // whether startGameStreaming initialises capture and shares its EGL context.
        if (this.captureMode != 1) {
            this.innerCapture = CaptureFactory.create();
        }

        // These display-derived values are only the initial frame size; setFrameResolution may
        // replace them before streaming starts.
        DisplayInfo info = this.screenMirror.getDisplayInfo();
        Rect bounds = info.getDisplaySize().toRect();
        this.frameWidth = bounds.width();
        this.frameHeight = bounds.height();
        this.videoRotation = info.getVideoRotation();

        Log.d(TAG, "version:10001 versionName:1.0.1.94");

        Log.d(TAG, "create StreamingEngine with podInfo: " + podInfo + " screen width:" + this.frameWidth + " height:" + this.frameHeight + " rotation:" + info.getRotation());

        Log.d(TAG, "videoRotation:" + info.getVideoRotation());
        Log.d(TAG, "contentRect:" + info.getContentRect());
        Log.d(TAG, "unlockedVideoRect:" + info.getUnlockedVideoRect());
        Log.d(TAG, "layerStack:" + this.screenMirror.getRotation());

        // External setup runs only when the pod's provider id is not the one isBytedance matches,
        // including when it is null or empty.
        if (!isBytedance()) {
            ExternalSetup.setup(context);
        }

        // The handler thread is started only once, here; destroyEngine quits it and nothing in
        // this class restarts it.
        if (this.engineHandler == null) {
            this.renderThread.start();
            this.engineHandler = new Handler(this.renderThread.getLooper());
        }

        this.screenMirror.setRotationListener(this);

        EventLogger.logFrameSize(this.frameWidth, this.frameHeight, "StreamingEngineImpl");
    }


    /**
     * Passes the device id and SDK version identifiers to the client initializer, which fills
     * initResult.
     */
    private void initDeviceInfo(String deviceId) {
        HashMap<String, String> extraInfo = new HashMap<>();
        extraInfo.put("device_id", deviceId);
        extraInfo.put("host_aid", "YOUR_HOST_AID");
        extraInfo.put("sdk_version", String.valueOf(10001));
        extraInfo.put("sdk_version_name", "1.0.1.94");
        this.initResult = new InitResult();
        ClientInitializer.getInstance().init(this.context, extraInfo, this.initResult);
    }

    /**
     * Exact, case-sensitive match on the provider id; a null podInfo or an empty provider id
     * returns false.
     */
    private boolean isBytedance() {
        return this.podInfo != null && !TextUtils.isEmpty(this.podInfo.providerId) && TextUtils.equals(this.podInfo.providerId, "bytedance");
    }

    /**
     * Needs an existing rtcEngine, so it only works once startGameStreaming has created one; it
     * makes the local user a broadcaster with an external video source and applies mediaConfig's
     * encoder settings.
     */
    private void enableVideo() {
        if (this.rtcEngine == null) {
            Log.e(TAG, "enableVideo failed RtcEngine is null");
            return;
        }
        this.rtcEngine.setClientRole(ClientRole.CLIENT_ROLE_BROADCASTER);
        this.rtcEngine.setExternalVideoSource(true, false, true, false);
        this.rtcEngine.applyVideoEncoderConfig(this.mediaConfig);
    }

    /**
     * Passes audioFormat for both arguments, and that value is only set by setAudioParams, so
     * audio setup depends on that call coming before startGameStreaming.
     */
    private void enableAudio() {
        if (this.rtcEngine == null) {
            Log.e(TAG, "enableAudio failed, RtcEngine is null");
        } else {
            this.rtcEngine.enableExternalAudio(this.audioFormat, this.audioFormat);
        }
    }

    /**
     * Zero means no frame has been stamped yet, so the first frame reports an interval of 0.
     */
    public long lastFrameTimeMs = 0;

    /**
     * Tags a frame with ack JSON while a request is active. Example: a request with frames 3 and
     * check id c is polled on the first frame, remaining becomes 2 and frame_index is 3-2=1; the
     * next two frames give indexes 2 and 3, and when remaining reaches 0 the next frame polls the
     * queue again.
     */
    private void attachAckPayload(FrameInfo frameInfo) {
        // Cleared first because the same FrameInfo can be pushed again by the re-push runnable,
        // and a stale payload must not be resent when no ack is due.
        frameInfo.ackPayload = null;
        long intervalMs = 0;

        if (lastFrameTimeMs != 0) {
            intervalMs = System.currentTimeMillis() - lastFrameTimeMs;
        }
        lastFrameTimeMs = System.currentTimeMillis();

        boolean needAck = false;
        // A null check id also ends the current request, so a fallback ack with no id covers
        // exactly one frame.
        if (this.remainingFrames > 0 && this.currentCheckIdValue != null && this.currentAck != null) {
            this.remainingFrames--;
            needAck = true;
        } else {
            // Only when the current request is used up does the next queued request start, with
            // its first frame counted at once.
            FrameAck last = this.pendingAcks.poll();
            if (last != null) {
                this.currentAck = last;
                this.remainingFrames = last.frames;
                this.currentCheckIdValue = last.checkId;
                --this.remainingFrames;
                needAck = true;
            }
        }

        if (needAck) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("op_type", 255);
                jsonObject.put("check_id", this.currentCheckIdValue);
                // The index counts from 1 within the request because remainingFrames was already
                // decremented for this frame.
                jsonObject.put("frame_index", this.currentAck.frames - this.remainingFrames);
                jsonObject.put("interval_ms", intervalMs);
                frameInfo.ackPayload = ByteBuffer.wrap(jsonObject.toString().getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Broadcasts command 20 to all remote users with result 0 for applied or 1 for rejected, plus
     * the previous and requested clarity values.
     */
    private void sendClarityResult(int result, int from, int now) {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject msgObject = new JSONObject();
            msgObject.put("result", result);
            msgObject.put("from", from);
            msgObject.put("current", now);
            jsonObject.put("command", 20);
            jsonObject.put("data", msgObject);
            this.broadcastUserMessage(jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each byte becomes two lowercase hex digits, and negative bytes print as their unsigned
     * value; for example the bytes 0x0a and -1 give "0aff", and an empty array gives an empty
     * string.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder ret = new StringBuilder(bytes.length * 2);

        for (byte aByte : bytes) {
            ret.append(String.format("%02x", aByte));
        }

        return ret.toString();
    }


    /**
     * Base64 input holds a 16-byte IV followed by AES ciphertext, decrypted with the MD5 digest of
     * a fixed string as key and split on '&' into at least eight fields. Any exception from
     * decoding, decryption or integer parsing returns false, and fields assigned before the
     * failure keep their new values in streamParams.
     */
    private boolean parseParams(String byteParam) {
        try {
            byte[] encryptedData = Base64.decode(byteParam, Base64.DEFAULT);
            // Exactly 16 bytes is rejected too, because the ciphertext would then be empty.
            if (encryptedData.length <= 16) {
                Log.e(TAG, "parameter error ength < 16 : as " + encryptedData.length);
                EventLogger.logError("error", "byteParam aesParams error " + byteParam);
                return false;
            }
            ByteBuffer byteBuffer = ByteBuffer.wrap(encryptedData, 0, encryptedData.length);
            byte[] iv = new byte[16];
            byte[] cipherText = new byte[encryptedData.length - 16];
            byteBuffer.get(iv, 0, iv.length);
            byteBuffer.get(cipherText, 0, encryptedData.length - 16);
            byte[] key = MessageDigest.getInstance("MD5").digest("YOUR_PARAM_SECRET".getBytes());
            byte[] decryptData = AesDecryptor.decrypt(cipherText, key, iv);
            String str = new String(decryptData, "UTF-8");
            String[] arr = str.split("&");
            if (arr.length < 8) {
                EventLogger.logError("error", "byteParam failed " + byteParam);
                Log.e(TAG, "parameter error pls check : " + str);
                return false;
            }
            this.streamParams.appId = arr[0];
            this.streamParams.roomId = arr[1];
            this.streamParams.token = arr[2];
            this.streamParams.userId = arr[3];
            this.streamParams.videoWidth = Integer.parseInt(arr[4]);
            this.streamParams.videoHeight = Integer.parseInt(arr[5]);
            // Field 6 is not read, and field 7 is the orientation.
            int orientation = Integer.parseInt(arr[7]);
            if (orientation == -1) {
                this.streamParams.rotation = 0;
            } else {
                // Example: orientation 90 gives rotation 180, orientation 270 gives 0, and
                // orientation 0 gives 270; -1 is handled above as 0.
                this.streamParams.rotation = 270 - orientation;
            }

            Log.e(TAG, this.streamParams.toString());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "parseParams Error: " + e.getMessage());
            EventLogger.logError("error", "byteParam Exception " + byteParam);
            return false;
        }
    }

    /*
    当开启内部采集时返回true
     */
    private boolean hasInnerCapture() {
        return this.innerCapture != null;
    }

    /**
     * Maps a quarter-turn index to degrees in the reverse direction, so 1 gives 270 and 3 gives
     * 90; indexes outside 0 to 3 give 0.
     */
    private int mapRotation(int rotation) {
        switch (rotation) {
            case 0:
                return 0;
            case 1:
                return 270;
            case 2:
                return 180;
            case 3:
                return 90;
            default:
                return 0;
        }
    }

    @Override
    public void onRotationChanged(int layerStackRotation) {
        Log.i(TAG, "onRotationChanged "+layerStackRotation);
        if(this.innerCapture!=null){
            this.innerCapture.onRotationChanged(0,0,layerStackRotation);
        }
    }

    @Override
    public boolean setFrameResolution(int width, int height, int rotation) {
        if (width <= 200 || height <= 200 || rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270) {
            EventLogger.logError("error", "setFrameResolution width:" + width + " height:" + height + " rotation:" + rotation);
            Log.e(TAG, "setFrameResolution argument illegal. width:" + width + ", height:" + height + ", rotation" + rotation);
            return false;
        } else {
            this.frameWidth = width;
            this.frameHeight = height;
            this.videoRotation = rotation;
            return true;
        }
    }

    @Override
    public void setVideoEncodeParams(Map<String, Object> params) {
        this.videoEncodeParams = params;
    }

    @Override
    public void muteLocalStream(boolean mute) {
        if (this.rtcEngine != null) {
            this.rtcEngine.muteLocalVideo(mute);
            this.rtcEngine.muteLocalAudio(mute);
        }
        this.localMuted = mute;
    }

    @Override
    public void setAudioParams(int channel, int samplesPerSecond, int bitsPerSample) {
        this.audioChannel = channel;
        this.mediaConfig.bitsPerSample = bitsPerSample;
        this.mediaConfig.samplesPerSecond = samplesPerSecond;
        this.audioFormat = new AudioFormat(AudioSampleRate.fromId(samplesPerSecond), AudioChannel.fromId(channel));
        Log.i(TAG, "setAudioParams channel:" + channel + " samplesPerSecond:" + samplesPerSecond + " bitsPerSample:" + bitsPerSample);
    }

    @Override
    public void setIceConnectPort(int startPort, int endPort) {
        this.icePortStart = startPort;
        this.icePortEnd = endPort;
        Log.i(TAG, "setIceConnectPort start port " + startPort + "  end port" + endPort);
    }

    @Override
    public void setP2SConnect(String ip, int startPort, int endPort) {
        this.p2sPortStart = startPort;
        this.p2sPortEnd = endPort;
        this.p2sIp = ip;
        Log.i(TAG, "setP2SPort start port " + this.p2sPortStart + "  end port" + this.p2sPortEnd + " ip " + this.p2sIp);
    }

    @Override
    public void setUserDataResultHandler(IUserDataResultHandle handle, long intervalMs) {
        this.userDataHandler = handle;
        this.reportIntervalMs = intervalMs;
    }

    @Override
    public int dataDownload(String cloudFilePath, String localFilePath, int conn_timeout_ms, int read_timeout_ms) {
        if (!TextUtils.isEmpty(cloudFilePath) && !TextUtils.isEmpty(localFilePath)) {
            Log.d(TAG, "dataDownload archiveUrl: " + cloudFilePath + " targetFile" + localFilePath);

            String url = RequestSigner.buildDownloadUrl(cloudFilePath);
            String content = null;
            try {
                // The signed text is the query string after '?'; without a '?', indexOf gives -1
                // and the whole URL is signed.
                String signString = url.substring(url.indexOf("?") + 1);
                content = RequestSigner.signRequest(signString);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Log.i(TAG, "dataDownload url: " + url);

            Request request = new Request.Builder().addHeader("Agw-Auth", content).url(url).build();
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Non-positive timeouts leave OkHttp's defaults in place.
            if (conn_timeout_ms > 0) {
                builder.connectTimeout(conn_timeout_ms, TimeUnit.MILLISECONDS);
            }

            if (read_timeout_ms > 0) {
                builder.readTimeout(read_timeout_ms, TimeUnit.MILLISECONDS);
            }

            OkHttpClient client = builder.build();
            Call call = client.newCall(request);
            Response response = null;

            try {
                response = call.execute();
            } catch (IOException e) {
                e.printStackTrace();
                if (e instanceof SocketTimeoutException) {
                    Log.i(TAG, "dataDownload: connect timeout: " + conn_timeout_ms);
                    return -4;
                } else {
                    return -2;
                }
            }

            if (response.isSuccessful()) {
                InputStream fetcherInputStream = null;
                FileOutputStream downloadOutputStream = null;
                File file = new File(localFilePath);
                int result = 0;

                try {
                    fetcherInputStream = response.body().byteStream();
                    downloadOutputStream = new FileOutputStream(file);
                    // Reads in 2 KB chunks, and each chunk is written to the file before the stop
                    // and timeout checks, so the file may hold a partial download on early exit.
                    byte[] dataBuffer = new byte[2048];
                    long startTimeMs = SystemClock.uptimeMillis();
                    long elapsedTimeMs = 0L;
                    int downloadBytes = 0;
                    int allDownloadBytes = 0;
                    boolean timeoutFlag = false;
                    long lastProgressTime = startTimeMs;


                    int len;
                    while ((len = fetcherInputStream.read(dataBuffer)) != -1) {
                        downloadBytes += len;
                        allDownloadBytes += len;
                        downloadOutputStream.write(dataBuffer, 0, len);
                        elapsedTimeMs = SystemClock.uptimeMillis();

                        // Checked after every chunk under downloadLock, which is how
                        // dataDownloadStop's request reaches this loop.
                        synchronized (downloadLock) {
                            // read_timeout_ms also caps the whole transfer time measured from the
                            // first read, not only the gap between reads.
                            if (!downloadRunning || (read_timeout_ms > 0 && elapsedTimeMs - startTimeMs > read_timeout_ms)) {

                                try {
                                    fetcherInputStream.close();
                                    downloadOutputStream.flush();
                                    downloadOutputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                // Answers the stop request by restoring downloadRunning and
                                // setting downloadInterrupted, then wakes the waiter so
                                // dataDownloadStop can tell this loop saw it.
                                if (!downloadRunning) {
                                    Log.i(TAG, "download will be interrupted");
                                    downloadRunning = true;
                                    downloadInterrupted = true;
                                    downloadLock.notifyAll();
                                }

                                timeoutFlag = true;
                            }
                        }

                        if (timeoutFlag) {
                            Log.i(TAG, "dataDownload: download timeout: " + read_timeout_ms);
                            return -4;
                        }

                        // Interim reports carry only the bytes since the last report, with size 0,
                        // then the counter and timestamp reset.
                        if (reportIntervalMs > 0L && elapsedTimeMs - lastProgressTime >= reportIntervalMs) {
                            reportUserData("user_data_download", "success", cloudFilePath, localFilePath, 0L, downloadBytes, elapsedTimeMs - lastProgressTime);
                            downloadBytes = 0;
                            lastProgressTime = elapsedTimeMs;
                        }
                    }

                    // The tail report is sent only if at least one interim report went out;
                    // otherwise the final report already covers every byte.
                    if (downloadBytes > 0 && downloadBytes < allDownloadBytes && reportIntervalMs > 0L) {
                        reportUserData("user_data_download", "success", cloudFilePath, localFilePath, 0L, downloadBytes, SystemClock.uptimeMillis() - lastProgressTime);
                    }

                    downloadOutputStream.flush();
                    elapsedTimeMs = SystemClock.uptimeMillis();
                    // The final report gives the total bytes as both size and data size, with time
                    // measured from the start of the read.
                    reportUserData("user_data_download", "success", cloudFilePath, localFilePath, allDownloadBytes, allDownloadBytes, elapsedTimeMs - startTimeMs);
                    Log.i(TAG, "download from: " + url + " to: " + localFilePath + " success, time:" + (elapsedTimeMs - startTimeMs));
                } catch (IOException | NullPointerException e) {

                    e.printStackTrace();
                    result = -2;
                }


                // Streams are closed here after both success and I/O error; a failed close of the
                // input returns result without closing the output.
                if (fetcherInputStream != null) {
                    try {
                        fetcherInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return result;
                    }
                }

                if (downloadOutputStream != null) {
                    try {
                        downloadOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                return result;
            } else {
                Log.e(TAG, "download from: " + url + " to: " + localFilePath + " fail: " + response.toString());
                response.close();
                return -2;
            }

        } else {
            return -1;
        }
    }

    @Override
    public void dataDownloadStop(int timeout_ms) {
        long timeout = timeout_ms;
        if (timeout <= 0L) {
            timeout = 100L;
        }

        synchronized (this.downloadLock) {
            this.downloadRunning = false;
            this.downloadInterrupted = false;

            while (!this.downloadRunning) {
                try {
                    this.downloadLock.wait(timeout);
                    // A wait that ends without the downloader's flag is treated as done, which
                    // keeps this call from blocking forever.
                    if (!this.downloadInterrupted) {
                        this.downloadRunning = true;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.i(TAG, "download has stopped");
    }


    @Override
    public int dataUpload(String uri, String localPath) {
        if (!TextUtils.isEmpty(uri) && !TextUtils.isEmpty(localPath)) {
            File file = new File(localPath);
            if (!file.exists()) {
                return -2;
            } else {
                long startTime = SystemClock.uptimeMillis();
                String BOUNDARY = "17b6e028302e41ca41be728d76d81c1683e5391d1c57609944fa1d18f0a4";
                StringBuffer beginSb = new StringBuffer();
                beginSb.append("--" + BOUNDARY + "\r\n");
                beginSb.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + localPath + "\"" + "\r\n");
                beginSb.append("Content-Type: application/octet-stream" + "\r\n");
                beginSb.append("\r\n");
                StringBuffer endSb = new StringBuffer();
                endSb.append("\r\n");
                endSb.append("--" + BOUNDARY + "--" + "\r\n");

                try {
                    int totalBytes = 0;
                    int reportBytes = 0;
                    long lastReportTime = startTime;
                    URL uploadUrl = new URL(RequestSigner.buildUploadUrl(uri));
                    HttpURLConnection httpURLConnection = (HttpURLConnection) uploadUrl.openConnection();
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setDoOutput(true);
                    // The declared length adds the head and tail text lengths to the file size, so
                    // the bytes written must add up to exactly this total.
                    httpURLConnection.setFixedLengthStreamingMode(beginSb.length() + file.length() + endSb.length());
                    httpURLConnection.setUseCaches(false);
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
                    httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + BOUNDARY);
                    httpURLConnection.setConnectTimeout(5000);
                    httpURLConnection.setReadTimeout(10000);

                    // The signature covers the multipart head, the file content and the multipart tail
                    RequestSigner.startChunkedSigningDefault(beginSb.toString().getBytes());
                    // The file is read once here to sign and again below to send, so it must not
                    // change between the two passes or the signature won't match the body.
                    FileInputStream chunkedFileInputStream = new FileInputStream(file);
                    byte[] buffer = new byte[1024];

                    int size;
                    while ((size = chunkedFileInputStream.read(buffer, 0, 1024)) != -1) {
                        RequestSigner.updateChunkedSigningRange(buffer, 0, size);
                    }
                    chunkedFileInputStream.close();
                    httpURLConnection.setRequestProperty("Agw-Auth", RequestSigner.finishChunkedSigning(endSb.toString().getBytes()));

                    DataOutputStream outputStream = new DataOutputStream(httpURLConnection.getOutputStream());
                    outputStream.write(beginSb.toString().getBytes());
                    outputStream.flush();
                    InputStream uploadInputStream = new FileInputStream(file);
                    byte[] uploadBuffer = new byte[1024];

                    int len;
                    while ((len = uploadInputStream.read(uploadBuffer, 0, 1024)) != -1) {
                        outputStream.write(uploadBuffer, 0, len);
                        outputStream.flush();
                        totalBytes += len;
                        reportBytes += len;
                        // Interim progress works as in dataDownload: bytes since the last report,
                        // sent once the interval has passed, with the full file length as size.
                        if (this.reportIntervalMs > 0L) {
                            long currentTime = SystemClock.uptimeMillis();
                            long interval = currentTime - lastReportTime;
                            if (interval >= this.reportIntervalMs) {
                                this.reportUserData("user_data_upload", "success", uri, localPath, file.length(), reportBytes, interval);
                                reportBytes = 0;
                                lastReportTime = currentTime;
                            }
                        }
                    }

                    uploadInputStream.close();
                    outputStream.write(endSb.toString().getBytes());
                    outputStream.flush();
                    outputStream.close();
                    if (reportBytes > 0 && reportBytes < totalBytes && this.reportIntervalMs > 0L) {
                        long currentTime = SystemClock.uptimeMillis();
                        this.reportUserData("user_data_upload", "success", uri, localPath, file.length(), reportBytes, currentTime - lastReportTime);
                    }

                    Log.d(TAG, "upload response:" + httpURLConnection.getResponseCode());
                    // The reply body is read to the end and discarded, and only the status code
                    // decides the result.
                    if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream response = httpURLConnection.getInputStream();
                        int ch;
                        StringBuffer b = new StringBuffer();
                        while ((ch = response.read()) != -1) {
                            b.append((char) ch);
                        }
                        response.close();
                        long endTime = SystemClock.uptimeMillis();
                        this.reportUserData("user_data_upload", "success", uri, localPath, file.length(), totalBytes, endTime - startTime);

                        return 0;
                    } else {
                        Log.e(TAG, "upload error");
                        return -2;
                    }
                } catch (Exception e) {
                    Log.d(TAG, "exception:" + e);
                    e.printStackTrace();
                    return -2;
                }
            }
        } else {
            return -1;
        }
    }

    @Override
    public IGameNotify startGameStreaming(String userId, String gameId, String callingId, String byteParam) {
        this.userId = userId;
        if (!this.parseParams(byteParam)) {
            Log.e(TAG, "parse byteParam error. callingId=" + callingId + ", byteParam=" + byteParam);
            return null;
        } else {
            return this.startGameStreaming(this.streamParams.userId, gameId, callingId, this.streamParams.appId, this.streamParams.token, this.streamParams.roomId);
        }
    }

    @Override
    public IGameNotify startGameStreaming(String userId, String gameId, String callingId, String appId, String token, String roomId) {
        Log.i(TAG, "startGameStreaming userId:" + userId + " gameId:" + gameId + " callingId:" + callingId + " deviceId:" + this.podId);
        // Both stay 0 when their keys are absent, and setQp is still called with them whenever the
        // map is non-empty.
        int min = 0, max = 0;
        if (this.videoEncodeParams != null && this.videoEncodeParams.size() > 0) {
            if (this.videoEncodeParams.containsKey("vendor.qti-ext-enc-qp-range.qp-p-min")) {
                min = (int) this.videoEncodeParams.get("vendor.qti-ext-enc-qp-range.qp-p-min");
            }
            if (this.videoEncodeParams.containsKey("vendor.qti-ext-enc-qp-range.qp-p-max")) {
                max = (int) this.videoEncodeParams.get("vendor.qti-ext-enc-qp-range.qp-p-max");
            }
            RtcEngineWrapper.setQp(min, max);
            if (this.videoEncodeParams.containsKey("i-frame-interval")) {
                RtcEngineWrapper.gop = (int) this.videoEncodeParams.get("i-frame-interval");
            }
        }

        EventLogger.logStart(appId, roomId, userId, callingId, this.userId, gameId, this.streamParams.toString(), "" + this.icePortStart + "-" + this.icePortEnd + "_" + this.p2sPortStart + "-" + this.p2sPortEnd + ":" + this.p2sIp, min + "-" + max);

        this.appId = appId;
        this.token = token;
        this.roomId = roomId;
        this.gameId = gameId;
        this.callingId = callingId;

        // These MediaConfig fields are static, so the decoded video size is shared by every
        // instance in the process.
        MediaConfig.videoHeight = this.streamParams.videoHeight;
        MediaConfig.videoWidth = this.streamParams.videoWidth;
        this.mediaConfig.streams.clear();
        MediaConfig.VideoStreamDescription videoStream = new MediaConfig.VideoStreamDescription(this.frameWidth, this.frameHeight, MediaConfig.videoHeight, MediaConfig.videoWidth, 0, 1, 1);
        this.mediaConfig.streams.add(videoStream);
        Log.i(TAG, "VideoStreamDescription:" + videoStream.toString());

        // In capture mode 1 nothing is initialised here; the branch only logs and streaming goes
        // on.
        if (this.captureMode == 1) {
            EventLogger.logError("error", "mFrameCapturer.init error");
        } else if (this.innerCapture != null) {
            // The capture receives this object as its progress listener, so frames start flowing
            // into onProgress, though they are ignored until engineStarted becomes true.
            if (!this.innerCapture.init(this.context, this, this.screenMirror)) {
                Log.e(TAG, "init inner capture failed");
                EventLogger.logError("error", "mInnerCapture.init error");
                return null;
            } else {
                this.innerCapture.start();
            }
        }

        EGLContext eglContext = null;
        // Null without internal capture, and then engine creation gets no shared context.
        if (this.innerCapture != null) {
            eglContext = this.innerCapture.getEglContext();
        }

        this.rtcEngine = RtcEngineWrapper.create(this.context, this.appId, this.rtcEventHandler, eglContext, this.icePortStart, this.icePortEnd, this.p2sPortStart, this.p2sPortEnd, this.p2sIp);
        if (this.rtcEngine == null) {
            Log.e(TAG, "startGameStreaming create error");
            EventLogger.logFailure("error", "WrapperRTCEngine.create failed");
            return null;
        } else {
            // Remote audio and video are muted, so the engine only publishes local media.
            this.rtcEngine.muteAllRemoteAudio(true);
            this.rtcEngine.muteAllRemoteVideo(true);
            // Reapplies a mute requested before the engine existed, since muteLocalStream could
            // only record it then.
            if (this.localMuted) {
                this.muteLocalStream(true);
            }

            this.enableVideo();
            this.enableAudio();
            this.localUser = UserInfo.create(userId, userId);

            // Any non-zero return from joinChannel counts as failure.
            int ret = this.rtcEngine.joinChannel(this.token, this.roomId, this.localUser, ChannelProfile.CHANNEL_PROFILE_CLOUD_GAME);
            if (ret != 0) {
                Log.e(TAG, "startGameStreaming joinChannel error");
                EventLogger.logFailure("error", "WrapperRTCEngine joinRoom failed");
                return null;
            } else {
                this.engineStarted = true;
                Log.i(TAG, "startGameStreaming succ");
                return this;
            }
        }
    }

    /**
     * Releases the logger first, resets closeNotified so a later session can report a close again,
     * then destroys the static engine wrapper, stops and releases capture, releases stats and
     * quits the handler thread.
     */
    public void destroyEngine() {
        EventLogger.release();

        Log.i(TAG, "destroyEngine start");
        this.closeNotified.set(false);


        if (this.rtcEngine != null) {
            RtcEngineWrapper.destroy();
            this.rtcEngine = null;
        }


        if (this.innerCapture != null) {
            this.innerCapture.stop();
            this.innerCapture.release();
        }


        if (this.rtcEventHandler != null) {
            this.rtcEventHandler = null;
        }

        if (this.statsReporter != null) {
            this.statsReporter.release();
        }

        // quitSafely drops messages due in the future, so a pending delayed re-push is discarded
        // while messages already due still run.
        this.renderThread.quitSafely();
        Log.i(TAG, "destroyEngine end");
    }


    private static final String TAG = "ByteStreamingSDK";

    /**
     * Static, so every instance shares one stall interval for the re-push runnable.
     */
    public static int checkIntervalMs = 1000;

    public Runnable frameTask;

    public Handler engineHandler;

    /**
     * 内部采集后，不需要主动调用videoUpdate来回调视频输出
     *
     * @param data 视频数据
     */
    @Override
    public void videoUpdate(ByteBuffer data) {
        Log.e(TAG, "use out capture, this interface is not suppost");
    }

    @Override
    public void videoUpdate(Image frame) {
        Log.e(TAG, "use out capture, this interface is not suppost");
    }

    @Override
    public void audioUpdate(ByteBuffer pcm, int sampleNum) {
        if (this.rtcEngine != null) {
            this.audioFrame = new AudioFrame(pcm.array(), sampleNum, AudioSampleRate.fromId(this.mediaConfig.samplesPerSecond), AudioChannel.fromId(this.audioChannel));
            this.rtcEngine.pushAudioFrame(this.audioFrame);
            if (!this.audioLogged) {
                Log.d(TAG, "audioUpdate arraysize:" + pcm.array().length + " samples:" + sampleNum);
                this.audioLogged = true;
            }
        }
    }

    @Override
    public void startVibrate(Vibration vibration, int repeat) {
        if (vibration != null) {
            if (vibration.b().size() != 0) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    JSONObject dataObject = new JSONObject();
                    jsonObject.put("command", 6);
                    jsonObject.put("packageName", this.gameId);
                    if (vibration.b().size() == 1) {
                        Log.i(TAG, "oneshot");
                        jsonObject.put("type", 1);
                        dataObject.put("timing", vibration.b().get(0).timing);
                        dataObject.put("amplitude", vibration.b().get(0).amplitude);
                    } else {
                        Log.i(TAG, "Wavefrom");
                        jsonObject.put("type", 2);
                        dataObject.put("timing", vibration.c());
                        dataObject.put("amplitude", vibration.a());
                        dataObject.put("repeat", repeat);
                    }

                    jsonObject.put("data", dataObject);
                    synchronized (this.rtcLock) {
                        if (this.rtcEngine != null) {
                            Iterator<String> iterator = this.remoteUsers.iterator();

                            while (iterator.hasNext()) {
                                String remoteUid = iterator.next();
                                this.rtcEngine.sendUserMessage(remoteUid, jsonObject.toString());
                                this.statsReporter.recordEvent("vibration");
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }
    }

    @Override
    public void stopVibrate() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("command", 7);
            synchronized (this.rtcLock) {
                if (this.rtcEngine != null) {
                    Iterator<String> iterator = this.remoteUsers.iterator();

                    while (iterator.hasNext()) {
                        String remoteUid = iterator.next();
                        this.rtcEngine.sendUserMessage(remoteUid, jsonObject.toString());
                        this.statsReporter.recordEvent("vibration");
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void sendUserMessage(String uid, String msg) {
        if (this.rtcEngine != null) {
            this.rtcEngine.sendUserMessage(uid, msg);
        }

    }

    @Override
    public void gameExit(int exitCode) {
        EventLogger.logExit(exitCode + "");
        synchronized (this.rtcLock) {
            if (this.rtcEngine != null) {
                Log.i(TAG, "gameExit leaveRoom " + exitCode);
                this.rtcEngine.leaveChannel();
            }
        }
    }

    /**
     * An empty uid is not tracked, but the join is still forwarded to the host.
     */
    public void addRemoteUser(String uid) {
        if (!TextUtils.isEmpty(uid)) {
            this.remoteUsers.add(uid);
            this.statsReporter.addUser(uid);
        }

        if (this.eventHandler != null) {
            this.eventHandler.onPlayerJoin(uid);
        }

    }

    /**
     * Only the first leave or offline event of a session reaches onPlayerClose, even when several
     * players were connected.
     */
    public void handleUserLeave(String uid, int reason) {
        if (!TextUtils.isEmpty(uid)) {
            this.remoteUsers.remove(uid);
            this.statsReporter.removeUser(uid);
        }

        if (!this.closeNotified.getAndSet(true) && this.eventHandler != null) {
            this.eventHandler.onPlayerClose(uid, reason);
        }

    }

    public void forwardPlayerControl(String uid, String msg) {
        if (this.eventHandler != null) {
            this.eventHandler.onPlayerControl(uid, msg);
        }
    }

    public void forwardStatus(int stateCode) {
        if (this.eventHandler != null) {
            this.eventHandler.reportStatus(stateCode);
        }
    }

    public void forwardFirstFrameSent(boolean check_screen) {
        if (this.eventHandler != null) {
            this.eventHandler.onFirstFrameSended(check_screen);
        }
    }

    /**
     * Fills the target bitrate and frame rate from the engine, which must exist whenever stats
     * carry that section.
     */
    public void forwardStreamStats(StreamStats stats) {
        if (this.eventHandler != null) {
            if (stats != null && stats.b_4 != null) {
                stats.b_4.targetKBitrate = this.rtcEngine.getTargetKBitrate();
                stats.b_4.targetFrameRate = this.rtcEngine.getTargetFrameRate();
            }

            this.eventHandler.onStreamStats(stats);
        }
    }

    @Override
    public void onProgress(FrameInfo frameInfo, long writedTime, long writedIndex) {
        synchronized (this.rtcLock) {
            if (this.rtcEngine != null && frameInfo != null && this.engineStarted) {
                this.lastFrame = frameInfo;
                this.attachAckPayload(frameInfo);

                boolean pushed;
                if (frameInfo.format == FrameInfo.FORMAT_TEXTURE) {
                    pushed = this.rtcEngine.pushVideoFrameWithFlag(frameInfo.toVideoFrame(), true);
                } else {
                    pushed = this.rtcEngine.pushVideoFrame(frameInfo.toVideoFrame());
                }

                if (pushed) {
                    if (this.pendingFirstFrame) {
                        this.pendingFirstFrame = false;
                    }

                    this.statsReporter.recordFrame(writedTime);
                } else {
                    this.statsReporter.recordFrameLoss(1);
                    Log.e(TAG, "lost a frame......");
                }

                // Removing before posting keeps a single pending copy of the runnable, so stall
                // detection always counts from the latest frame.
                this.engineHandler.removeCallbacks(this.frameTask);
                this.engineHandler.postDelayed(this.frameTask, checkIntervalMs);
            }

        }
    }

    /**
     * Copies the user list into a HashSet before sending, which removes duplicates and keeps
     * additions or removals during the loop from affecting the iteration.
     */
    public void broadcastUserMessage(String msg) {
        if (!this.remoteUsers.isEmpty()) {
            try {
                synchronized (this.rtcLock) {
                    if (this.rtcEngine != null) {
                        HashSet<String> safeUsers = new HashSet<>(this.remoteUsers);

                        for (String uid : safeUsers) {
                            Log.d(TAG, "sendUserMessage msg=" + msg + " to user=" + uid);
                            this.rtcEngine.sendUserMessage(uid, msg);
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Dispatches on op_type. Control types go to the host with timing stats, some types are
     * ignored, 7 reports the player as closed, 20 changes clarity and 255 queues a frame-ack
     * request. Invalid JSON or a missing op_type is logged and dropped.
     */
    public void handleUserInput(String from, String msg) {
        try {
            long ms = System.currentTimeMillis();
            JSONObject jsonObject = new JSONObject(msg);
            int opType = jsonObject.getInt("op_type");

            switch (opType) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 10:
                case 13:
                case 14:
                    this.forwardPlayerControl(from, msg);
                    this.statsReporter.recordEventDuration(EventTypeMapper.toEventName(opType), System.currentTimeMillis() - ms);
                    break;
                case 5:
                case 6:
                case 8:
                case 9:
                case 11:
                case 12:
                case 15:
                    break;
                case 7:
                    Log.e(TAG, "onUserInput EVENT_TYPE_USEROFFLINE uid:" + from);
                    // Shares closeNotified with handleUserLeave, so an offline message after a
                    // leave does not notify twice.
                    if (!this.closeNotified.getAndSet(true)) {
                        this.eventHandler.onPlayerClose(from, 1);
                    }
                    break;
                case 20: {
                    JSONObject dataObject = null;
                    // event_data may arrive as a JSON string or as a nested object, and both forms
                    // are accepted.
                    Object data_obj = jsonObject.get("event_data");
                    if (data_obj instanceof String) {
                        dataObject = new JSONObject((String) data_obj);
                    } else {
                        dataObject = jsonObject.getJSONObject("event_data");
                    }

                    if (dataObject != null) {
                        int clarity = dataObject.getInt("clarity");

                        int clarity_index = ClarityMapper.toIndex(clarity);
                        boolean clarity_add = false;

                        // Only a positive index is applied. Example: with currentClarity -1, a
                        // request mapping to index 2 sets height 2, reapplies the encoder config,
                        // replies result 0 from -1, then stores the new clarity; index 0 or less
                        // replies 1 and keeps the old value.
                        if (clarity_index > 0 && this.rtcEngine != null) {
                            this.rtcEngine.setHeight(clarity_index);
                            this.rtcEngine.applyVideoEncoderConfig(this.mediaConfig);
                            clarity_add = true;
                        }

                        int result = clarity_add ? 0 : 1;
                        this.sendClarityResult(result, this.currentClarity, clarity);
                        if (clarity_add) {
                            this.currentClarity = clarity;
                        }

                        Log.i(TAG, "to index " + clarity_index + " success " + clarity_add);
                    }
                    break;
                }
                case 255: {
                    FrameAck frame_ack = new FrameAck();

                    try {
                        // Here event_data must be a string; if it can't be parsed, the request
                        // falls back to one frame with no check id, and that frame's payload then
                        // has no check_id key.
                        JSONObject dataObject = new JSONObject(jsonObject.getString("event_data"));
                        frame_ack.frames = dataObject.getInt("frames");
                        frame_ack.checkId = dataObject.getString("check_id");
                    } catch (JSONException e) {
                        frame_ack.frames = 1;
                    }

                    this.pendingAcks.offer(frame_ack);
                    break;
                }
                default:
                    Log.e(TAG, "onUserInput fail default msg:" + msg);
            }
        } catch (Exception ex) {
            Log.e(TAG, "onUserInput exception: " + ex.toString() + "， msg:" + msg);
        }

    }

    /**
     * Sends only when there is a target, meaning an explicit player or at least one remote user,
     * and only if the rotation is flagged or internal capture exists. A null player sends command
     * 3 to every user, and otherwise only that player gets it.
     */
    public void sendOrientationCommand(String player, int orientation, boolean isRightRotated) {
        if (player != null || this.remoteUsers.size() != 0) {
            boolean dynamicOrientation = this.hasInnerCapture();
            if (isRightRotated || dynamicOrientation) {

                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("command", 3);
                    jsonObject.put("tempt", isRightRotated);
                    jsonObject.put("orientation", orientation);
                    String command = jsonObject.toString();
                    synchronized (this.rtcLock) {
                        if (this.rtcEngine != null) {
                            if (player == null) {
                                Iterator<String> iterator = this.remoteUsers.iterator();
                                while (iterator.hasNext()) {
                                    String remoteUid = iterator.next();
                                    this.rtcEngine.sendUserMessage(remoteUid, command);
                                }
                            } else {
                                this.rtcEngine.sendUserMessage(player, command);
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "orientationCommand exception: " + e.getMessage());
                }

            }
        }
    }


}

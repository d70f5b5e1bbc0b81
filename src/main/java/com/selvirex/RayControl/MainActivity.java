/*
 * Runs a remote-control viewer for a network video stream whose decoding and playback happen in
 * native libraries. Application states are held in a StateHolder observable, and every
 * notification is reposted to the main thread and handled in update(Observable). DISCOVERY starts
 * a WifiDeviceConnection, and its success result records the stream address and moves to
 * CONNECTING. CONNECTING starts a high-priority native streaming thread guarded by a 20-second
 * timer, and native callbacks such as setStreamingState and setConnectingErrorState move the state
 * on. STREAMING loads the player layout and releases createBitmap, which has been waiting for the
 * stream view. onPause tears all of this down and onResume takes the locks and runs the license
 * check again.
 */
package com.selvirex.RayControl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.selvirex.RayControl.wifi.CameraStatusListener;
import com.selvirex.RayControl.wifi.SlewController;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;

/**
 * Implements CameraStatusListener to receive running status from the SlewController, and Observer
 * to receive notifications from both StateHolder and WifiDeviceConnection.
 */
public class MainActivity extends Activity implements CameraStatusListener, Observer {

    private static final String TAG = "streamer-android";
    /** Number of tries after which MFD is searched for once again. */
    private static final int REDISCOVERY_POINT = 2;
    /** Salt for the license obfuscator. */
    private static final byte[] salt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Screen size defaults to 800 x 480 until createBitmap stores the size it is given; getBitmap
     * allocates at whatever size is current.
     */
    public static int screenWidth = 800;
    public static int screenHeight = 480;
    //Canvas and screen sizes
    private static float xOffset;
    private static float yOffset;
    /**
     * Canvas scale, offsets and the flags below are static, so every instance and any class using
     * the static accessors shares one copy.
     */
    private static float canvasScale = 1.0f;
    private static float initialCanvasScale = 1.0f;
    /**
     * Cleared by dismissResources and on STREAMING_ENDED; startStreaming reads it to decide
     * whether the sidebar starts shown or hidden.
     */
    static boolean rrcEnabled = false;
    static boolean screenLarge = true;
    private static boolean controllerEnabled = true;
    static boolean paused = false;

    static {
        // The NEON builds of both libraries are chosen together from one cpuinfo check. Loading in
        // the static initializer binds the native methods before any instance can call them.
        boolean lUseNEON = isNeonSupported();
        System.loadLibrary(lUseNEON ? "ffmpeg_neon" : "ffmpeg");
        System.loadLibrary(lUseNEON ? "streamerr_neon" : "streamerr");
    }
    ServiceDiscoverer rrcDiscoverer;
    TcpMessageSender tcpMessageSender;
    SlewController cameraController;
    /**
     * showRRCDiscoveredToast shows its dialog only while this is true, then clears it and stores
     * false in preferences.
     */
    boolean firstRun;
    private String host;
    private int port;
    private PowerManager.WakeLock wakeLock;
    private PowerManager mgr;
    private WifiManager.MulticastLock multicastLock;
    WifiManager wifiManager;
    private StateHolder appState;
    private BroadcastReceiver receiver;
    InputStream inputStream;
    View alignCameraView;
    CompoundButton alignCameraToggle;
    private LicenseCheckerCallback serverPolicy;
    private LicenseChecker checker;
    private Bitmap bitmap;
    boolean streaming;
    boolean exitRequested;
    private SidebarManager sidebarManager;
    String streamAddress;
    private String streamName;
    UiHandler handler;
    private StreamView streamView;
    /**
     * Kept so startConnecting can reuse a thread that is still running rather than starting a
     * second native stream.
     */
    private Thread streamerThread;
    /**
     * One-shot Timer that runs StopConnectingTask after 20 s unless stopThreadSuspender cancels it
     * first.
     */
    private Timer threadSuspender;
    WifiDeviceConnection wifiConnection;
    private boolean touchEnabled = false;
    /**
     * Counts consecutive connecting errors; setStreamingState resets it to zero.
     */
    private int connectingErrors = 0;
    /**
     * Monitor shared by createBitmap, which waits on it for streamView, and startStreaming, which
     * notifies it once streamView is assigned.
     */
    private Object bitmapLock = new Object();
    DialogInterface.OnClickListener dismissListener = new ReconnectClickListener(this);
    DialogInterface.OnClickListener retryListener = new CheckClickListener(this);
    private AppState state = AppState.APP_START;
    /**
     * Last state handled by update(Observable); it lets repeated STREAMING_ENDED notifications be
     * ignored and blocks all further changes once READY_TO_EXIT has been handled.
     */
    private AppState previousState = AppState.APP_START;
    private Toast toast = null;
    private boolean remoteActivityStarting = false;
    /**
     * Created while the activity is constructed, so it posts to the main looper, where the view
     * work in the posted tasks must run.
     */
    Handler mainHandler = new Handler();
    /**
     * One reusable runnable per source; each observer notification posts one of these rather than
     * creating a new task.
     */
    private Runnable stateUpdateTask = new UpdateStateTask(this);
    private Runnable wifiUpdateTask = new UpdateWifiTask(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // Sensor-driven landscape orientation is only available from API level 9, hence the
            // version check.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        // A window feature must be requested before setContentView, otherwise the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.welcomescreen);
        DialogHelper.setActivity(this);
        Logger.configure(this);
        handler = new UiHandler(this);
        registerListener();
        receiver = createBroadcastReceiver();
        // Registered here and unregistered in onDestroy, so the pair spans the whole activity
        // lifetime.
        registerReceiver(receiver, new IntentFilter("SOCKET_READY_INTENT_FILTER"));

        String deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        serverPolicy = new ControlEventRelay(this);
        com.a.a.a.a.t policy = new com.a.a.a.a.t(this, new AESObfuscator(salt, getPackageName(), deviceId), this);
        checker = new LicenseChecker(this, policy, "BASE64_PUBLIC_KEY_PLACEHOLDER");
        // This local variable shadows the field, which stays null until getWiFiLock runs;
        // matchesMACAddress and showWifiErrorDialog depend on that field.
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Display display = this.getWindowManager().getDefaultDisplay();
        cameraController = new SlewController(wifiManager, sensorManager, display);
        cameraController.setStatusListener(this);
    }

    /**
     * Allocates a new RGB_565 frame bitmap at the requested size and stores that size as both the
     * screen size and the DisplayUtils reference size. It then blocks until startStreaming has
     * assigned streamView and hands the bitmap to it. The wait releases only bitmapLock, not this
     * activity's monitor, so the synchronized getBitmap cannot run until this method returns. For
     * that reason startStreaming must notify before it calls getBitmap.
     */
    private synchronized Bitmap createBitmap(int w, int h) {
        Log.d(TAG, "[createBitmap] " + w + " x " + h);
        screenWidth = w;
        screenHeight = h;
        DisplayUtils.referenceWidth = w;
        DisplayUtils.referenceHeight = h;
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        try {
            // Checked under bitmapLock, so startStreaming's notifyAll cannot fall between the check
            // and the wait.
            synchronized (bitmapLock) {
                if (streamView == null) {
                    bitmapLock.wait();
                }
            }
            // Any exception here, including an interrupt during the wait, is only logged, and the
            // bitmap is still returned.
            streamView.setBitmap(this.bitmap);
            streamView.prepareForStreaming();
        } catch (Exception e) {
            Log.e(TAG, "Problem in createBitmap", e);
        }
        return bitmap;
    }

    /**
     * Recycles under the bitmap's own monitor and then nulls the field, so a later getBitmap
     * allocates a fresh one.
     */
    final void dismissBitmap() {
        Logger.debug(TAG, "[dismissBitmap] bitmap");
        if (bitmap != null) {
            synchronized (bitmap) {
                bitmap.recycle();
                bitmap = null;
            }
        }
    }

    /**
     * Shuts down the network side first (socket, Wi-Fi connection, service and camera discovery),
     * then stops the native stream, releases the locks, cancels the connect timer and dismisses
     * the view. Called from onPause, so a resumed activity starts again from discovery rather than
     * reusing any of these. Every step checks for null or tolerates being repeated, so it can run
     * at any stage of a connection.
     */
    private void dismissResources() {
        Logger.info(TAG, "Dismissing resources ...");
        if (tcpMessageSender != null) {
            tcpMessageSender.closeSocket();
            tcpMessageSender = null;
        }
        if (wifiConnection != null) {
            Logger.debug(TAG, "[dismissResources] wifiConnection");
            wifiConnection.terminate();
            wifiConnection = null;
        }
        if (rrcDiscoverer != null) {
            rrcDiscoverer.stopDiscovery();
            rrcDiscoverer = null;
        }
        cameraController.shutdownDiscovery();
        Logger.debug(TAG, "[dismissResources] teardownStream");
        teardownStream();
        Logger.debug(TAG, "[dismissResources] streamerThread");
        // Besides tearing down the stream, this also clears alignCameraView and the streaming
        // flag.
        stopStreaming();
        Logger.debug(TAG, "[dismissResources] release locks");
        releaseLocks();
        streaming = false;
        if (threadSuspender != null) {
            Logger.debug(TAG, "[dismissResources] threadSuspender");
            stopThreadSuspender();
        }
        if (streamView != null) {
            Logger.debug(TAG, "[dismissResources] streamView");
            streamView.dismiss();
            streamView = null;
        }
        rrcEnabled = false;
        Logger.debug(TAG, "[dismissResources] done.");
    }

    public native void freeMemory(int freeImmediately);

    public native int registerListener();

    private void releaseLocks() {
        // Releasing a reference-counted wake lock that is not held throws, so both locks are
        // checked with isHeld first.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
        }
    }

    public native void teardownStream();

    final void doCheck() {
        // The result of the check is delivered to serverPolicy, the ControlEventRelay created in
        // onCreate.
        checker.checkAccess(serverPolicy);
    }

    public BroadcastReceiver createBroadcastReceiver() {
        return new ConnectionReceiver(this);
    }

    public void createTcpMessageSender(String host, int port) {
        this.host = host;
        this.port = port;
        try {
            // If the socket cannot be created or the host cannot be resolved, only a stack trace
            // is printed and tcpMessageSender keeps its previous value.
            this.tcpMessageSender = new TcpMessageSender(host, port, this);
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    /** Passes information about a ready frame to the stream view. */
    public void frameReady(long ts, int frameNo) {
        // Frames reported before startStreaming assigns the view, or after dismissResources clears
        // it, are dropped.
        if (streamView != null) {
            streamView.onFrameReady(ts, frameNo);
        }
    }

    public int getHeight() {
        return screenHeight;
    }

    /**
     * Lazily allocates a bitmap at the current screen size. It shares the activity monitor with
     * createBitmap, so it cannot run while createBitmap is executing.
     */
    final synchronized Bitmap getBitmap() {
        if (bitmap == null) {
            Logger.debug(TAG, "[getBitmap] create bitmap");
            bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
        }
        return bitmap;
    }

    public static float getCanvasScale() {
        return canvasScale;
    }

    public static float getInitialCanvasScale() {
        return initialCanvasScale;
    }

    private void getLocks() {
        mgr = (PowerManager) getSystemService(POWER_SERVICE);
        // SCREEN_BRIGHT with ACQUIRE_CAUSES_WAKEUP turns the screen on and keeps it bright. Each
        // resume creates a new lock, and the one from the previous resume was released in onPause.
        wakeLock = mgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "My Tag");
        wakeLock.acquire();
        getWiFiLock();
    }

    public UiHandler getLayoutHandler() {
        return handler;
    }

    public SidebarManager getSidebarManager() {
        return sidebarManager;
    }

    public TcpMessageSender getTcpMessageSender() {
        return tcpMessageSender;
    }

    final synchronized StateHolder getState() {
        // Created on first use and rebuilt after onDestroy nulls it, so callers always get a
        // non-null holder.
        if (appState == null) {
            appState = new StateHolder(this);
        }
        return appState;
    }

    private CharSequence getStringResource(int stringId) {
        return getResources().getText(stringId);
    }

    private String getText(int stringId, String system) {
        // The string resource is a format string, and system fills its first placeholder; for
        // example, the SSID in the wrong Wi-Fi message.
        return String.format(getResources().getText(stringId).toString(), system);
    }

    public int getWidth() {
        return screenWidth;
    }

    private void getWiFiLock() {
        if (wifiManager == null) {
            wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        }
        if (multicastLock == null) {
            multicastLock = wifiManager.createMulticastLock("mylockthereturn");
            // Because the lock is not reference-counted, acquiring it again on each resume and on
            // each DISCOVERY still needs only one release.
            multicastLock.setReferenceCounted(false);
        }
        multicastLock.acquire();
    }

    public ServiceDiscoverer getRRCDiscoverer() {
        return rrcDiscoverer;
    }

    public static float getXOffset() {
        return xOffset;
    }

    public static float getYOffset() {
        return yOffset;
    }

    public void hideSidebar() {
        if (sidebarManager != null) {
            sidebarManager.hideSidebar();
        }
    }

    /**
     * Returns true whenever the supplicant is not COMPLETED. When connected, returns true only for
     * a non-null bssid whose lowercase form starts with the prefix. Needs the wifiManager field,
     * which only getWiFiLock sets.
     */
    final boolean matchesMACAddress(String bssid) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Worked cases: with the supplicant scanning, the result is true whatever bssid is given.
        // When COMPLETED, "00:11:C7:20:AB:01" gives true after lowercasing, while null or any
        // other prefix gives false.
        return !wifiInfo.getSupplicantState().equals(SupplicantState.COMPLETED) || (bssid != null && bssid.toLowerCase().startsWith("00:11:c7"));
    }

    public static boolean isControllerEnabled() {
        return controllerEnabled;
    }

    /**
     * Scans /proc/cpuinfo and returns true at the first line starting with "Features" that
     * contains "neon" anywhere. A missing file or a read error gives false, and a failure while
     * closing the file leaves the result unchanged.
     */
    private static boolean isNeonSupported() {
        boolean isNeon = false;
        BufferedReader reader = null;
        try {
            String line;
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"), 8192);
            while ((line = reader.readLine()) != null) {
                // For example, "Features : half thumb vfp edsp neon vfpv3" matches, while a "neon"
                // found only on another line is ignored.
                if (line.startsWith("Features") && line.contains("neon")) {
                    isNeon = true;
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            isNeon = false;
        } catch (IOException e) {
            isNeon = false;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                // closing failure does not change the result
            }
        }
        return isNeon;
    }

    public static boolean isRRCEnabled() {
        return rrcEnabled;
    }

    public static boolean isScreenLarge() {
        return screenLarge;
    }

    public native boolean isStreamNotActive();

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    /**
     * Returns false whenever streaming is off. When the native side reports the stream inactive,
     * it clears streaming and tears down once, so later calls return false without a second
     * teardown.
     */
    public boolean keepDrawing() {
        boolean keepDrawing = false;
        if (streaming) {
            keepDrawing = !isStreamNotActive() && streaming;
            if (!keepDrawing) {
                Logger.debug(TAG, "[keepDrawing] teardownStream");
                streaming = false;
                teardownStream();
            }
        }
        return keepDrawing;
    }

    @Override
    public void onBackPressed() {
        // Exiting takes two steps. A press before READY_TO_EXIT marks exitRequested and either
        // tears down a running stream or moves to READY_TO_EXIT. update then handles READY_TO_EXIT
        // by calling this method again, which now finishes the activity.
        AppState state = getState().getState();
        if (state != AppState.READY_TO_EXIT) {
            exitRequested = true;
            if (state == AppState.STREAMING) {
                teardownStream();
            } else {
                getState().setState(AppState.READY_TO_EXIT);
            }
            Logger.debug(TAG, "[onBackPressed] not ready to exit");
        } else {
            Logger.debug(TAG, "[onBackPressed] ready to exit");
            finish();
            super.onBackPressed();
        }
    }

    @Override
    public void onCameraStatus(boolean isRunning) {
        Log.d(TAG, "[onCameraStatus] status = " + isRunning);
        // Views may only be changed on the UI thread, and mainHandler is bound to the looper of the
        // thread that constructed the activity.
        mainHandler.post(new SetVisibilityTask(this, isRunning));
    }

    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        if (appState != null) {
            Logger.debug(TAG, "[dismissResources] state");
            // Removing the observers stops StateHolder from calling back into the destroyed
            // activity.
            appState.deleteObservers();
            appState = null;
        }
        unregisterReceiver(receiver);
        streamView = null;
        DialogHelper.dismissAll();
        dismissBitmap();
        Logger.info(TAG, "Clean up finished.");
        // Lets the license checker release its connection to the licensing service before the
        // activity goes away.
        checker.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.debug(TAG, "[onPause]");
        // DISCOVERY and DISC_ERROR keep their state across the pause; every other state is
        // replaced with PAUSED before the teardown.
        if (getState().getState() != AppState.DISCOVERY && getState().getState() != AppState.DISC_ERROR) {
            getState().setState(AppState.PAUSED, false);
        }
        dismissResources();
        paused = false;
        cameraController.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        Logger.debug(TAG, "[onResume]");
        // Locks and the license check are taken on every resume, matching the release done in
        // onPause.
        getLocks();
        doCheck();
        super.onResume();
    }

    @Override
    protected void onStop() {
        Logger.debug(TAG, "[onStop]");
        super.onStop();
    }

    public native int startPlaying(String address, Bitmap bitmap, boolean useSocket);

    /**
     * Offsets and scales are static, so a value set here applies to every reader of getXOffset,
     * getYOffset and the scale getters.
     */
    public static void setCanvasOffset(float x, float y) {
        xOffset = x;
        yOffset = y;
    }

    public static void setCanvasScale(float scale) {
        canvasScale = scale;
    }

    public static void setInitialCanvasScale(float scale) {
        initialCanvasScale = scale;
    }

    public static void setIsControllerEnabled(boolean enabled) {
        controllerEnabled = enabled;
    }

    public static void setRRCEnabled(boolean enabled) {
        rrcEnabled = enabled;
    }

    final void showWifiErrorDialog(DialogInterface.OnClickListener retryListener) {
        // Needs the wifiManager field, which only getWiFiLock sets.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String text = null;
        // The message names the SSID only when the device is fully associated and Wi-Fi is
        // enabled; otherwise showFailedDialog receives null text.
        if (wifiInfo.getSupplicantState().equals(SupplicantState.COMPLETED) && wifiManager.isWifiEnabled()) {
            text = getText(R.string.wrong_wifi_message, wifiInfo.getSSID());
        }
        DialogHelper.showFailedDialog(this, text, retryListener);
    }

    /**
     * Same teardown as setConnectingErrorState, but without counting toward rediscovery.
     */
    public void MFDConnectionErrorState() {
        Logger.debug(TAG, "[MFDConnectionErrorState] NDK");
        teardownStream();
        streaming = false;
        stopThreadSuspender();
        getState().setState(AppState.STREAMING_ENDED);
    }

    /**
     * Requires the player layout to be loaded and streamView to be assigned, because the sidebar
     * receives streamView and each lookup must find its view.
     */
    public void bindActivityWithViews() {
        RotaryPartImage rotaryPart = findViewById(R.id.rotary);
        rotaryPart.setActivity(this);

        ButtonSideBar sideBar = findViewById(R.id.swipe_area);
        sideBar.setViews(this, this.streamView);

        RayImageButton imageButton = findViewById(R.id.home_button);
        imageButton.setActivity(this);

        imageButton = findViewById(R.id.menu_button);
        imageButton.setActivity(this);

        imageButton = findViewById(R.id.back_button);
        imageButton.setActivity(this);

        imageButton = findViewById(R.id.range_out_button);
        imageButton.setActivity(this);

        imageButton = findViewById(R.id.range_in_button);
        imageButton.setActivity(this);

        imageButton = findViewById(R.id.switch_button);
        imageButton.setActivity(this);

        imageButton = findViewById(R.id.wpt_button);
        imageButton.setActivity(this);
        Joystick joystick = findViewById(R.id.joystick);
        joystick.setViews(findViewById(R.id.joystick_background), this);
    }

    private void startConnecting() {
        Logger.debug(TAG, "[startConnecting]");
        // With no usable address there is nothing to connect to, so the else branch falls back to
        // DISCOVERY.
        if (streamAddress != null && streamAddress.length() > 0) {
            DialogHelper.showProgressDialog(this, "Connecting to: " + streamName);
            // A native thread that is still alive means the stream is already running, so the
            // state moves straight to STREAMING instead of starting a second thread.
            if (streamerThread != null && streamerThread.isAlive()) {
                Logger.debug(TAG, "[startConnecting] streamerThread is still alive");
                getState().setState(AppState.STREAMING);
            } else {
                Logger.debug(TAG, "[startConnecting] new streamerThread");
                streamerThread = new Thread(new StreamingTask(this), "Cpp Thread");
                streamerThread.setPriority(Thread.MAX_PRIORITY);
                streamerThread.start();
                // Arms the 20-second connect timeout right after the thread starts;
                // setStreamingState or an error callback cancels it.
                startThreadSuspender();
            }
        } else {
            Logger.warn(TAG, "StreamAdress is incorrect - try to fetch it once again.");
            getState().setState(AppState.DISCOVERY);
        }
    }

    private void startStreaming() {
        Logger.debug(TAG, "[startStreaming]");
        streaming = true;
        Log.i(TAG, "screen is large");
        // Replaces the welcome layout, so every view lookup below refers to the player layout.
        setContentView(R.layout.player);
        alignCameraView = findViewById(R.id.alignCameraView);
        alignCameraView.setVisibility(cameraController.isCameraOn() ? View.VISIBLE : View.GONE);
        alignCameraToggle = findViewById(R.id.alignCamera);
        alignCameraToggle.setOnCheckedChangeListener(cameraController);
        sidebarManager = new SidebarManager(this, findViewById(R.id.sidebar));

        try {
            streamView = findViewById(R.id.surfaceView1);
            // Wakes createBitmap, which may be blocked on the native thread waiting for
            // streamView. This must happen before getBitmap, or the two synchronized methods would
            // wait on each other.
            synchronized (bitmapLock) {
                bitmapLock.notifyAll();
            }
            streamView.setBitmap(getBitmap());
            streamView.setActivity(this);
            bindActivityWithViews();
            if (rrcEnabled) {
                sidebarManager.showSidebar();
            } else {
                sidebarManager.hideSidebar();
            }
        } catch (IllegalArgumentException error) {
            // An IllegalArgumentException while setting up the views ends the app through
            // READY_TO_EXIT instead of leaving a half-built screen.
            Log.e(TAG, "Error in application. Terminate because of : " + error.getMessage());
            getState().setState(AppState.READY_TO_EXIT);
        }
    }

    private void startThreadSuspender() {
        Logger.debug(TAG, "[startThreadSuspender]");
        threadSuspender = new Timer();
        // Delay is 20000 ms, that is 20 s, and the task runs only once.
        threadSuspender.schedule(new StopConnectingTask(this), 20000L);
    }

    private void startWiFiConnection() {
        Logger.debug(TAG, "[startWiFiConnection]");
        getWiFiLock();
        // The first call creates the connection with this activity passed for both arguments;
        // later calls ask the existing connection to connect again.
        if (wifiConnection == null) {
            wifiConnection = new WifiDeviceConnection(this, this);
        } else {
            wifiConnection.connect(this);
        }
    }

    final void stopStreaming() {
        Logger.debug(TAG, "[stopStreaming]");
        teardownStream();
        alignCameraView = null;
        streaming = false;
    }

    final void stopThreadSuspender() {
        // Cancels and purges the timer and then nulls it, so a second call does nothing.
        if (threadSuspender != null) {
            threadSuspender.cancel();
            threadSuspender.purge();
            threadSuspender = null;
        }
    }

    private void stopWiFiConnection() {
        Logger.debug(TAG, "[stopWiFiConnection]");
        if (wifiConnection != null) {
            wifiConnection.terminate();
            wifiConnection = null;
        }
        // Runs even when no connection existed, so native memory is freed each time discovery
        // ends.
        freeMemory(1);
    }

    /**
     * Runs on the main thread through the posted update tasks. For StateHolder it dispatches on
     * the new state and records it in previousState. For WifiDeviceConnection it turns the
     * discovery result into CONNECTING or DISC_ERROR.
     */
    final void update(Observable observable) {
        if (observable instanceof StateHolder) {
            AppState newState = ((StateHolder) observable).getState();
            Logger.debug(TAG, "[update] newState = " + newState);
            if (previousState == newState) {
                Logger.debug(TAG, "[update] currentState == '" + previousState + "' == newState.");
            }
            // Once READY_TO_EXIT has been handled, every later state is only logged, so teardown
            // is not interrupted by new work.
            if (previousState != AppState.READY_TO_EXIT) {
                Logger.debug(TAG, "[update] State changing from '" + previousState + "' to '" + newState + "'.");
                if (newState == AppState.DISCOVERY) {
                    DialogHelper.hideLicensingDialog();
                    DialogHelper.hideAlertDialogsOnUi();
                    DialogHelper.showProgressDialog(this, getResources().getText(R.string.searching));
                    startWiFiConnection();
                } else if (newState == AppState.CONNECTING) {
                    stopWiFiConnection();
                    DialogHelper.hideProgressDialog();
                    startConnecting();
                } else if (newState == AppState.STREAMING) {
                    DialogHelper.hideProgressDialog();
                    DialogHelper.hideAlertDialogsOnUi();
                    DialogHelper.hideLicensingDialog();
                    startStreaming();
                } else if (newState == AppState.STREAMING_ENDED) {
                    // Repeated STREAMING_ENDED notifications show the dialog and stop discovery
                    // only once.
                    if (previousState != AppState.STREAMING_ENDED) {
                        Logger.debug(TAG, "[update] show streaming ended error message");
                        DialogHelper.hideProgressDialog();
                        if (rrcDiscoverer != null) {
                            rrcDiscoverer.stopDiscovery();
                            rrcDiscoverer = null;
                        }
                        rrcEnabled = false;
                        cameraController.shutdownDiscovery();
                        getLayoutHandler().sendEmptyMessage(1);
                        DialogHelper.showInfoDialog(this, R.string.display_title, getText(R.string.cannot_stream, streamName), dismissListener);
                    }
                } else if (newState == AppState.DISC_ERROR || newState == AppState.CONNECTION_ERROR) {
                    stopWiFiConnection();
                    if (tcpMessageSender != null) {
                        tcpMessageSender.closeSocket();
                        tcpMessageSender = null;
                    }
                    if (rrcDiscoverer != null) {
                        rrcDiscoverer.stopDiscovery();
                        rrcDiscoverer = null;
                    }
                    cameraController.shutdownDiscovery();
                    stopStreaming();
                    DialogHelper.hideProgressDialog();
                    showWifiErrorDialog(dismissListener);
                } else if (newState == AppState.READY_TO_EXIT) {
                    // Re-enters onBackPressed, which now sees READY_TO_EXIT and finishes the
                    // activity.
                    onBackPressed();
                } else {
                    Logger.warn(TAG, "[update] Unknown state! : " + newState);
                }
                Logger.debug(TAG, "[update] State changed to '" + newState + "'.");
                previousState = newState;
            } else {
                Logger.warn(TAG, "[update] application is currently terminating itself (current state: " + previousState + ")");
            }
        } else if (observable instanceof WifiDeviceConnection) {
            WifiDeviceConnection wifiConnection = (WifiDeviceConnection) observable;
            ConnectResult connectionResult = wifiConnection.getStatus();
            Logger.debug(TAG, "[update] connectionResult = " + connectionResult);
            if (connectionResult == ConnectResult.SUCCESS) {
                // On SUCCESS the status message is used as the stream address and the service
                // label as the display name; startConnecting then uses both.
                streamAddress = wifiConnection.getStatusMessage();
                streamName = wifiConnection.getServiceLabel();
                getState().setState(AppState.CONNECTING);
            } else {
                Logger.debug(TAG, "[update] device not found");
                getState().setState(AppState.DISC_ERROR);
            }
        }
    }

    public void setConnectingErrorState() {
        Logger.debug(TAG, "[setConnectingErrorState] NDK");
        teardownStream();
        streaming = false;
        stopThreadSuspender();
        getState().setState(AppState.STREAMING_ENDED);
        // Pre-increment with REDISCOVERY_POINT 2: the first error makes the count 1 and keeps the
        // address. The second makes it 2 and clears the address, so the next startConnecting finds
        // none and returns to DISCOVERY.
        if (++connectingErrors >= REDISCOVERY_POINT) {
            // Rediscovery
            Logger.debug(TAG, "  REDISCOVERY_POINT reached");
            streamAddress = null;
        }
    }

    public void setIsRemoteActivityStarting(boolean remoteActivityStarting) {
        this.remoteActivityStarting = remoteActivityStarting;
    }

    public void setIsTouchEnabled(boolean isTouchEnabled) {
        this.touchEnabled = isTouchEnabled;
        // Touch control and the camera controller are switched together.
        cameraController.setEnabled(isTouchEnabled);
    }

    public void setReadyToExitState() {
        Logger.debug(TAG, "[setReadyToExitState] NDK");
        getState().setState(AppState.READY_TO_EXIT);
    }

    public void setStreamingState() {
        Logger.debug(TAG, "[setStreamingState] NDK");
        // The stream is up, so the 20 s connect timer must not cut it.
        stopThreadSuspender();
        getState().setStateIfNot(AppState.STREAMING, AppState.PAUSED);
        // Resetting here makes connectingErrors count only failures with no successful stream in
        // between.
        connectingErrors = 0;
    }

    public void showRRCDiscoveredToast() {
        if (firstRun) {
            DialogHelper.showRrcDialog(this);
            firstRun = false;
            // commit writes synchronously, so the flag is stored before this call returns.
            getSharedPreferences("RRC PREFERENCES", MODE_PRIVATE).edit().putBoolean("firstrun", false).commit();
        }
    }

    public void showSidebar() {
        if (sidebarManager != null) {
            sidebarManager.showSidebar();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof StateHolder) {
            mainHandler.post(stateUpdateTask);
        } else if (observable instanceof WifiDeviceConnection) {
            mainHandler.post(wifiUpdateTask);
        }
    }
}

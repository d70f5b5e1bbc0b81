package com.selvirex.RayControl;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as its host does, and the display stand-in beside it, for the job tests. */
final class Harness {
    final List<Process> displays = new ArrayList<>();
    /** What the display stand-ins printed, a line each. */
    final List<String> output = Collections.synchronizedList(new ArrayList<>());
    /** The app's states in the order they were set, from the licence check's answer on. */
    final List<AppState> states = Collections.synchronizedList(new ArrayList<>());
    ActivityController<MainActivity> controller;

    /** Starts stubs/display.py and waits until it serves; its output goes to the console. */
    Process display(String... options) throws Exception {
        List<String> command = new ArrayList<>(List.of("/usr/bin/python3", "stubs/display.py"));
        command.addAll(List.of(options));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        displays.add(process);
        CountDownLatch serving = new CountDownLatch(1);
        Thread pump = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    System.out.println(line);
                    output.add(line);
                    if (line.contains("serving")) {
                        serving.countDown();
                    }
                }
            } catch (Exception ignored) {
                // the stand-in was stopped
            }
        });
        pump.setDaemon(true);
        pump.start();
        assertTrue("display stand-in did not start", serving.await(20, TimeUnit.SECONDS));
        return process;
    }

    /** Whether a display stand-in has printed a line that matches the pattern. */
    boolean hasPrinted(String pattern) {
        synchronized (output) {
            return output.stream().anyMatch(line -> line.matches(pattern));
        }
    }

    /** Waits, running the main looper, until a display stand-in has printed a line with the text. */
    boolean printed(String text, double seconds) throws InterruptedException {
        return waitFor(() -> hasPrinted(".*" + Pattern.quote(text) + ".*"), seconds);
    }

    /** Gives the last display stand-in a command on its standard input. */
    void tell(String command) throws Exception {
        OutputStream in = displays.get(displays.size() - 1).getOutputStream();
        in.write((command + "\n").getBytes());
        in.flush();
    }

    /** Sends a touch event to the view, at view coordinates. */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Launches MainActivity on a tablet on the given network, then lets the licence check allow it. */
    MainActivity launchAllowed(String ssid, String bssid) throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        controller = RunApp.onWifi(ssid, bssid).setup();
        MainActivity activity = controller.get();
        activity.getState().addObserver((holder, data) -> states.add(((StateHolder) holder).getState()));
        new ControlEventRelay(activity).a(256);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    MainActivity launchAllowed() throws Exception {
        return launchAllowed(RunApp.DISPLAY_SSID, RunApp.DISPLAY_BSSID);
    }

    /** Runs the main looper until the condition holds; false when it did not within the time. */
    static boolean waitFor(BooleanSupplier condition, double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** The visible texts of the showing dialogs, buttons in []. */
    static String dialogs() {
        StringBuilder out = new StringBuilder();
        for (Dialog dialog : RunApp.showing()) {
            out.append(RunApp.texts(dialog.getWindow().getDecorView())).append('\n');
        }
        return out.toString();
    }

    /** Pauses the app and lets its stream end, as a device does before it stops an activity. */
    void close() throws InterruptedException {
        if (controller != null) {
            controller.pause();
            waitFor(controller.get()::isStreamNotActive, 10);
            waitFor(() -> false, 0.5);
            controller.stop().destroy();
            ShadowLooper.idleMainLooper();
        }
        for (Process process : displays) {
            process.destroy();
        }
    }
}

/*
 * The host's part for the start command (a stand-in for an Android tablet, run by Robolectric): a
 * device on the display's Wi-Fi network whose address is 127.0.0.1, with accelerometer and
 * magnetic sensors. It starts MainActivity as the launcher does, runs the main looper for
 * -Drun.seconds, prints each screen and dialog as it appears and the app's log lines, and at the
 * end writes a PNG of what shows to -Drun.png. It does nothing the app does itself.
 */
package com.selvirex.RayControl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class RunApp {
    /** The display's network: its BSSID has the prefix the app looks for. */
    public static final String DISPLAY_SSID = "\"MFD-WIFI\"";
    public static final String DISPLAY_BSSID = "00:11:c7:12:34:56";

    /** Puts the device on the given network with the address 127.0.0.1, and gives it its sensors. */
    public static void joinWifi(Context context, String ssid, String bssid) throws Exception {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        }
    }

    /** MainActivity, not yet created, on a device that is on the given network. */
    public static ActivityController<MainActivity> onWifi(String ssid, String bssid) throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        joinWifi(controller.get().getApplicationContext(), ssid, bssid);
        joinWifi(controller.get(), ssid, bssid);
        return controller;
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        long seconds = Long.getLong("run.seconds", 10);
        String png = System.getProperty("run.png", "target/screen.png");

        ActivityController<MainActivity> controller = onWifi(DISPLAY_SSID, DISPLAY_BSSID).setup();
        MainActivity activity = controller.get();

        String shown = "";
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            String now = "screen: " + texts(activity.getWindow().getDecorView());
            for (Dialog dialog : showing()) {
                now += "\ndialog: " + texts(dialog.getWindow().getDecorView());
            }
            if (!now.equals(shown)) {
                System.out.println("[host] " + now.replace("\n", "\n[host] "));
                shown = now;
            }
            Thread.sleep(50);
        }
        writePng(activity, png);
        System.out.println("[host] picture written to " + png);
        controller.pause().stop().destroy();
    }

    static List<Dialog> showing() {
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialogs.add(dialog);
            }
        }
        return dialogs;
    }

    /** The view's class, the ids under it and the text of each visible TextView (buttons in []). */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() > 0 && view.getId() >>> 24 == 0x7f) {
            out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            out.append(view instanceof android.widget.Button ? " [" + text + "]" : " \"" + text + "\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window and each showing dialog, centred over it, into a PNG. */
    public static void writePng(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 1024;
        int height = root.getHeight() > 0 ? root.getHeight() : 600;
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        draw(root, canvas, width, height, 0, 0);
        for (Dialog dialog : showing()) {
            View decor = dialog.getWindow().getDecorView();
            decor.measure(View.MeasureSpec.makeMeasureSpec(width * 2 / 3, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            draw(decor, canvas, decor.getMeasuredWidth(), decor.getMeasuredHeight(),
                    (width - decor.getMeasuredWidth()) / 2, (height - decor.getMeasuredHeight()) / 2);
        }
        try (FileOutputStream file = new FileOutputStream(path)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
    }

    private static void draw(View view, Canvas canvas, int width, int height, int x, int y) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        canvas.save();
        canvas.translate(x, y);
        view.draw(canvas);
        canvas.restore();
    }
}

/*
 * Covers the licence outcomes and the activity's lifecycle. Licence answers are injected by
 * calling the relay's methods on an activity that is created but not resumed. The tests then
 * follow the resulting dialogs and count licence-check log lines to see whether a new check ran.
 * Back is checked with and without a stream. Pause and resume run against a full display process:
 * pause must drop the wake lock, the multicast lock, the sender, the discoverer and the Wi-Fi
 * connection, and resume must check again and take the wake lock back.
 */
package com.selvirex.RayControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

/** Jobs 2 and 15: the licence answers, and back, exit, pause and resume. */
@RunWith(RobolectricTestRunner.class)
public class LicenceAndLifecycleTest {
    private final Harness harness = new Harness();

    @After
    public void close() throws Exception {
        harness.close();
    }

    /**
     * Counts log lines under the licence-check tag that contain 561; the tests read it before and
     * after a step to tell whether one more check ran.
     */
    private static long refusals() {
        return ShadowLog.getLogsForTag("LICENSE CHECK").stream().filter(l -> l.msg.contains("561")).count();
    }

    /** Created and started, before the first licence check. */
    private MainActivity created() {
        // Stops before resume, so no licence check has run; the controller goes into the harness
        // so that close() pauses and destroys it even though launchAllowed is not used.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        harness.controller = controller;
        return controller.get();
    }

    @Test
    public void retryAfterAConnectionErrorChecksAgain() throws Exception {
        MainActivity activity = created();
        // Injects an answer that brings up the connection-error dialog; its retry runs a real
        // check, which here ends in the wrong-licence dialog and one counted log line.
        new ControlEventRelay(activity).b(291);
        assertTrue(Harness.waitFor(() -> Harness.dialogs().contains(activity.getString(R.string.LVL_connection_error)), 2));
        DialogHelper.infoDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Harness.waitFor(() -> Harness.dialogs().contains(activity.getString(R.string.LVL_wrong_license)), 2));
        assertEquals(1, refusals());
    }

    @Test
    public void anApplicationErrorOffersRetry() throws Exception {
        MainActivity activity = created();
        // This answer shows a dialog with the text Unknown error, whose positive button retries
        // the check.
        new ControlEventRelay(activity).c(3);
        assertTrue(Harness.waitFor(() -> Harness.dialogs().contains("Unknown error"), 2));
        DialogHelper.infoDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Harness.waitFor(() -> refusals() == 1, 2));
    }

    @Test
    public void buyAppOpensTheStorePageAndExitFinishes() throws Exception {
        MainActivity activity = created();
        // Resume runs the licence check, whose wrong-licence dialog carries the Buy app button;
        // dialogs() puts button texts in brackets.
        harness.controller.resume();
        assertTrue(Harness.waitFor(() -> Harness.dialogs().contains("[Buy app]"), 2));
        AlertDialog licensing = ShadowAlertDialog.getLatestAlertDialog();
        licensing.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs the looper for 0.2 s so that the started intent is recorded; the wait's result is
        // not needed.
        Harness.waitFor(() -> false, 0.2);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // BuyAppClickListener appends the package name to the store details URI.
        assertEquals("market://details?id=com.selvirex.RayControl", store.getDataString());

        // The neutral click dismissed the dialog, so it is shown again before Exit is pressed.
        licensing.show();
        licensing.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Harness.waitFor(activity::isFinishing, 2));
    }

    @Test
    public void backOutsideAStreamFinishesInTwoSteps() throws Exception {
        MainActivity activity = created();
        // The first back only moves to READY_TO_EXIT; finishing comes later from the looper,
        // within 2 s.
        activity.onBackPressed();
        assertEquals(AppState.READY_TO_EXIT, activity.getState().getState());
        assertFalse(activity.isFinishing());
        assertTrue(Harness.waitFor(activity::isFinishing, 2));
    }

    @Test
    public void backDuringAStreamTearsItDownThenFinishes() throws Exception {
        // Video only: the RRC and camera channels are turned off in the display process.
        harness.display("--port", "8569", "--no-rrc", "--no-pt");
        MainActivity activity = harness.launchAllowed();
        assertTrue(Harness.waitFor(() -> activity.getState().getState() == AppState.STREAMING
                && !activity.isStreamNotActive(), 30));
        activity.onBackPressed();
        // Finishing waits for the stream to be torn down, so once it has finished no stream may be
        // active.
        assertFalse(activity.isFinishing());
        assertTrue(Harness.waitFor(activity::isFinishing, 10));
        assertTrue(activity.isStreamNotActive());
    }

    @Test
    public void pauseReleasesLocksSocketsAndDiscoveryAndResumeChecksAgain() throws Exception {
        harness.display("--port", "8570", "--rrc-port", "8571", "--pt-port", "8572");
        MainActivity activity = harness.launchAllowed();
        assertTrue(Harness.waitFor(() -> activity.getState().getState() == AppState.STREAMING
                && harness.hasPrinted(".*rrc link from.*")
                && harness.hasPrinted(".*camera ping.*"), 30));
        long checks = refusals();
        harness.controller.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The multicast lock is private, so it is read by reflection.
        Field multicast = MainActivity.class.getDeclaredField("multicastLock");
        multicast.setAccessible(true);
        assertFalse(((WifiManager.MulticastLock) multicast.get(activity)).isHeld());
        assertNull(activity.tcpMessageSender);
        assertNull(activity.rrcDiscoverer);
        assertNull(activity.wifiConnection);
        // The display process reports the RRC link closing from its side.
        assertTrue(harness.printed("rrc link closed", 5));
        assertTrue(Harness.waitFor(activity::isStreamNotActive, 10));

        harness.controller.resume();
        // Exactly one new check after resume, counted from the value saved before pause.
        assertTrue(Harness.waitFor(() -> refusals() == checks + 1, 2));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}

/*
 * Checks the search for the display. With the display process serving on the tablet's network, the
 * app goes from discovery to connecting and builds the stream address from the process's port.
 * With none running, the search times out into the failure dialog, whose retry starts discovery
 * again. On a different Wi-Fi network the app stays at its start state and shows that network's
 * name.
 */
package com.selvirex.RayControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 3 and 4: the Wi-Fi check behind the licence, and finding the display. */
@RunWith(RobolectricTestRunner.class)
public class FindAndShowTest {
    private final Harness harness = new Harness();

    @After
    public void close() throws Exception {
        harness.close();
    }

    @Test
    public void onTheDisplaysNetworkDiscoveryStartsAndFindsTheDisplay() throws Exception {
        harness.display("--port", "8561");
        MainActivity activity = harness.launchAllowed();
        assertTrue(Harness.waitFor(() -> harness.states.contains(AppState.CONNECTING), 20));
        // The first two recorded states, in order; the list is filled by the observer that
        // launchAllowed adds.
        assertEquals(List.of(AppState.DISCOVERY, AppState.CONNECTING), harness.states.subList(0, 2));
        // Port 8561 comes from the display option above.
        assertEquals("rtsp://127.0.0.1:8561/stream", activity.streamAddress);
        // The progress dialog keeps its last message when the stream that follows hides it.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog
                && "Connecting to: E120 0470123".equals(String.valueOf(shadowOf((ProgressDialog) dialog).getMessage()))));
    }

    @Test
    public void withoutTheDisplayTheSearchTimesOutToTheWifiErrorAndRetrySearchesAgain() throws Exception {
        // No display process is started, so discovery can only time out.
        MainActivity activity = harness.launchAllowed();
        assertTrue(Harness.waitFor(() -> Harness.dialogs().contains(activity.getString(R.string.searching)), 5));
        assertEquals(AppState.DISCOVERY, activity.getState().getState());
        // Allows up to 35 s for the search to time out.
        assertTrue(Harness.waitFor(() -> activity.getState().getState() == AppState.DISC_ERROR, 35));
        assertTrue(Harness.waitFor(() -> Harness.dialogs().contains(activity.getString(R.string.s_failed_title)), 2));
        DialogHelper.failedDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Harness.waitFor(() -> activity.getState().getState() == AppState.DISCOVERY, 2));
    }

    @Test
    public void onAnotherNetworkTheWifiErrorNamesIt() throws Exception {
        // The SSID is passed in quotes, as Android reports it; the dialog is expected to contain
        // the bare name.
        MainActivity activity = harness.launchAllowed("\"Marina Guest\"", "a4:2b:b0:01:02:03");
        assertTrue(Harness.waitFor(() -> Harness.dialogs().contains("Marina Guest"), 5));
        assertEquals(AppState.APP_START, activity.getState().getState());
    }
}

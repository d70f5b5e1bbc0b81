/*
 * Checks the first screen with no display process and no harness. After create and start, the
 * content holds the welcome text. After resume, the licensing dialog shows the wrong-licence
 * message with Exit and Buy app buttons.
 */
package com.selvirex.RayControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsWelcomeThenTheLicensingDialog() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        MainActivity activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The welcome text is the first child of the content view's first child.
        TextView welcome = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(activity.getString(R.string.welcome), welcome.getText().toString());

        controller.resume();
        // Runs the queued work so the licence check can show its dialog.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.LVL_wrong_license), ((ShadowAlertDialog) org.robolectric.Shadows.shadowOf(dialog)).getMessage().toString());
        // Exit is the negative button; Buy app is the neutral one, which opens the store page.
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Buy app", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    }
}

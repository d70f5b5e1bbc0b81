/*
 * Handler that maps message codes to activity UI calls: 0 shows the sidebar, 1 hides it and 2
 * shows the RRC-discovered toast. Any other code is ignored. Messages run on the thread whose
 * looper was current when the handler was built.
 */
package com.selvirex.RayControl;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Handles message for UI thread
 */
public final class UiHandler extends Handler {

    private MainActivity activity;


    public UiHandler (MainActivity activity) {
        this.activity = activity;
    }


    @Override
    public final void handleMessage (Message msg) {

        switch (msg.what) {

            case 0:
                Log.i("handler", "showing sidebar");
                activity.showSidebar();
                break;

            case 1:
                Log.i("handler", "hiding sidebar");
                activity.hideSidebar();
                break;

            case 2:
                activity.showRRCDiscoveredToast();
                break;
        }
    }
}

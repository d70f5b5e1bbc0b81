/*
 * UI-thread task that shows or removes the align-camera view and, when hiding it, unchecks its
 * toggle.
 */
package com.selvirex.RayControl;

import android.view.View;

final class SetVisibilityTask implements Runnable {


    final MainActivity activity;
    final boolean visible;


    SetVisibilityTask (MainActivity activity, boolean visible) {
        this.activity = activity;
        this.visible = visible;
    }

    @Override
    public final void run() {

        if (activity.alignCameraView != null) {

            activity.alignCameraView.setVisibility(visible ? View.VISIBLE : View.GONE);

            if (activity.alignCameraToggle != null && !visible) {
                // The listener is detached while unchecking so that setChecked(false) does not
                // call cameraController, then it is reattached.
                activity.alignCameraToggle.setOnCheckedChangeListener(null);
                activity.alignCameraToggle.setChecked(false);
                activity.alignCameraToggle.setOnCheckedChangeListener(activity.cameraController);
            }
        }
    }
}

/*
 * Worker-thread body for one playback session. startPlaying is called and, once it returns, the
 * bitmap and memory are released and the next state is chosen. An exit request moves the app to
 * READY_TO_EXIT, PAUSED and STREAMING_ENDED are left as they are, and any other state becomes
 * STREAMING_ENDED.
 */
package com.selvirex.RayControl;

final class StreamingTask implements Runnable {

    final MainActivity activity;


    StreamingTask (MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {

        Logger.debug("streamer-android", "[CppThread] run, streamAddress = "+ activity.streamAddress);

        Logger.info("streamer-android", "Streaming started.");

        // The third argument is false on devices that Benchmarking reports as slow.
        activity.startPlaying(
                activity.streamAddress,
                activity.getBitmap(),
                !Benchmarking.isSlowDevice());

        Logger.info("streamer-android", "Streaming has ended.");

        activity.dismissBitmap();
        activity.freeMemory(0);

        if (activity.exitRequested) {

            Logger.debug("streamer-android", "[CppThread] backPressed");

            // Skips setting READY_TO_EXIT when it is already the current state.
            if (activity.getState().getState() != AppState.READY_TO_EXIT) {
                activity.getState().setState(AppState.READY_TO_EXIT);
            }
        }

        else if (activity.getState().getState() == AppState.PAUSED
                || activity.getState().getState() == AppState.STREAMING_ENDED) {

            Logger.debug("streamer-android", "[CppThread] FINISHED else : "+ activity.getState().getState());
        }

        else {

            Logger.debug("streamer-android", "[CppThread] resources not dismissed");
            activity.getState().setState(AppState.STREAMING_ENDED);
        }
    }
}

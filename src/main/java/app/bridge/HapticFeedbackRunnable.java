/*
 * Performs one haptic tap on the activity's window, choosing its kind from the requested duration.
 */
package app.bridge;

import android.view.HapticFeedbackConstants;

import com.cyvatro.kaixindanao.MainActivity;

/**
 * Durations of 20 ms or more use LONG_PRESS, shorter ones such as 15 use CONTEXT_CLICK; any error
 * is ignored.
 */
public final class HapticFeedbackRunnable implements Runnable { public final long durationMs; public final MainActivity.JsBridge bridge; public HapticFeedbackRunnable(final long durationMs,final MainActivity.JsBridge bridge){this.durationMs=durationMs; this.bridge=bridge;} @Override public void run(){final int feedbackType=(durationMs>=20?HapticFeedbackConstants.LONG_PRESS:HapticFeedbackConstants.CONTEXT_CLICK); try {bridge.activity.getWindow().getDecorView().performHapticFeedback(feedbackType);} catch(Throwable ignored){}} }

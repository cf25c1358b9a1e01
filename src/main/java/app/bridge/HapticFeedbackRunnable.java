package app.bridge;

import android.view.HapticFeedbackConstants;

import com.cyvatro.kaixindanao.MainActivity;

/**
 * A durationMs of 20 or more gives LONG_PRESS, and shorter values such as 10 give CONTEXT_CLICK;
 * failures are ignored.
 */
public final class HapticFeedbackRunnable implements Runnable { public final long durationMs; public final MainActivity.JsBridge holder; public HapticFeedbackRunnable(final long durationMs,final MainActivity.JsBridge holder){this.durationMs=durationMs; this.holder=holder;} @Override public void run(){final int feedbackType=(durationMs>=20?HapticFeedbackConstants.LONG_PRESS:HapticFeedbackConstants.CONTEXT_CLICK); try {holder.activity.getWindow().getDecorView().performHapticFeedback(feedbackType);} catch(Throwable ignored){}} }

/*
 * Static helpers: one sets window layout params so content may extend into the display cutout
 * along short edges, another only constructs a tracing builder.
 */
package app.display;

import android.view.WindowManager;
import android.webkit.TracingConfig;

public abstract class DisplayCutoutUtils {
    // Creates a builder and discards it.
    public static void prepareTracingConfig() {
        new TracingConfig.Builder();
    }

    /**
     * Changes the caller's params object in place and returns nothing.
     */
    public static void enableCutoutLayout(WindowManager.LayoutParams lp) {
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}

package app.shelf;

import android.os.VibrationEffect;
import android.view.Window;
import android.view.WindowInsetsController;

public abstract class WindowUtils {

    public static void disableDecorFitsSystemWindows(Window window) {
        // Available from API 30 only.
        window.setDecorFitsSystemWindows(false);
    }

    public static void setLightSystemBars(WindowInsetsController controller, int mask) {
        // Of the light status bar and light navigation bar flags, those in mask are set and the
        // other is cleared.
        controller.setSystemBarsAppearance(mask, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    public static void addPrimitive(VibrationEffect.Composition composition, int id, float scale, int delay) {
        composition.addPrimitive(id, scale, delay);
    }
}

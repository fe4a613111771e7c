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
        // 24 is APPEARANCE_LIGHT_STATUS_BARS | APPEARANCE_LIGHT_NAVIGATION_BARS. Bits of mask
        // inside it are set and the other of the two is cleared.
        controller.setSystemBarsAppearance(mask, 24);
    }

    public static void addPrimitive(VibrationEffect.Composition composition, int id, float scale, int delay) {
        composition.addPrimitive(id, scale, delay);
    }
}

/*
 * Launches MainActivity under Robolectric with three fake apps and checks that their labels show
 * and that instanceRef holds the launched activity. It then renders the main screen to
 * target/main-screen.png with native graphics and prints the file's path.
 */
package io.github.xtratter.appshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;

/** README's start command: the launcher activity with a few installed apps, and a picture of its main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void launcherListsTheInstalledApps() throws Exception {
        Phone.install("org.example.notes", "Notes", false);
        Phone.install("org.example.maps", "Maps", false);
        Phone.install("org.example.camera", "Camera", false);
        MainActivity a = Phone.launch().get();
        assertTrue(Phone.labels(a).containsAll(Arrays.asList("Notes", "Maps", "Camera")));
        // instanceRef must point at the activity once it has launched.
        assertEquals(a, MainActivity.instanceRef.get());
        // Native graphics mode lets the screenshot draw real pixels.
        File png = Phone.screenshot(a, new File("target/main-screen.png"));
        System.out.println("Main screen: " + png.getAbsolutePath());
    }
}

/*
 * Robolectric tests of MainActivity's settings and look: the theme, show-system and haptics
 * choices stored in Account prefs, and the static state they set on Palette, Haptics and Tooltips.
 * Each test launches the activity through Phone, opens the overflow menu by clicking "⋮" in the
 * top bar, and clicks dialog entries by their text. It then checks the stored preference strings
 * and the static fields, and often checks them again after a relaunch to show they are read back
 * at start. The @Before setup installs one ordinary app and one system app, so the show-system
 * filter has something to hide.
 */
package io.github.xtratter.appshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import app.shelf.Account;
import app.shelf.ThemePreference;
import app.sync.HapticIntensity;
import app.sync.CardDrawable;
import app.sync.EdgeBandLayout;
import app.sync.HapticMode;
import app.sync.Haptics;
import app.sync.Palette;
import app.sync.ThemeMode;
import app.sync.Tooltips;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Settings store and the look: theme, show-system, haptics, overflow menu, About and dialog styling. */
@RunWith(RobolectricTestRunner.class)
public class LookTest {
    @Before
    public void apps() {
        Phone.install("org.example.notes", "Notes", false);
        // System UI is installed with the flag set to true, and the show-system test expects it
        // hidden by default.
        Phone.install("android.systemui", "System UI", true);
    }

    @Test
    public void themeChosenInThePickerIsStoredAndAppliedAfterRecreate() throws Exception {
        ActivityController<MainActivity> c = Phone.launch();
        MainActivity a = c.get();
        openOverflow(a);
        Phone.click(Phone.dialogView(), a.getString(R.string.theme));
        // The picker's scroll view is shown inside an EdgeBandLayout.
        assertTrue(Phone.find(Phone.dialogView(), ScrollView.class).stream().anyMatch(v -> v.isShown() && v.getParent() instanceof EdgeBandLayout));
        Phone.click(Phone.dialogView(), a.getString(R.string.th_amoled));

        // Choosing a theme recreates the activity, so the current instance is taken from
        // instanceRef and must differ from the old one.
        MainActivity b = MainActivity.instanceRef.get();
        assertNotSame(a, b);
        assertEquals(ThemePreference.AMOLED, b.getAccount().getTheme());
        assertEquals("AMOLED", b.getAccount().prefs.getString("theme", null));
        assertEquals(ThemeMode.AMOLED, Palette.themeMode);
        assertTrue(Palette.isAmoled);
        assertEquals(0xFF000000, Palette.backgroundColor);
        assertTrue(Palette.boostContrast);
        // Shifting right by 24 leaves dimText's alpha byte, which must be nonzero under AMOLED.
        assertTrue(Palette.dimText >>> 24 > 0);

        openOverflow(b);
        Phone.click(Phone.dialogView(), b.getString(R.string.theme));
        Phone.click(Phone.dialogView(), b.getString(R.string.th_translucent));
        MainActivity d = MainActivity.instanceRef.get();
        // Reading with a default of true shows the key was actually written as false, and contrast
        // boosting goes off with it.
        assertFalse(d.getAccount().prefs.getBoolean("translucent", true));
        assertFalse(Palette.boostContrast);

        // The static fields are cleared before a fresh launch to show that the stored theme is
        // applied again at start.
        Palette.isAmoled = false;
        Palette.backgroundColor = 0;
        Phone.launch();
        assertTrue(Palette.isAmoled);
        assertEquals(0xFF000000, Palette.backgroundColor);
    }

    @Test
    public void systemThemeFollowsTheNightMode() throws Exception {
        ActivityController<MainActivity> c = Phone.launch();
        assertEquals(ThemePreference.SYSTEM, c.get().getAccount().getTheme());
        assertTrue(Palette.isLightTheme);
        // The first activity is destroyed before the night qualifier is added, so the new launch
        // reads the changed configuration.
        c.pause().stop().destroy();
        RuntimeEnvironment.setQualifiers("+night");
        Phone.launch();
        assertFalse(Palette.isLightTheme);
        assertTrue(Palette.systemDark);
        assertEquals(ThemeMode.SYSTEM, Palette.themeMode);
    }

    @Test
    public void showSystemToggleSurvivesARestartOfTheActivity() throws Exception {
        ActivityController<MainActivity> c = Phone.launch();
        MainActivity a = c.get();
        assertFalse(Phone.labels(a).contains("System UI"));
        openOverflow(a);
        assertFalse(Phone.find(Phone.dialogView(), CheckBox.class).get(0).isChecked());
        Phone.click(Phone.dialogView(), a.getString(R.string.show_system));
        assertTrue(Phone.find(Phone.dialogView(), CheckBox.class).get(0).isChecked());
        assertTrue(a.getAccount().getShowSystem());
        assertTrue(Phone.labels(a).contains("System UI"));
        c.pause().stop().destroy();

        MainActivity b = Phone.launch().get();
        assertTrue(Phone.labels(b).contains("System UI"));
        openOverflow(b);
        assertTrue(Phone.find(Phone.dialogView(), CheckBox.class).get(0).isChecked());
        Phone.click(Phone.dialogView(), b.getString(R.string.show_system));
        // A new Account reads the prefs afresh, so the stored value is checked and not just the
        // activity's own state.
        assertFalse(new Account(b).getShowSystem());
        assertFalse(Phone.labels(b).contains("System UI"));
    }

    @Test
    public void hapticsChoiceIsStoredAndReadBackAtStart() throws Exception {
        Account account = new Account(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the launch on the next line already sees both values.
        account.prefs.edit().putString("haptics", "LIGHT").putString("haptics_engine", "SIMPLE").commit();
        ActivityController<MainActivity> c = Phone.launch();
        MainActivity a = c.get();
        assertEquals(HapticIntensity.LIGHT, Haptics.intensity);
        assertEquals(HapticMode.SIMPLE, Haptics.mode);

        openOverflow(a);
        Phone.click(Phone.dialogView(), a.getString(R.string.haptics));
        List<String> checked = new ArrayList<>();
        List<RadioButton> radios = Phone.find(Phone.dialogView(), RadioButton.class);
        for (RadioButton radio : radios) {
            if (radio.isChecked()) {
                checked.add(radio.getText().toString());
            }
        }
        // The eight radios form two groups, intensity and engine, with one checked in each, as the
        // list of checked labels shows.
        assertEquals(8, radios.size());
        assertEquals(List.of(a.getString(R.string.hap_light), a.getString(R.string.hap_eng_simple)), checked);

        Phone.click(Phone.dialogView(), a.getString(R.string.hap_strong));
        Phone.click(Phone.dialogView(), a.getString(R.string.hap_eng_auto));
        assertEquals("STRONG", account.prefs.getString("haptics", null));
        assertEquals("AUTO", account.prefs.getString("haptics_engine", null));
        c.pause().stop().destroy();

        // The statics are set to other values so the relaunch can only restore STRONG and AUTO
        // from prefs.
        Haptics.intensity = HapticIntensity.OFF;
        Haptics.mode = HapticMode.SIMPLE;
        c = Phone.launch();
        assertEquals(HapticIntensity.STRONG, Haptics.intensity);
        assertEquals(HapticMode.AUTO, Haptics.mode);
        c.pause().stop().destroy();

        // An unknown intensity falls back to Haptics.defaultIntensity, and an empty engine string
        // falls back to AUTO.
        account.prefs.edit().putString("haptics", "LOUD").putString("haptics_engine", "").commit();
        Phone.launch();
        assertEquals(Haptics.defaultIntensity, Haptics.intensity);
        assertEquals(HapticMode.AUTO, Haptics.mode);
    }

    @Test
    public void overflowMenuShowsItsTilesAndAboutOpensStyled() throws Exception {
        MainActivity a = Phone.launch().get();
        openOverflow(a);
        View menu = Phone.dialogView();
        for (int text : new int[]{R.string.hi_title, R.string.catalog_title, R.string.theme, R.string.haptics, R.string.show_system, R.string.about}) {
            assertTrue(a.getString(text), Phone.texts(menu).contains(a.getString(text)));
        }
        assertTrue(Phone.latestDialog().getWindow().getDecorView().getBackground() instanceof CardDrawable);

        // The tile is the text's parent view, and a long click on it opens a tooltip holding the
        // help text for haptics.
        assertTrue(((View) Phone.withText(menu, a.getString(R.string.haptics)).getParent()).performLongClick());
        assertTrue(Tooltips.currentPopup != null && Tooltips.currentPopup.isShowing());
        assertTrue(Phone.texts(Tooltips.currentPopup.getContentView()).contains(a.getString(R.string.h_haptics)));
        // After five seconds of idle looper time the tooltip has closed itself and cleared
        // currentPopup.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(Tooltips.currentPopup);

        Phone.click(menu, a.getString(R.string.about));
        AlertDialog about = Phone.latestDialog();
        assertTrue(about.isShowing());
        assertTrue(Phone.texts(about.getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith("AppShelf 1.0")));
        assertEquals(Palette.accentColor, about.getButton(AlertDialog.BUTTON_POSITIVE).getCurrentTextColor());
    }

    @Test
    public void pressingAChipRoundsItsCornersInAndOut() throws Exception {
        MainActivity a = Phone.launch().get();
        View root = a.getWindow().getDecorView();
        // Measuring and laying out by hand gives the chip a real height, which the round corner
        // radius is worked out from.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2200);
        TextView chip = Phone.withText(a.headerBox, a.getString(R.string.filter));
        GradientDrawable pill = (GradientDrawable) chip.getBackground();
        float round = chip.getHeight() / 2f;
        assertTrue(round > 0);

        // A press shrinks the radius to 35%: a 120-pixel chip goes from 60 to 21. Release restores
        // 60, and the 0.5 tolerance allows for rounding.
        touch(chip, MotionEvent.ACTION_DOWN);
        assertEquals(round * 0.35f, pill.getCornerRadius(), 0.5f);
        touch(chip, MotionEvent.ACTION_UP);
        assertEquals(round, pill.getCornerRadius(), 0.5f);
        assertTrue(Shadows.shadowOf(a.getSystemService(Vibrator.class)).getMilliseconds() > 0);
    }

    // --- helpers -------------------------------------------------------------------------------

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // One event at the view's centre, so the view takes it as a touch inside its bounds.
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Idling 600 ms lets any posted or timed work run before the caller reads the corner
        // radius.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static void openOverflow(MainActivity a) throws Exception {
        // The overflow menu is opened by clicking the top bar item whose text is "⋮".
        Phone.click(a.topBar, "⋮");
    }
}

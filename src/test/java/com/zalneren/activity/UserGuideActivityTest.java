/*
 * Robolectric tests of UserGuideActivity's first run, a failed ROM unpack, and in-game mode. The
 * first-run test polls the hint TextView while idling the main looper with real sleeps, collecting
 * each distinct text to check the countdown order. It then checks that the raw game resource was
 * copied to kof97.nes in the data directory and that first_run was cleared. Finally it checks that
 * both a key and a touch start EmulatorActivity on that file.
 */
package com.zalneren.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garteza.EmulatorActivity;
import com.zalneren.game.nes.kdxf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserGuideActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Computed once at construction from the data directory, before any test changes dataDir.
     */
    private final File rom = new File(app.getApplicationInfo().dataDir, "kof97.nes");

    @Test
    public void firstRunCountsDownUnpacksTheRomAndThenStartsTheGame() throws Exception {
        UserGuideActivity activity = Robolectric.setupActivity(UserGuideActivity.class);
        assertEquals(app.getString(R.string.button_dpad), ((TextView) activity.findViewById(R.id.textview_button_dpad_up)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dpad).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.a).getVisibility());

        TextView hint = activity.findViewById(R.id.hint);
        List<String> hints = new ArrayList<>();
        boolean keyStartedNothing = false;
        // Stops at about 6 s or once the final prompt appears, sleeping 50 ms between polls so
        // countdown steps timed in real time can fall due.
        for (long end = SystemClock.uptimeMillis() + 6000; SystemClock.uptimeMillis() < end && !hints.contains("按任意键进入游戏"); Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            String text = hint.getText().toString();
            // Empty and repeated texts are skipped, so each hint is kept once in the order first
            // seen.
            if (!text.isEmpty() && !hints.contains(text)) {
                hints.add(text);
            }
            // While the first countdown hint shows, a key must start nothing; the check is made
            // only once.
            if (hints.size() == 1 && !keyStartedNothing) {
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
                assertNull(shadowOf(activity).getNextStartedActivity());
                keyStartedNothing = true;
            }
        }
        assertEquals(List.of("进入游戏(3)", "进入游戏(2)", "进入游戏(1)", "按任意键进入游戏"), hints);
        assertArrayEquals(raw(), Files.readAllBytes(rom.toPath()));
        assertFalse(app.getSharedPreferences("user_guide", Context.MODE_PRIVATE).getBoolean("first_run", true));

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        assertStartsTheGame(shadowOf(activity).getNextStartedActivity());
        // A touch at (10, 10) must also start the game, just as the key did.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertStartsTheGame(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aRomThatCannotBeUnpackedIsNotStartedAndTheFirstRunStays() throws Exception {
        // Points dataDir at missing/roms, which the test never creates, so the copy into it fails.
        app.getApplicationInfo().dataDir = new File(rom.getParentFile(), "missing/roms").getPath();
        UserGuideActivity activity = Robolectric.setupActivity(UserGuideActivity.class);
        // Sleeps past the countdown so that idling runs every step that is now due.
        Thread.sleep(4500);
        shadowOf(Looper.getMainLooper()).idle();

        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // first_run stays true, so the unpack is tried again on the next run.
        assertTrue(app.getSharedPreferences("user_guide", Context.MODE_PRIVATE).getBoolean("first_run", true));
        assertEquals("复制单个文件操作出错", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void inGameAnyKeyReturnsToTheGame() {
        Intent intent = new Intent(app, UserGuideActivity.class).putExtra("IN_GAME_DISPLAY_MODE", true);
        // With the in-game extra set to true the prompt shows at once, with no countdown.
        UserGuideActivity activity = Robolectric.buildActivity(UserGuideActivity.class, intent).setup().get();
        assertEquals("按任意键进入游戏", ((TextView) activity.findViewById(R.id.hint)).getText().toString());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        assertTrue(activity.isFinishing());
    }

    private void assertStartsTheGame(Intent started) {
        assertEquals(EmulatorActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.fromFile(rom), started.getData());
    }

    private byte[] raw() throws Exception {
        // The resource the activity copies from, read for a byte-by-byte comparison.
        try (InputStream in = app.getResources().openRawResource(R.raw.game)) {
            return in.readAllBytes();
        }
    }
}

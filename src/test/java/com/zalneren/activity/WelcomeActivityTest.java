/*
 * Robolectric tests of WelcomeActivity's launch screen. By default Enter opens the user guide.
 * With user_guide_switch set to false in the user_guide preferences, Enter starts EmulatorActivity
 * on kof97.nes in the data directory. With the companion package present, the buttons hide behind
 * a progress bar and the guide opens by itself after a delay.
 */
package com.zalneren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.garteza.EmulatorActivity;
import com.zalneren.game.nes.kdxf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void enterOpensTheGuide() {
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.enterGameBtn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.moreGameBtn).getVisibility());
        // Without the companion, the progress bar stays hidden and both buttons show.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());

        activity.findViewById(R.id.enterGameBtn).performClick();
        assertEquals(UserGuideActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void enterWithTheGuideSwitchedOffStartsTheGame() {
        // commit writes synchronously, so the value is stored before the activity is set up and
        // reads it.
        app.getSharedPreferences("user_guide", Context.MODE_PRIVATE).edit().putBoolean("user_guide_switch", false).commit();
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);

        activity.findViewById(R.id.enterGameBtn).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EmulatorActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(app.getApplicationInfo().dataDir, "kof97.nes")), started.getData());
    }

    @Test
    public void withTheCompanionInstalledTheGuideOpensByItself() throws InterruptedException {
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.zalneren.controller.lemigameassistance";
        // Registers the companion package so the activity finds it installed.
        shadowOf(app.getPackageManager()).installPackage(companion);
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.enterGameBtn).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.moreGameBtn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());

        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing has started after 2.5 s, so the delay is longer than that.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // By 4 s in total the guide has started, so the delay falls between 2.5 s and 4 s.
        assertEquals(UserGuideActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

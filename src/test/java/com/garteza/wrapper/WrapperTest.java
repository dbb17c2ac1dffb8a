/*
 * Robolectric test that calls static helpers on Wrapper11, Wrapper12 and Wrapper14 and checks each
 * against the platform state it should set or read: a view's system UI flags, a key code's name,
 * and the permanent-menu-key setting. A custom shadow supplies the native key-name lookup.
 */
package com.garteza.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewConfiguration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WrapperTest.KeyNames.class)
public class WrapperTest {

    /** Robolectric lacks the native key name table that KeyEvent.keyCodeToString reads; this gives A's. */
    @Implements(KeyEvent.class)
    public static class KeyNames {
        @Implementation
        protected static String nativeKeyCodeToString(int keyCode) {
            // Only KEYCODE_A gets a name; every other code yields null.
            return keyCode == KeyEvent.KEYCODE_A ? "A" : null;
        }
    }

    @Test
    public void wrappersMakeTheCallsTheirNamesGive() {
        View view = new View(RuntimeEnvironment.getApplication());
        Wrapper11.View_setSystemUiVisibility(view, View.SYSTEM_UI_FLAG_LOW_PROFILE);
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, view.getSystemUiVisibility());
        // Confirms the flag change left the view's ordinary visibility at VISIBLE.
        assertEquals(View.VISIBLE, view.getVisibility());

        // The platform puts "KEYCODE_" in front of the native name, so the shadow's "A" becomes
        // "KEYCODE_A".
        assertEquals("KEYCODE_A", Wrapper12.keyCodeToString(KeyEvent.KEYCODE_A));

        // Fixing the shadow's value first means the assertion can only pass if the wrapper reads
        // it from ViewConfiguration.
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        assertFalse(Wrapper14.ViewConfiguration_hasPermanentMenuKey(ViewConfiguration.get(RuntimeEnvironment.getApplication())));
    }
}

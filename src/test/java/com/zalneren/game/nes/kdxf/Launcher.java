/*
 * Resolves the app's launcher activity the way a home screen would, with a MAIN/LAUNCHER query
 * limited to this package. It then builds that activity through the full lifecycle, prints the
 * visible views that have ids, and renders the decor view to a PNG. Native graphics mode is needed
 * for the drawing to produce real pixels.
 */
package com.zalneren.game.nes.kdxf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as a launcher would, under Robolectric: `mvn -q test -Dtest=Launcher`.
 * Prints what the launcher screen shows and writes a picture of it to target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first match; with no launcher activity in the manifest, get(0) throws.
        String name = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup().get();

        View screen = activity.getWindow().getDecorView();
        System.out.println(name + " (" + screen.getWidth() + "x" + screen.getHeight() + ")");
        print(screen, "  ");
        // Sized from the laid-out decor view; createBitmap throws if either size is zero.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // A relative path, resolved from the working directory; the target directory must already
        // exist.
        try (OutputStream out = new FileOutputStream("target/launcher.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/launcher.png");
    }

    private static void print(View view, String indent) {
        // Only views with an id that are VISIBLE are printed, but the children of hidden or
        // unnamed views are still walked.
        if (view.getId() != View.NO_ID && view.getVisibility() == View.VISIBLE) {
            CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
            System.out.println(indent + view.getResources().getResourceEntryName(view.getId())
                    + " " + view.getClass().getSimpleName() + (text == null ? "" : ": " + text));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The indent is passed on unchanged, so the output is a flat list whatever the
                // depth.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}

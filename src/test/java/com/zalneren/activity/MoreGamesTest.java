/*
 * Taps WelcomeActivity's More button under Robolectric through each outcome: launching an
 * installed companion, refusing without a network, downloading and handing the APK to the
 * installer, a server error, and a cancel part-way. Download tests run a JDK HttpServer on
 * localhost:8080 to serve the file. The activity's background thread reports through the main
 * looper, so results are read by polling for a toast while idling that looper. The server field
 * lets the @After method stop whichever server a test started.
 */
package com.zalneren.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zalneren.game.nes.kdxf.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The More button, as a user taps it on the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class MoreGamesTest {

    private static final String COMPANION = "com.zalneren.controller.lemigameassistance";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same path the download thread writes to, so the tests can read it or check that it is
     * gone.
     */
    private final File apk = new File(Environment.getExternalStorageDirectory(), "LemiGameAssistance.apk");
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            // stop(0) closes at once so the next test can bind port 8080 again.
            server.stop(0);
        }
    }

    @Test
    public void startsTheCompanionWhenItIsInstalled() {
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        ComponentName launcher = new ComponentName(COMPANION, COMPANION + ".MainActivity");
        // getLaunchIntentForPackage only resolves an activity that has a MAIN/LAUNCHER filter, so
        // both the activity and the filter are registered.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        activity.findViewById(R.id.moreGameBtn).performClick();
        assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void withoutANetworkSaysSoAndDownloadsNothing() {
        // A null active network makes the connectivity check report no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        clickMore();
        assertEquals("网络连接异常，请确认网络状况后再试", ShadowToast.getTextOfLatestToast());
        // No dialog shown means no download was started.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void downloadsTheCompanionAndHandsItToTheInstaller() throws Exception {
        byte[] body = "companion app bytes".getBytes();
        serve(exchange -> {
            // The declared length equals the body, 19 bytes, so the dialog's max is 19 and the
            // written file must match exactly.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        WelcomeActivity activity = clickMore();
        assertEquals("下载成功, 开始安装乐米游戏厅", awaitToast());
        assertArrayEquals(body, Files.readAllBytes(apk.toPath()));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void aServerErrorFailsTheDownload() throws Exception {
        serve(exchange -> {
            // A 404 fails the thread's status check before any body is read, and only the toast's
            // prefix is checked.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        clickMore();
        assertTrue(awaitToast().startsWith("下载失败: "));
    }

    @Test
    public void cancellingStopsTheDownloadAndDeletesThePart() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        serve(exchange -> {
            // Declares 2000 bytes but sends 1000, then blocks until the test has cancelled, which
            // holds the download loop in a read so the cancel arrives mid-file.
            exchange.sendResponseHeaders(200, 2000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[1000]);
            out.flush();
            try {
                cancelled.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            out.write(new byte[1000]);
            exchange.close();
        });
        clickMore();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Waits at most 200 × 25 ms = 5 s for the first chunk to register as progress.
        for (int i = 0; i < 200 && dialog.getProgress() == 0; i++) {
            Thread.sleep(25);
        }
        dialog.cancel();
        // Idling runs the dialog's queued cancel, so the thread's flag is set before the server is
        // released.
        shadowOf(Looper.getMainLooper()).idle();
        // Lets the second chunk through; the read returns and the loop then stops on the flag.
        cancelled.countDown();
        assertEquals("下载取消", awaitToast());
        assertFalse(apk.exists());
    }

    private WelcomeActivity clickMore() {
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        activity.findViewById(R.id.moreGameBtn).performClick();
        return activity;
    }

    /** Serves the download address that the app is set to, localhost:8080. */
    private void serve(HttpHandler handler) throws Exception {
        // Binding fails if port 8080 is already in use.
        server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        server.createContext("/LemiGameAssistance.apk", handler);
        server.start();
    }

    /**
     * Polls for up to 5 s, idling the main looper each round so that messages sent by the download
     * thread run and can raise a toast; gives null if none appears.
     */
    private String awaitToast() throws InterruptedException {
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }
}

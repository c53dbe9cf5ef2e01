/*
 * Tests the radio code through three entry points: RadioService's calls made directly, plugin
 * actions sent through Host, and ForegroundServiceHandler driven by Robolectric's service
 * controller. Each test instance starts its own HTTP server, which answers every path with the
 * same WAV body and logs the path. fetched reads that log, so a test sees whether a URL was
 * actually requested. After each test, playback and the alarm are stopped and the server is shut
 * down.
 */
package com.elravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.PluginResult.Status;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Streams come from a server on 127.0.0.1 whose request log shows what was fetched. */
@RunWith(RobolectricTestRunner.class)
public class RadioPluginTest {
    /**
     * getStatus() on a PluginResult returns the ordinal, so expected statuses are compared as
     * ordinals too.
     */
    private static final int OK = Status.OK.ordinal();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write because server handler threads append to this list while the test thread calls
     * contains on it.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /**
     * The header sizes follow from 8000 mono samples of 2 bytes: the data chunk is 16000 bytes,
     * the byte rate is 16000, RIFF size is 16000 + 36 = 16036, and the whole buffer is 16000 + 44
     * = 16044.
     */
    public RadioPluginTest() throws Exception {
        // One second of 16-bit PCM WAV at every path.
        byte[] wav = ByteBuffer.allocate(16044).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes()).putInt(16036)
                .put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(16000).array();
        // Port 0 lets the system choose a free port; url reads it back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, wav.length);
            // Closing the exchange after the body is written ends the response of the length
            // announced above.
            try (exchange) {
                exchange.getResponseBody().write(wav);
            }
        });
        server.start();
    }

    @After
    public void release() {
        RadioService.stopAll();
        RadioService.stopAlarm();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String args(String path) {
        return "[\"" + url(path) + "\"]";
    }

    /** Waits up to five seconds, idling the main looper, for a request of the path. */
    private boolean fetched(String path) throws InterruptedException {
        // A request counts even if it lands during the last sleep, because the log is checked
        // again on return; a false result always costs the whole wait.
        for (int i = 0; i < 50 && !requests.contains(path); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return requests.contains(path);
    }

    @Test
    public void playAlarmIgnoresNullAndASecondSoundUntilStopAlarm() throws Exception {
        // The null call must not take the alarm's place, since /a is still fetched right after it.
        RadioService.playAlarm(null, context);
        RadioService.playAlarm(url("/a"), context);
        RadioService.playAlarm(url("/ignored"), context);
        assertTrue(fetched("/a"));
        // Here false means no request for /ignored arrived within the full five-second wait.
        assertFalse(fetched("/ignored"));
        RadioService.stopAlarm();
        RadioService.playAlarm(url("/b"), context);
        assertTrue(fetched("/b"));
    }

    @Test
    public void stopAllLetsEveryInstancePlayAgainAndNullIsIgnored() throws Exception {
        RadioService first = new RadioService();
        RadioService second = new RadioService();
        first.play(null, context);
        first.play(url("/1a"), context);
        second.play(url("/2a"), context);
        // With &&, /2a is only waited for once /1a has been fetched.
        assertTrue(fetched("/1a") && fetched("/2a"));
        RadioService.stopAll();
        first.play(url("/1b"), context);
        second.play(url("/2b"), context);
        assertTrue(fetched("/1b") && fetched("/2b"));
    }

    @Test
    public void startStopAndStartStopAnswerOkAndStayInStep() throws Exception {
        Host host = new Host();
        assertEquals(OK, host.exec("start", args("/a")).getStatus());
        host.exec("start", args("/ignored"));
        assertTrue(fetched("/a"));
        assertFalse(fetched("/ignored"));
        // After /a plays, startStop answers OK and the next start of /b is fetched. After stop,
        // startStop of /c plays by itself.
        assertEquals(OK, host.exec("startStop", args("/x")).getStatus());
        host.exec("start", args("/b"));
        assertTrue(fetched("/b"));
        assertEquals(OK, host.exec("stop", "[]").getStatus());
        host.exec("startStop", args("/c"));
        assertTrue(fetched("/c"));
    }

    @Test
    public void otherActionsAnswerOkOrCordovasErrors() {
        Host host = new Host();
        assertEquals(OK, host.exec("stopAlarm", "[]").getStatus());
        assertEquals(OK, host.exec("clean", "[]").getStatus());
        // Cordova's PluginManager turns a JSONException, here from start with no argument, into
        // JSON_EXCEPTION, and an action the plugin rejects into INVALID_ACTION.
        assertEquals(Status.JSON_EXCEPTION.ordinal(), host.exec("start", "[]").getStatus());
        assertEquals(Status.INVALID_ACTION.ordinal(), host.exec("pause", "[]").getStatus());
    }

    @Test
    public void serviceStartsInTheForegroundAndStopLetsAnotherStreamPlay() throws Exception {
        ServiceController<ForegroundServiceHandler> service = Robolectric.buildService(ForegroundServiceHandler.class).create();
        service.withIntent(new Intent("start").putExtra("streamUrl", url("/a"))).startCommand(0, 1);
        assertEquals("radio", shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        assertTrue(fetched("/a"));
        // Start ids rise 1, 2, 3 with each command, as the system would number them.
        service.withIntent(new Intent("stop")).startCommand(0, 2);
        service.withIntent(new Intent("start").putExtra("streamUrl", url("/b"))).startCommand(0, 3);
        assertTrue(fetched("/b"));
        service.destroy();
    }

    @Test
    public void serviceRestartWithNoIntentOrNoActionDoesNotThrow() {
        ServiceController<ForegroundServiceHandler> service = Robolectric.buildService(ForegroundServiceHandler.class).create();
        // Calling onStartCommand directly allows a null intent, as a sticky restart would deliver;
        // the next command sends an intent with no action.
        service.get().onStartCommand(null, 0, 1);
        service.withIntent(new Intent()).startCommand(0, 2);
        service.destroy();
    }
}

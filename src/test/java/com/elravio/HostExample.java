/*
 * Replays a script of calls from the calls system property, split on ';', in order inside
 * Robolectric, printing each before it runs. A call whose first word is "service" goes to one
 * ForegroundServiceHandler controller, created on first use, reused for later service calls and
 * destroyed at the end. Any other non-empty call becomes a plugin action through Host. After every
 * call the run sleeps two seconds and drains the main looper, so work started by one call can
 * surface before the next.
 */
package com.elravio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: runs the calls given in -Dcalls (separated by ';') as a Cordova app would, each an
 * action with its arguments, or "service start URL" / "service stop" sent to ForegroundServiceHandler.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        ServiceController<ForegroundServiceHandler> service = null;
        // With the property unset, the split yields one empty string, so the only pass prints "> "
        // and sleeps.
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] words = call.trim().split("\\s+");
            System.out.println("> " + call.trim());
            if ("service".equals(words[0])) {
                if (service == null) {
                    service = Robolectric.buildService(ForegroundServiceHandler.class).create();
                }
                // A service call needs at least two words: "service start URL" gives action
                // "start" with the streamUrl extra set to URL.
                Intent intent = new Intent(words[1]);
                if (words.length > 2) {
                    intent.putExtra("streamUrl", words[2]);
                }
                service.withIntent(intent).startCommand(0, 1);
                Notification notification = shadowOf(service.get()).getLastForegroundNotification();
                System.out.println("foreground on channel " + notification.getChannelId()
                        + ", title " + notification.extras.getString(Notification.EXTRA_TITLE));
            } else if (!words[0].isEmpty()) {
                JSONArray args = new JSONArray();
                for (int i = 1; i < words.length; i++) {
                    args.put(words[i]);
                }
                host.exec(words[0], args.toString());
            }
            Thread.sleep(2000);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (service != null) {
            service.destroy();
        }
    }
}

/* The start: runs GatewayService on the stand-ins with stubs/jobs.json or -Djobs=FILE, then Durdur. */
package com.calvifen.flowmessagegate;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import gateway.GatewayServer;

import java.nio.file.*;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public final class GatewayRun {
    /**
     * Uses the same file name and private mode (0) as SecureStore, so values written here are the
     * ones the service reads.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("flowgate_secure", 0);
    }

    // Runs the service, after the user's settings and before, until each job is reported.
    static String start(Runnable before) throws Exception {
        // The jobs file comes from -Djobs, or else stubs/jobs.json relative to the working
        // directory.
        GatewayServer server = new GatewayServer("token", new JSONArray(Files.readString(Path.of(System.getProperty("jobs", "stubs/jobs.json")))));
        // commit writes synchronously, so the token and server URL are stored before the service
        // is created.
        prefs().edit().putString("token", "token").putString("server", server.url()).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.SEND_SMS");
        // Runs after the defaults above, so a test can undo them, for example by denying the
        // permission or removing the token.
        before.run();
        var service = Robolectric.buildService(GatewayService.class).create();
        var shadow = shadowOf(service.get());
        // Waits at most 500 rounds of about 20 ms, roughly 10 s. It stops early once every job is
        // reported or the service stops itself. Each round runs pending main-looper work, such as
        // broadcasts.
        for (int i = 0; i < 500 && !server.done() && !shadow.isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Taken before Durdur, so it shows the state while the service was running.
        String seen = server + ", gateway_on: " + prefs().getBoolean("gateway_on", false) + ", stopped: " + shadow.isStoppedBySelf();
        // Sends the first action of the last foreground notification, which queues a service
        // start. The next line delivers that intent to the same service as a start command.
        shadow.getLastForegroundNotification().actions[0].actionIntent.send();
        service.withIntent(shadowOf(service.get().getApplication()).getNextStartedService()).startCommand(0, 1);
        // Destroys the service only if it stopped itself.
        if (shadow.isStoppedBySelf()) service.destroy();
        server.stop();
        return seen + "; Durdur: gateway_on: " + prefs().getBoolean("gateway_on", false);
    }

    @Test
    public void run() throws Exception {
        System.out.println(start(() -> {}));
    }
}

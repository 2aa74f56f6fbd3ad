/* Stand-in for the phone's SMS radio, which can't be had here: answers each sent part with result. */
package gateway;

import android.app.Activity;
import android.app.PendingIntent;
import android.telephony.SmsManager;

import java.util.ArrayList;

import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowSmsManager;

@Implements(SmsManager.class)
public final class Radio extends ShadowSmsManager {
    public static int result = Activity.RESULT_OK;

    @Implementation
    protected int getSubscriptionId() { return 1; }

    @Implementation
    protected void sendTextMessage(String destination, String center, String text, PendingIntent sent, PendingIntent delivered) {
        super.sendTextMessage(destination, center, text, sent, delivered);
        answer(sent);
    }

    @Implementation
    protected void sendMultipartTextMessage(String destination, String center, ArrayList<String> parts, ArrayList<PendingIntent> sent, ArrayList<PendingIntent> delivered) {
        super.sendMultipartTextMessage(destination, center, parts, sent, delivered);
        sent.forEach(Radio::answer);
    }

    private static void answer(PendingIntent sent) {
        try {
            // Fires each part's sent intent at once with one shared result. On Android the system
            // fires it later with that part's own outcome.
            sent.send(result);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}

/* Reports a job failed on a part's radio error, or sent once its last part is out. */
package com.calvifen.flowmessagegate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public final class SmsStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        String token = SecureStore.get(ctx, "token");
        int code = getResultCode();
        // Returns early when there is no token, or on success for any part but the last. With
        // part_count 3, parts 0 and 1 return early and only index 2 reports "sent". The defaults 0
        // and 1 let a send without these extras count as its own last part. A failed part is
        // reported whatever its index.
        if (token == null || code == Activity.RESULT_OK && intent.getIntExtra("part_index", 0) < intent.getIntExtra("part_count", 1) - 1) return;
        // goAsync keeps the broadcast open while the request runs on its own thread. The finally
        // block releases it even when the request throws.
        PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject().put("status", "sent");
                // Replaces "sent" with "failed" and adds the radio's result code. A generic
                // failure gives 1 here, as the tests expect.
                if (code != Activity.RESULT_OK) body.put("status", "failed").put("error", "SMS gönderilemedi, hata kodu " + code + ".");
                ApiClient.request(ctx, "POST", "/mobile/messages/" + intent.getStringExtra("message_id") + "/status", body, token);
            } catch (Exception ignored) {
            } finally {
                pending.finish();
            }
        }).start();
    }
}

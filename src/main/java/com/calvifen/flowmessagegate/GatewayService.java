/*
 * Runs a foreground SMS gateway that polls a server every 15 seconds, sends each queued job as a
 * text, and reports failures back. onCreate shows the persistent notification, marks the gateway
 * on and starts a single-threaded scheduler that runs poll. poll sends a heartbeat, fetches jobs
 * and hands each one to sendJob. Delivery results arrive through SmsStatusReceiver broadcasts.
 * onDestroy stops the scheduler and clears the gateway flag.
 */
package com.calvifen.flowmessagegate;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GatewayService extends Service {
    private static final String CHANNEL = "flowgate_gateway";
    private ScheduledExecutorService worker;

    @Override
    public void onCreate() {
        super.onCreate();
        createChannel();
        Intent stop = new Intent(this, GatewayService.class).setAction("STOP_GATEWAY");
        // The Durdur action targets this same service, so tapping it reaches onStartCommand with
        // the STOP_GATEWAY action rather than opening a screen.
        PendingIntent stopPending = PendingIntent.getService(this, 2, stop, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_flowgate)
            .setContentTitle("FlowMessageGate SMS ağ geçidi")
            .setContentText("gateway.example ile eşitleniyor")
            .setOngoing(true)
            .addAction(0, "Durdur", stopPending)
            .build();
        // Promoting to foreground before scheduling work lets polling continue while the app is in
        // the background.
        startForeground(41, n);
        SecureStore.setGatewayOn(this, true);
        worker = Executors.newSingleThreadScheduledExecutor();
        // One thread with a fixed delay means polls never overlap. The next one starts 15 seconds
        // after the previous one ends, so a slow request pushes it back.
        worker.scheduleWithFixedDelay(this::poll, 0, 15, TimeUnit.SECONDS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which falls through and keeps the service
        // running.
        if (intent != null && "STOP_GATEWAY".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    private void poll() {
        String token = SecureStore.get(this, "token");
        // Without a stored token there is nothing to authenticate with, so the service shuts
        // itself down and onDestroy clears the gateway flag.
        if (token == null) { stopSelf(); return; }
        try {
            // Any exception here, such as a failed heartbeat, skips the queue fetch for this
            // round. The next scheduled poll still runs.
            ApiClient.request(this, "POST", "/mobile/heartbeat", new JSONObject(), token);
            JSONArray jobs = ApiClient.request(this, "GET", "/mobile/queue", null, token).optJSONArray("jobs");
            if (jobs == null) return;
            SmsManager sms = getSystemService(SmsManager.class);
            // sendJob catches its own errors, so one bad job does not stop the remaining jobs in
            // the loop.
            for (int i = 0; i < jobs.length(); i++) sendJob(sms, jobs.getJSONObject(i), token);
        } catch (Exception ignored) {}
    }

    private void sendJob(SmsManager sms, JSONObject job, String token) {
        try {
            String id = job.getString("id");
            String destination = job.getString("destination");
            String content = job.getString("content");
            // The permission is checked for each job because the user can revoke it while the
            // service runs. A revoked permission is reported to the server as a failure.
            if (checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                postStatus(id, "failed", "SMS gönderme izni verilmemiş.", token);
                return;
            }
            ArrayList<String> parts = sms.divideMessage(content);
            ArrayList<PendingIntent> sent = new ArrayList<>();
            for (int i = 0; i < parts.size(); i++) {
                // Unique data URI per part keeps each PendingIntent distinct
                Intent callback = new Intent(this, SmsStatusReceiver.class)
                    .setAction("com.calvifen.flowmessagegate.SMS_SENT")
                    .setData(Uri.parse("flowgate://sms/" + id + "/" + i));
                callback.putExtra("message_id", id);
                callback.putExtra("part_index", i);
                callback.putExtra("part_count", parts.size());
                // Each part's request code comes from the id and index joined as text; for
                // example, id "7" and part 1 give "71".hashCode().
                sent.add(PendingIntent.getBroadcast(this, (id + i).hashCode(), callback, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
            // A single part goes through sendTextMessage with the first callback. Longer text uses
            // the multipart call with one callback per part.
            if (parts.size() == 1) sms.sendTextMessage(destination, null, content, sent.get(0), null);
            else sms.sendMultipartTextMessage(destination, null, parts, sent, null);
        } catch (Exception e) { postStatus(job.optString("id"), "failed", e.getMessage(), token); }
    }

    private void postStatus(String id, String status, String error, String token) {
        try {
            JSONObject body = new JSONObject().put("status", status);
            // e.getMessage() can be null, in which case the error field is left out of the body.
            if (error != null) body.put("error", error);
            ApiClient.request(this, "POST", "/mobile/messages/" + id + "/status", body, token);
        } catch (Exception ignored) {}
    }

    private void createChannel() {
        // Low importance keeps the ongoing notification silent.
        NotificationChannel c = new NotificationChannel(CHANNEL, "FlowMessageGate SMS ağ geçidi", NotificationManager.IMPORTANCE_LOW);
        getSystemService(NotificationManager.class).createNotificationChannel(c);
    }

    /**
     * The service is only started, never bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts a poll that is still in progress.
        if (worker != null) worker.shutdownNow();
        SecureStore.setGatewayOn(this, false);
        super.onDestroy();
    }
}

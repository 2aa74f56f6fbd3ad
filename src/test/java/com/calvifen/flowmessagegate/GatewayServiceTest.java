/* Tests GatewayService's jobs and error paths through GatewayRun's start on the stand-ins. */
package com.calvifen.flowmessagegate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.SmsManager;

import gateway.Radio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public final class GatewayServiceTest {
    @Test
    public void sendsEachJobUntilDurdurStopsIt() throws Exception {
        // Jobs 1 and 2 are sent, job 3 fails with the stated error, and one heartbeat arrives. The
        // service keeps running until Durdur clears gateway_on.
        assertEquals("{1=sent, 2=sent, 3=failed Invalid destinationAddress}, heartbeat: 1, gateway_on: true, stopped: false; Durdur: gateway_on: false", GatewayRun.start(() -> {}));
        // At least one job was long enough to be split into several parts.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getSystemService(SmsManager.class)).getLastSentMultipartTextMessageParams().getParts().size() > 1);
    }

    @Test
    public void reportsARadioErrorAndAMissingPermissionAndStopsWithoutAToken() throws Exception {
        Radio.result = SmsManager.RESULT_ERROR_GENERIC_FAILURE;
        try {
            assertTrue(GatewayRun.start(() -> {}).startsWith("{1=failed SMS gönderilemedi, hata kodu 1., "));
        } finally {
            // The field is static and outlives this test, so it is reset even when the assertion
            // fails.
            Radio.result = Activity.RESULT_OK;
        }
        // Denies the permission after start has granted it, so job 1 is reported failed without
        // reaching the radio.
        String seen = GatewayRun.start(() -> shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.SEND_SMS"));
        assertTrue(seen.startsWith("{1=failed SMS gönderme izni verilmemiş., "));
        seen = GatewayRun.start(() -> GatewayRun.prefs().edit().remove("token").commit());
        // Without a token nothing is polled or reported and no heartbeat is sent, and the service
        // stops itself. Durdur still clears gateway_on.
        assertEquals("{}, heartbeat: 0, gateway_on: true, stopped: true; Durdur: gateway_on: false", seen);
    }
}

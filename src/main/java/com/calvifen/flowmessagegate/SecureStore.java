/* Reads the stored token and server, and keeps the gateway-on flag. */
package com.calvifen.flowmessagegate;

import android.content.Context;

final class SecureStore {
    private SecureStore() {}

    static String get(Context ctx, String key) {
        return ctx.getSharedPreferences("flowgate_secure", Context.MODE_PRIVATE).getString(key, null);
    }

    static void setGatewayOn(Context ctx, boolean on) {
        ctx.getSharedPreferences("flowgate_secure", Context.MODE_PRIVATE).edit().putBoolean("gateway_on", on).apply();
    }
}

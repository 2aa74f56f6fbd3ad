/* Sends one JSON request to the gateway server and returns its JSON reply. */
package com.calvifen.flowmessagegate;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

final class ApiClient {
    static JSONObject request(Context ctx, String method, String path, JSONObject body, String token) throws Exception {
        String server = SecureStore.get(ctx, "server");
        // Without a stored server this falls back to a fixed base URL. The path is appended as it
        // is, so it must begin with "/".
        HttpURLConnection c = (HttpURLConnection) new URL((server == null ? "https://gateway.example" : server) + path).openConnection();
        c.setRequestMethod(method);
        // The token is joined as it is, so a null token is sent as "Bearer null".
        c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        }
        // getResponseCode sends the request and waits for the status. Any status outside 200–299
        // throws before the body is read; for example 404 / 100 = 4.
        int code = c.getResponseCode();
        if (code / 100 != 2) throw new IllegalStateException("HTTP " + code + " " + path);
        // The "\A" delimiter makes the scanner return the whole stream as one token. An empty body
        // has no token, so it becomes "{}", an empty object.
        try (Scanner reply = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(reply.hasNext() ? reply.next() : "{}");
        }
    }
}

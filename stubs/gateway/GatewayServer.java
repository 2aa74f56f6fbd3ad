/* Stand-in for the gateway server, which can't be had here: serves one token's jobs on 127.0.0.1. */
package gateway;

import com.sun.net.httpserver.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.TreeMap;

import org.json.*;

public final class GatewayServer {
    private final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    private final TreeMap<String, String> reports = new TreeMap<>();
    private final String token;
    private final int total;
    private JSONArray queue;
    private int heartbeats;

    public GatewayServer(String token, JSONArray jobs) throws IOException {
        this.token = token;
        queue = jobs;
        total = jobs.length();
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    // Each job's status and error by id, and the heartbeats.
    @Override
    public synchronized String toString() { return reports + ", heartbeat: " + heartbeats; }

    public synchronized boolean done() { return reports.size() == total; }

    private synchronized void handle(HttpExchange x) throws IOException {
        String call = x.getRequestMethod() + " " + x.getRequestURI().getPath();
        JSONObject reply = new JSONObject();
        int code = 200;
        try {
            if (!("Bearer " + token).equals(x.getRequestHeaders().getFirst("Authorization"))) code = 401;
            else if (call.equals("POST /mobile/heartbeat")) heartbeats++;
            else if (call.equals("GET /mobile/queue")) {
                reply.put("jobs", queue);
                queue = new JSONArray(); // none is sent twice
            } else if (call.matches("POST /mobile/messages/[^/]+/status")) {
                JSONObject body = new JSONObject(new String(x.getRequestBody().readAllBytes(), "UTF-8"));
                reports.put(call.split("/")[3], (body.getString("status") + " " + body.optString("error")).trim());
            } else code = 404;
        } catch (Exception e) {
            code = 400;
        }
        x.sendResponseHeaders(code, 0);
        x.getResponseBody().write(reply.toString().getBytes("UTF-8"));
        x.close();
    }
}

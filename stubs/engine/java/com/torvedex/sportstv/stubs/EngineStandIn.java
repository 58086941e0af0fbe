// Stand-in for the engine app, a host program that can't be had and is not rebuilt: its bound
// service (the IAceStreamEngine binder the app binds to) and its HTTP API on this machine, with
// only what the app calls. Streams are not fetched: a session only counts its stat polls.
package com.torvedex.sportstv.stubs;

import android.os.RemoteException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.acestream.engine.service.v0.IAceStreamEngine;
import org.acestream.engine.service.v0.IAceStreamEngineCallback;
import org.json.JSONException;
import org.json.JSONObject;

public class EngineStandIn extends IAceStreamEngine.Stub {
    public static final String PACKAGE = "org.acestream.engine";
    public static final int LISTEN_PORT = 8621;

    /** The HTTP API; public so that a test can serve a path its own way. */
    public final HttpServer http;
    /** Running sessions by id, each with the count of its stat polls. */
    private final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    private IAceStreamEngineCallback callback;

    public EngineStandIn() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/ace/manifest.m3u8", serve(this::manifest));
        http.createContext("/ace/stat/", serve(this::stat));
        http.createContext("/ace/cmd/", serve(this::command));
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    @Override
    public void registerCallback(IAceStreamEngineCallback callback) {
        this.callback = callback;
    }

    @Override
    public void startEngine() throws RemoteException {
        callback.onStarting();
        callback.onReady(LISTEN_PORT);
    }

    @Override
    public int getHttpApiPort() {
        return http.getAddress().getPort();
    }

    private JSONObject manifest(HttpExchange exchange) throws JSONException {
        String id = query(exchange, "id");
        if (id == null) {
            return error("missing id");
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, 0);
        // playback_url points under /ace/r/, for which no context is created here, so HttpServer
        // answers it with 404; the real engine serves the stream at its playback_url.
        String base = "http://127.0.0.1:" + getHttpApiPort() + "/ace/";
        return new JSONObject().put("error", JSONObject.NULL).put("response", new JSONObject()
                .put("is_encrypted", 0)
                .put("is_live", 1)
                .put("playback_session_id", session)
                .put("playback_url", base + "r/" + session + "/" + id + ".m3u8")
                .put("stat_url", base + "stat/" + session)
                .put("command_url", base + "cmd/" + session));
    }

    private JSONObject stat(HttpExchange exchange) throws JSONException {
        String session = lastSegment(exchange);
        Integer polls = sessions.computeIfPresent(session, (key, count) -> count + 1);
        if (polls == null) {
            return error("unknown playback session id");
        }
        // Progress is made up from the poll count, 10 points per poll up to 100 at the tenth, and
        // the other figures from the count too; the real engine reports what it has actually
        // downloaded.
        int progress = Math.min(100, polls * 10);
        return new JSONObject().put("error", JSONObject.NULL).put("response", new JSONObject()
                .put("status", "dl")
                .put("peers", 4 + polls % 3)
                .put("speed_down", 250 + polls)
                .put("downloaded", polls * 512 * 1024)
                .put("progress", progress)
                .put("total_progress", progress));
    }

    private JSONObject command(HttpExchange exchange) throws JSONException {
        if (!"stop".equals(query(exchange, "method"))) {
            return error("unknown method");
        }
        if (sessions.remove(lastSegment(exchange)) == null) {
            return error("unknown playback session id");
        }
        return new JSONObject().put("error", JSONObject.NULL).put("response", "ok");
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("response", JSONObject.NULL).put("error", message);
    }

    private static String lastSegment(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static HttpHandler serve(JsonAnswer answer) {
        return exchange -> {
            byte[] bytes;
            try {
                bytes = answer.answer(exchange).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        };
    }

    private interface JsonAnswer {
        JSONObject answer(HttpExchange exchange) throws JSONException;
    }
}

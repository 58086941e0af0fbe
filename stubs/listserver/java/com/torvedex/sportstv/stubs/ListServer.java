// Stand-in for the channel-list server behind HOST, which is the app maker's and can't be had:
// serves a data folder on this machine at HOST's port. The main list, the help text and arena
// files go out as they are; the schedule and the m3u group files are encoded with the list's
// server_key as the app decodes them (AES/CBC of getdata(server_key, 0), in Base64). A missing
// file is a 404. Like the real server, it keeps the unlock code to itself: the main list goes out
// with an unlock_code made fresh for each ListServer, which is printed, logged or written nowhere.
package com.torvedex.sportstv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torvedex.sportstv.AppConfig;
import com.torvedex.sportstv.DataModelWrapper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListServer {
    private final File folder;
    private final DataModelWrapper dataModel = new DataModelWrapper();
    private final String unlockCode = UUID.randomUUID().toString();
    private HttpServer server;

    public ListServer(File folder) {
        this.folder = folder;
    }

    /** Listens on the port of the app's HOST setting. */
    public ListServer start() throws IOException {
        int port = URI.create(dataModel.getStrConfig("HOST")).getPort();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::serve);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath();
        File file = new File(folder, name);
        byte[] body;
        int status = 200;
        if (!file.isFile()) {
            status = 404;
            body = "Not Found".getBytes(StandardCharsets.UTF_8);
        } else {
            body = Files.readAllBytes(file.toPath());
            String serverKey;
            if (name.equals(dataModel.getStrConfig("LISTNAME"))) {
                body = withUnlockCode(new String(body, StandardCharsets.UTF_8));
            } else if ((serverKey = encodedFiles(name)) != null) {
                body = encode(serverKey, new String(body, StandardCharsets.UTF_8));
            }
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The list's server_key when the main list names the file as its schedule or an m3u group. */
    private String encodedFiles(String name) throws IOException {
        File list = new File(folder, dataModel.getStrConfig("LISTNAME"));
        if (!list.isFile()) {
            return null;
        }
        try {
            JSONObject root = new JSONObject(new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8));
            Set<String> encoded = new HashSet<>();
            encoded.add("/" + root.optString("schedule_all"));
            JSONArray entries = root.optJSONArray("list");
            for (int i = 0; entries != null && i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                if (entry.optString("type").equals("m3u")) {
                    encoded.add("/" + entry.optString("source"));
                }
            }
            return encoded.contains(name) ? root.optString("server_key", "aaa") : null;
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private byte[] withUnlockCode(String list) throws IOException {
        try {
            return new JSONObject(list).put("unlock_code", unlockCode).toString().getBytes(StandardCharsets.UTF_8);
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private byte[] encode(String serverKey, String text) {
        String data = dataModel.getdata(serverKey, 0);
        byte[] encrypted = AppConfig.encrypt(data.substring(0, 32), data.substring(32), text);
        return Base64.getEncoder().encodeToString(encrypted).getBytes(StandardCharsets.US_ASCII);
    }

    /** Serves the folder given as the first argument (by default stubs/listserver/data) until ended. */
    public static void main(String[] args) throws IOException {
        new ListServer(new File(args.length > 0 ? args[0] : "stubs/listserver/data")).start();
    }
}

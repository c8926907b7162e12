package com.jalnotor.acr.android.account;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The tests' side of the local Parse server (a second device, through its REST API), and the wait
 * for Parse's answers, which arrive on the main looper.
 */
class Server {

    static final String URL = "http://127.0.0.1:1337/parse/";

    /** A user name and address no earlier run used (the database persists between runs). */
    static String unique(String prefix) {
        return prefix + Long.toString(System.nanoTime(), 36);
    }

    /** Signs a user up on the server, with the given fields; returns its session token. */
    static String signUp(String name, String password, JSONObject fields) throws Exception {
        fields.put("username", name).put("password", password).put("email", name + "@example.org");
        return call("POST", "users", null, fields).getString("sessionToken");
    }

    /** The user as the server has it. */
    static JSONObject me(String session) {
        try {
            return call("GET", "users/me", session, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject call(String method, String path, String session, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(URL + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
        connection.setRequestProperty("X-Parse-Client-Key", "YOUR_PARSE_CLIENT_KEY");
        if (session != null) {
            connection.setRequestProperty("X-Parse-Session-Token", session);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        String text = bytes.toString("UTF-8");
        if (code >= 400) {
            throw new IllegalStateException(method + " " + path + ": " + text);
        }
        return new JSONObject(text);
    }

}

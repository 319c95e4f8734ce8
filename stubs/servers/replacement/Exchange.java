/*
 * Part of the replacement servers (see LocalServers): one HTTP request and its answer, with the
 * query and form fields read and JSON, HTML or PNG written back.
 */
package replacement;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class Exchange {
    final HttpExchange http;
    final String path;
    final Map<String, String> query;
    final String body;

    Exchange(HttpExchange http) throws IOException {
        this.http = http;
        this.path = http.getRequestURI().getPath();
        this.query = fields(http.getRequestURI().getRawQuery());
        InputStream in = http.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        this.body = out.toString("UTF-8");
    }

    boolean is(String method) {
        return http.getRequestMethod().equalsIgnoreCase(method);
    }

    /** The fields of a form-encoded body. */
    Map<String, String> form() {
        return fields(body);
    }

    String header(String name) {
        return http.getRequestHeaders().getFirst(name);
    }

    static Map<String, String> fields(String encoded) {
        Map<String, String> map = new HashMap<String, String>();
        if (encoded == null || encoded.isEmpty()) return map;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return map;
    }

    void json(int status, JsonElement json) throws IOException {
        send(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    void html(int status, String title, String paragraph) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1><p>" + paragraph + "</p></body></html>";
        send(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    void send(int status, String contentType, byte[] bytes) throws IOException {
        http.getResponseHeaders().set("Content-Type", contentType);
        http.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = http.getResponseBody();
        out.write(bytes);
        out.close();
    }
}

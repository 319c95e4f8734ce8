/*
 * Replacement servers for the hosts the app talks to, which can't be reached here: the app API
 * (AppApiServer), the auth server (AuthServer) and Google Places (PlacesServer). They answer on
 * one port of 127.0.0.1, each under its own paths, and start() points the app's setting
 * "clarityn.server" (the base URL of every host) at them. Their data files lie beside them.
 */
package replacement;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class LocalServers {
    public static final String SETTING = "clarityn.server";

    private static HttpServer server;
    private static AppApiServer api;
    private static AuthServer auth;
    private static PlacesServer places;

    private LocalServers() { }

    /** Starts the servers once per process and returns their base URL. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            api = new AppApiServer(data("forecast.json"));
            auth = new AuthServer();
            places = new PlacesServer(data("places.json"));
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", handler(api));
            server.createContext("/auth", handler(auth));
            server.createContext("/attach", handler(auth));
            server.createContext("/detach", handler(auth));
            server.createContext("/maps/api/place", handler(places));
            server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "replacement-server");
                    t.setDaemon(true);
                    return t;
                }
            }));
            server.start();
            System.setProperty(SETTING, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        }
        return System.getProperty(SETTING);
    }

    public static AppApiServer api() { return api; }
    public static AuthServer auth() { return auth; }
    public static PlacesServer places() { return places; }

    /** A data file beside this class. */
    public static JsonObject data(String name) throws IOException {
        InputStream in = LocalServers.class.getResourceAsStream(name);
        if (in == null) throw new IOException("No data file " + name);
        try {
            return new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            in.close();
        }
    }

    interface Handler {
        void handle(Exchange exchange) throws IOException;
    }

    private static HttpHandler handler(final Handler handler) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange http) throws IOException {
                try {
                    handler.handle(new Exchange(http));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    http.sendResponseHeaders(500, -1);
                } finally {
                    http.close();
                }
            }
        };
    }
}

// Stand-in for the app's backend server (not part of this repository): a small working HTTP
// server on localhost. The app reaches it through the manifest.json setting "backend".
// It keeps every request it receives (method, path, query, body), so a run can show them, and
// serves what a run gave it: a PUT stores the body under its path, a GET of that path answers it
// (404 when nothing is stored). A POST is kept and answered {"code":0,"msg":"ok"}.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BackendServer {
    public static final int DEFAULT_PORT = 18080;

    /** One request as the server received it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String contentType;
        public final byte[] body;

        Request(String method, String path, String query, String contentType, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.contentType = contentType;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " " + body.length + " bytes";
        }
    }

    private static HttpServer server;
    private static final List<Request> received = new ArrayList<>();
    private static final Map<String, byte[]> stored = new ConcurrentHashMap<>();

    private BackendServer() {
    }

    /** Starts the server once per process on the given port of the loopback address. */
    public static synchronized void start(int port) throws IOException {
        if (server != null) return;
        // Another process (a parallel test run) may hold the port for a while: wait for it.
        for (int tries = 0; ; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                break;
            } catch (java.net.BindException e) {
                if (tries >= 600) throw e;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
        server.createContext("/", BackendServer::handle);
        server.start();
    }

    public static synchronized void start() throws IOException {
        start(DEFAULT_PORT);
    }

    /** Stores what a GET of the path answers. */
    public static void put(String path, byte[] content) {
        stored.put(path, content);
    }

    public static void put(String path, String content) {
        put(path, content.getBytes(StandardCharsets.UTF_8));
    }

    public static List<Request> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public static List<Request> received(String path) {
        List<Request> out = new ArrayList<>();
        for (Request r : received()) {
            if (r.path.equals(path)) out.add(r);
        }
        return out;
    }

    public static void reset() {
        synchronized (received) {
            received.clear();
        }
        stored.clear();
    }

    private static void handle(HttpExchange ex) throws IOException {
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            body = buf.toByteArray();
        }
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Request request = new Request(method, path, ex.getRequestURI().getRawQuery(),
                ex.getRequestHeaders().getFirst("Content-Type"), body);
        synchronized (received) {
            received.add(request);
        }
        int status;
        byte[] answer;
        if ("PUT".equals(method)) {
            stored.put(path, body);
            status = 200;
            answer = "{\"code\":0,\"msg\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
        } else if ("GET".equals(method)) {
            byte[] content = stored.get(path);
            status = content == null ? 404 : 200;
            answer = content == null ? "{\"code\":404,\"msg\":\"not found\"}".getBytes(StandardCharsets.UTF_8) : content;
        } else {
            status = 200;
            answer = "{\"code\":0,\"msg\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer);
        }
    }
}

// Replacement of the tenant API for running the app here: a small HTTPS server on 127.0.0.1:443
// that answers the app's requests from data kept in memory (seeded from stubs/tenant-api/data.json).
// The app's host names reach it through -Djdk.net.hosts.file and its certificate is trusted through
// -Djavax.net.ssl.trustStore; both are made by stubs/tenant-api/tls.sh.
package tenantapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.management.JMException;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class TenantApi {

    /** Host names the app's code calls; tls.sh lists the same ones. */
    static final String[] HOSTS = {"api.visitor-host.example", "api.guestdesk.example", "api.tenant-service.example",
            "api.visitordesk.example", "api.feedbackhost.example", "api.checkin-service.example"};

    /**
     * The running server answers control commands through a platform MBean, so test classes loaded
     * by another class loader (Robolectric sandboxes) reach the same server and data.
     */
    private static final String CONTROL = "tenantapi:type=Control";

    /** The control commands: "otp <mobile>", "mail <email>", "reset", "get <path>", "put <path> <json>". */
    public interface Control {
        String command(String line);
    }

    private TenantApi() {
    }

    static int port() {
        return Integer.getInteger("tenantapi.port", 443);
    }

    /** The loopback address it listens on; the hosts file that target/tls holds names the same. */
    static String ip() {
        return System.getProperty("tenantapi.ip", "127.0.0.1");
    }

    /** Starts the server in this process unless it already runs. */
    public static synchronized void start() {
        if (control() != null) return;
        try {
            startServer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        startServer();
        System.out.println("Tenant API replacement listening on https://" + ip() + ":" + port()
                + " for " + String.join(", ", HOSTS) + " (space \"" + Store.get().tenant().get("domain").getAsString()
                + "\", data " + Store.dataFile() + ")");
    }

    /** The last OTP sent by SMS to this mobile, or null. */
    public static String lastOtp(String mobile) {
        return command("otp " + mobile);
    }

    /** The last e-mail (forgotten password) sent to this address, or null. */
    public static String lastMail(String email) {
        return command("mail " + email);
    }

    /** One value of the data as JSON, e.g. get("visits"); paths as for put. */
    public static String get(String path) {
        return command("get " + path);
    }

    /** Reloads the seed data, dropping every change, upload and OTP. */
    public static void reset() {
        command("reset");
    }

    /**
     * Sets one value of the data, e.g. put("features.tower_mgmt_enabled", "true") or
     * put("access.show_app_popup_from", "\"2020-01-01\""). The value is JSON.
     */
    public static void put(String path, String json) {
        command("put " + path + " " + json);
    }

    private static String command(String line) {
        ObjectName name = control();
        if (name == null) throw new IllegalStateException("The tenant API replacement is not running; call TenantApi.start()");
        try {
            return (String) ManagementFactory.getPlatformMBeanServer().invoke(name, "command", new Object[]{line},
                    new String[]{String.class.getName()});
        } catch (JMException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ObjectName control() {
        try {
            ObjectName name = new ObjectName(CONTROL);
            return ManagementFactory.getPlatformMBeanServer().isRegistered(name) ? name : null;
        } catch (JMException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void startServer() throws IOException {
        Store.get();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(ip()), port()), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        Routes routes = new Routes();
        server.createContext("/", exchange -> handle(exchange, routes));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "tenant-api");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        try {
            Control control = TenantApi::run;
            ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardMBean(control, Control.class), new ObjectName(CONTROL));
        } catch (JMException e) {
            throw new IOException(e);
        }
        log("listening on https://" + ip() + ":" + port());
    }

    private static String run(String line) {
        String[] p = line.split(" ", 3);
        synchronized (Store.LOCK) {
            switch (p[0]) {
                case "otp":
                    return Store.get().lastOtp(p[1]);
                case "mail":
                    return Store.get().lastMail(p[1]);
                case "reset":
                    Store.reload();
                    return "";
                case "get":
                    return String.valueOf(Store.get().at(p[1]));
                case "put":
                    Store.get().put(p[1], p[2]);
                    return "";
                default:
                    throw new IllegalArgumentException(line);
            }
        }
    }

    private static SSLContext sslContext() throws IOException {
        File keyStore = new File(System.getProperty("tenantapi.keystore", "target/tls/server.p12"));
        if (!keyStore.isFile()) {
            // tls.sh makes it (and the trust store and hosts file beside it) when the build has not.
            try {
                Process p = new ProcessBuilder("bash", "stubs/tenant-api/tls.sh", keyStore.getParent())
                        .inheritIO().start();
                if (p.waitFor() != 0) throw new IOException("tls.sh failed");
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        try (InputStream in = new FileInputStream(keyStore)) {
            char[] password = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static void handle(HttpExchange exchange, Routes routes) throws IOException {
        Reply reply;
        Req req = null;
        try {
            req = Req.read(exchange);
            synchronized (Store.LOCK) {
                reply = routes.dispatch(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, "Server error: " + e);
        }
        log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        byte[] body = reply.body;
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, head || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) out.write(body);
        }
    }

    static void log(String message) {
        System.out.println("[tenant-api] " + message);
    }

    /** A received request: path, query, headers, and the form fields and files of its body. */
    static final class Req {
        String method;
        String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> form = new LinkedHashMap<>();
        final Map<String, List<Upload>> files = new LinkedHashMap<>();
        /** Every value of each multipart text field, in order, for fields that repeat. */
        final Map<String, List<String>> texts = new LinkedHashMap<>();
        String authorization;

        static Req read(HttpExchange ex) throws IOException {
            Req r = new Req();
            r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            r.path = ex.getRequestURI().getPath();
            r.authorization = ex.getRequestHeaders().getFirst("Authorization");
            parseUrlEncoded(ex.getRequestURI().getRawQuery(), r.query);
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null || body.length == 0) return r;
            String lower = type.toLowerCase(Locale.ROOT);
            if (lower.startsWith("application/x-www-form-urlencoded")) {
                parseUrlEncoded(new String(body, StandardCharsets.UTF_8), r.form);
            } else if (lower.startsWith("multipart/")) {
                int b = lower.indexOf("boundary=");
                if (b >= 0) {
                    String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
                    parseMultipart(body, boundary, r);
                }
            }
            return r;
        }

        String q(String name) {
            return blankToNull(query.get(name));
        }

        String f(String name) {
            return blankToNull(form.get(name));
        }

        Upload file(String name) {
            List<Upload> list = files.get(name);
            return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
        }

        private static String blankToNull(String s) {
            return s == null || s.trim().isEmpty() ? null : s.trim();
        }

        private static void parseUrlEncoded(String s, Map<String, String> into) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        private static void parseMultipart(byte[] body, String boundary, Req r) {
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                start += 2; // CRLF after the delimiter
                int next = indexOf(body, delimiter, start);
                if (next < 0) break;
                int end = next - 2; // CRLF before the next delimiter
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headerEnd >= 0 && headerEnd < end) {
                    String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                    byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(end, headerEnd + 4));
                    String name = null;
                    String fileName = null;
                    String contentType = "application/octet-stream";
                    for (String h : headers.split("\r\n")) {
                        String hl = h.toLowerCase(Locale.ROOT);
                        if (hl.startsWith("content-disposition:")) {
                            name = param(h, "name");
                            fileName = param(h, "filename");
                        } else if (hl.startsWith("content-type:")) {
                            contentType = h.substring(13).trim();
                        }
                    }
                    if (name != null) {
                        if (fileName != null) {
                            r.files.computeIfAbsent(name, k -> new ArrayList<>()).add(new Upload(fileName, contentType, content));
                        } else {
                            r.form.put(name, new String(content, StandardCharsets.UTF_8));
                            r.texts.computeIfAbsent(name, k -> new ArrayList<>()).add(r.form.get(name));
                        }
                    }
                }
                pos = next;
            }
        }

        private static String param(String header, String key) {
            for (String part : header.split(";")) {
                String p = part.trim();
                if (p.startsWith(key + "=")) {
                    String v = p.substring(key.length() + 1).trim();
                    return v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2 ? v.substring(1, v.length() - 1) : v;
                }
            }
            return null;
        }

        private static int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) {
                    if (hay[i + j] != needle[j]) continue outer;
                }
                return i;
            }
            return -1;
        }
    }

    /** An uploaded file part. */
    static final class Upload {
        final String fileName;
        final String contentType;
        final byte[] bytes;

        Upload(String fileName, String contentType, byte[] bytes) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /** A reply: status, content type and body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, com.google.gson.JsonElement json) {
            return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** {"error": true, "detail": …} with the given status. */
        static Reply error(int status, String detail) {
            com.google.gson.JsonObject o = new com.google.gson.JsonObject();
            o.addProperty("error", true);
            o.addProperty("detail", detail);
            return json(status, o);
        }

        static Reply bytes(String type, byte[] body) {
            return new Reply(200, type, body);
        }
    }
}

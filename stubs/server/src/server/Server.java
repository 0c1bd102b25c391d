// Stand-in for the app's server (not the maker's code): part of the local replacement in stubs/server, see its README (Server).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Local replacement of the app's server: HTTPS on 127.0.0.1 (and plain HTTP on port 80 when it
 * can bind it), every request answered from the store folder (see README.md).
 */
public final class Server {
    static final String PASS = "changeit";
    private static final SecureRandom RANDOM = new SecureRandom();

    final File store;
    private final HttpsServer https;
    private HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final Map<String, Handler> routes = new HashMap<>();
    private final Accounts accounts;
    private final Content content;

    interface Handler {
        Reply handle(Request r) throws Exception;
    }

    /** Starts the server on the given HTTPS port with its data in storeDir. */
    public static Server start(File storeDir, int httpsPort) throws Exception {
        return new Server(storeDir, httpsPort);
    }

    /** [storeDir [port]] starts the server; --init only makes the certificate and trust store. */
    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("--init")) {
            System.out.println("server: certificate " + keyStore());
            return;
        }
        File dir = new File(args.length > 0 ? args[0] : "target/server/store");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("server.port", 443);
        start(dir, port);
        System.out.println("server: store " + dir.getAbsolutePath() + ", https port " + port);
    }

    private Server(File storeDir, int port) throws Exception {
        store = storeDir;
        store.mkdirs();
        accounts = new Accounts(this);
        content = new Content(this, accounts);
        accounts.routes(routes);
        new Records(this, accounts).routes(routes);
        content.routes(routes);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", this::exchange);
        https.setExecutor(pool);
        https.start();
        int httpPort = Integer.getInteger("server.httpPort", 80);
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 50);
            http.createContext("/", this::exchange);
            http.setExecutor(pool);
            http.start();
        } catch (IOException e) {
            http = null;
            System.out.println("server: no plain HTTP on port " + httpPort + ": " + e.getMessage());
        }
    }

    public void stop() {
        https.stop(0);
        if (http != null) http.stop(0);
        pool.shutdownNow();
    }

    /** The admin switch for a test: nothing else makes an account paid. */
    public void setPaid(String account, boolean paid) throws IOException {
        synchronized (this) {
            File f = accounts.accountFile(account);
            Properties p = load(f);
            p.setProperty("paid", String.valueOf(paid));
            save(f, p);
        }
    }

    private void exchange(HttpExchange ex) {
        Reply reply;
        try {
            Request r = new Request(ex);
            Handler h = routes.get(r.path);
            synchronized (this) {
                reply = h != null ? h.handle(r) : content.file(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = text(500, String.valueOf(e));
        }
        System.out.println("server: " + ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + " -> " + reply.code);
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    // ---- TLS: a self-signed certificate for every name of the hosts file, made with keytool once

    private static File keyStore() throws Exception {
        File trust = new File(System.getProperty("javax.net.ssl.trustStore", "target/server/truststore.jks"));
        File hosts = new File(System.getProperty("jdk.net.hosts.file", "stubs/server/hosts"));
        File keys = new File(trust.getAbsoluteFile().getParentFile(), "server.p12");
        if (!keys.exists() || !trust.exists() || hosts.lastModified() > keys.lastModified()) {
            keys.getParentFile().mkdirs();
            keys.delete();
            trust.delete();
            StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1,dns:localhost");
            for (String line : Files.readAllLines(hosts.toPath())) {
                String[] t = line.replaceAll("#.*", "").trim().split("\\s+");
                for (int i = 1; i < t.length; i++) if (!t[i].equals("localhost")) san.append(",dns:").append(t[i]);
            }
            File cer = new File(keys.getParentFile(), "server.cer");
            keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", san.toString(), "-keystore", keys.getPath(),
                    "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS);
            keytool("-exportcert", "-alias", "server", "-keystore", keys.getPath(), "-storepass", PASS, "-file", cer.getPath());
            keytool("-importcert", "-noprompt", "-alias", "server", "-file", cer.getPath(), "-keystore", trust.getPath(),
                    "-storetype", "JKS", "-storepass", PASS);
        }
        return keys;
    }

    private static SSLContext sslContext() throws Exception {
        File keys = keyStore();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            ks.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        // Builds the JDK's TLS tables now: once Robolectric has put Conscrypt first (its EC
        // parameters refuse some curves), the JDK engine could no longer set them up.
        ctx.createSSLEngine();
        return ctx;
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    // ---- requests and replies

    static final class Request {
        final String path;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        final byte[] body;
        final String auth;

        Request(HttpExchange ex) throws IOException {
            path = ex.getRequestURI().getPath();
            auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            query(ex.getRequestURI().getRawQuery());
            body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Matcher m = Pattern.compile("boundary=(.+)").matcher(type == null ? "" : type);
            if (type != null && type.startsWith("multipart/form-data") && m.find() && !jsonBody()) multipart(m.group(1));
        }

        String p(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }

        boolean jsonBody() {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            return s.startsWith("{");
        }

        Map<String, Object> json() {
            return Json.object(new String(body, StandardCharsets.UTF_8));
        }

        private void query(String q) {
            if (q == null) return;
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    params.put(k, v);
                }
            }
        }

        /** Parts as HttpConnUtil writes them; text parts join the query parameters. */
        private void multipart(String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) return;
                int next = indexOf(body, delim, start);
                if (next < 0) return;
                int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (head < 0 || head > next) return;
                String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
                int end = next;
                if (end - 2 >= head + 4 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
                byte[] data = java.util.Arrays.copyOfRange(body, head + 4, Math.max(head + 4, end));
                Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (name.find()) {
                    if (file.find()) {
                        files.put(name.group(1), data);
                        fileNames.put(name.group(1), file.group(1));
                    } else {
                        params.put(name.group(1), new String(data, StandardCharsets.UTF_8).replaceAll("[\r\n]+$", ""));
                    }
                }
                pos = next;
            }
        }
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    static Reply text(int code, String s) {
        return new Reply(code, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
    }

    static Reply json(int code, Object o) {
        return new Reply(code, "application/json; charset=UTF-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
    }

    static Reply xml(String s) {
        return new Reply(200, "text/xml; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ---- store helpers

    static Properties load(File f) throws IOException {
        Properties p = new Properties();
        if (f.exists()) {
            try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
                p.load(r);
            }
        }
        return p;
    }

    static void save(File f, Properties p) throws IOException {
        f.getParentFile().mkdirs();
        try (Writer w = new OutputStreamWriter(new java.io.FileOutputStream(f), StandardCharsets.UTF_8)) {
            p.store(w, null);
        }
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static void write(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    /** A child of dir named by the last part of name, so a request cannot leave dir. */
    static File child(File dir, String name) {
        return new File(dir, new File(name.replace('\\', '/')).getName());
    }

    static File[] list(File dir) {
        File[] l = dir.listFiles();
        if (l == null) return new File[0];
        java.util.Arrays.sort(l);
        return l;
    }

    static String newKey(String prefix) {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder b = new StringBuilder(prefix);
        for (int i = 0; i < 12; i++) b.append(abc.charAt(RANDOM.nextInt(abc.length())));
        return b.toString();
    }

    static String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(RANDOM.nextInt(10));
        return b.toString();
    }

    static String now() {
        return LocalDateTime.now().withNano(0).toString();
    }
}

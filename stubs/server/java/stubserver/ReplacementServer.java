// Replacement for the attendance server (WordPress admin-ajax) and the other hosts the app calls,
// for tests and local runs. Start: see main(). Data: stubs/server/data.json. Hosts: stubs/server/hosts.
package stubserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTPS on the JDK's TLS sockets, one request per connection. (The JDK's com.sun.net.httpserver
 * answers 400 to the app's chart URL, whose query holds a raw "|", so requests are read here.)
 * Routes: POST .../wp-admin/admin-ajax.php to Actions; GET /chart (chart.googleapis.com) a QR PNG
 * made with zxing; /downloads/<file> (vendor.example) from stubs/server/files; /qrpho-photos/<login>.jpg
 * the user's photo; www.google.com 200 for the connectivity check.
 * The certificate (run/server.p12, trusted through run/truststore.p12, password "changeit") is made
 * with keytool at first start for the names in stubs/server/hosts.
 */
public final class ReplacementServer {
    public static final String STORE_PASSWORD = "changeit";

    private final Store store;
    private final Actions actions;
    private final SSLContext tls;
    private final List<ServerSocket> sockets = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stubserver");
        t.setDaemon(true);
        return t;
    });

    /** The server's folder: stubs/server, or -Dstubserver.home. */
    public static Path home() {
        return Paths.get(System.getProperty("stubserver.home", "stubs/server")).toAbsolutePath();
    }

    public ReplacementServer(Path dataFile, Path storeDir) throws Exception {
        ensureKeystore();
        store = new Store(dataFile, storeDir);
        actions = new Actions(store);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(home().resolve("run/server.p12"))) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
    }

    public Store store() { return store; }

    /**
     * Listens on the loopback address that sync-server.example resolves to (127.0.0.1 unless a hosts file names
     * another, so that test runs side by side each get their own) at port (0: a free port); returns the port.
     */
    public synchronized int listen(int port) throws IOException {
        ServerSocket ss = tls.getServerSocketFactory().createServerSocket();
        ss.setReuseAddress(true);
        InetAddress address = InetAddress.getByName("sync-server.example");
        ss.bind(new InetSocketAddress(address.isLoopbackAddress() ? address : InetAddress.getLoopbackAddress(), port));
        sockets.add(ss);
        pool.execute(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    // A connection accepted while stop() shuts the pool down is closed, so its client
                    // is not left waiting for an answer.
                    try { pool.execute(() -> serve(s)); } catch (RejectedExecutionException e) { s.close(); }
                } catch (IOException e) {
                    if (!ss.isClosed()) System.err.println("stubserver: " + e);
                }
            }
        });
        return ss.getLocalPort();
    }

    public synchronized void stop() {
        for (ServerSocket s : sockets) {
            try { s.close(); } catch (IOException ignored) { }
        }
        sockets.clear();
        pool.shutdownNow();
    }

    /** One answer: status, content type, body. */
    public static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private void serve(Socket s) {
        try (s) {
            s.setSoTimeout(60000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] request = readLine(in).split(" ");
            if (request.length < 2) return;
            Map<String, String> headers = new LinkedHashMap<>();
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int c = h.indexOf(':');
                if (c > 0) headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
            }
            // Only a body announced by Content-Length is read: a request sent with
            // Transfer-Encoding: chunked, which HTTP/1.1 allows, is routed with an empty body and
            // its chunks are left unread.
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            String hostHeader = headers.getOrDefault("host", "localhost");
            String host = hostHeader.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String target = request[1];
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Map<String, List<String>> query = Actions.parseForm(q < 0 ? "" : target.substring(q + 1));
            Reply r;
            try {
                r = route(request[0], host, "https://" + hostHeader + "/", path, query, body);
            } catch (Exception e) {
                e.printStackTrace();
                r = new Reply(500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
            OutputStream out = s.getOutputStream();
            // Every status other than 200 gets the reason phrase "Status", and each answer closes
            // the connection, so a client cannot send a second request on it as HTTP/1.1
            // keep-alive would allow.
            String head = "HTTP/1.1 " + r.code + (r.code == 200 ? " OK" : " Status") + "\r\nContent-Type: " + r.type
                    + "\r\nContent-Length: " + r.body.length + "\r\nConnection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            if (!request[0].equals("HEAD")) out.write(r.body);
            out.flush();
        } catch (IOException e) {
            // the client went away or the handshake failed; nothing to answer
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) if (c != '\r') b.write(c);
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    private Reply route(String method, String host, String base, String path, Map<String, List<String>> query, byte[] body) throws Exception {
        if (method.equals("POST") && path.endsWith("/wp-admin/admin-ajax.php"))
            return actions.handle(host, base, Actions.parseForm(new String(body, StandardCharsets.UTF_8)));
        if (host.equals("www.google.com"))
            return new Reply(200, "text/html", "<html><body>OK</body></html>".getBytes(StandardCharsets.UTF_8));
        if (path.equals("/chart"))
            return chart(Actions.one(query, "chl"), Actions.one(query, "chs"), Actions.one(query, "chld"));
        if (path.startsWith("/downloads/")) {
            Path f = home().resolve("files").resolve(Store.safeName(path.substring(11)));
            if (Files.isRegularFile(f)) return new Reply(200, "application/vnd.android.package-archive", Files.readAllBytes(f));
        }
        if (path.startsWith("/qrpho-photos/"))
            return photo(Actions.decode(path.substring(14)).replaceFirst("\\.jpg$", ""));
        return new Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    /** chl: the text, chs: "WxH", chld: "<level>|<margin>". */
    private static Reply chart(String text, String size, String ld) throws Exception {
        String[] wh = (size.isEmpty() ? "250x250" : size).split("x");
        int w = Integer.parseInt(wh[0]), h = Integer.parseInt(wh.length > 1 ? wh[1] : wh[0]);
        String[] l = (ld.isEmpty() ? "L|4" : ld).split("\\|");
        Map<EncodeHintType, Object> hints = new LinkedHashMap<>();
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.valueOf(l[0]));
        hints.put(EncodeHintType.MARGIN, l.length > 1 ? Integer.parseInt(l[1]) : 4);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h, hints);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    /**
     * The photo uploaded with upload_image_profile, else the data file's photo (stubs/server/photos),
     * else a plain grey square.
     */
    private Reply photo(String login) throws IOException {
        Map<String, Object> u;
        synchronized (store) { u = actions.user(login); }
        if (u == null) return new Reply(404, "text/plain", "No such user".getBytes(StandardCharsets.UTF_8));
        Path uploaded = store.file("profile", login + ".jpg");
        Path given = home().resolve("photos").resolve(Store.safeName(Json.str(u.get("photo"))));
        if (Files.isRegularFile(uploaded)) return new Reply(200, "image/jpeg", Files.readAllBytes(uploaded));
        if (!Json.str(u.get("photo")).isEmpty() && Files.isRegularFile(given))
            return new Reply(200, "image/jpeg", Files.readAllBytes(given));
        BufferedImage img = new BufferedImage(175, 175, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 175; y++) for (int x = 0; x < 175; x++) img.setRGB(x, y, 0x9E9E9E);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return new Reply(200, "image/jpeg", out.toByteArray());
    }

    /** The names of stubs/server/hosts, for the certificate. */
    static Set<String> hostNames() throws IOException {
        Set<String> names = new LinkedHashSet<>();
        names.add("localhost");
        for (String line : Files.readAllLines(home().resolve("hosts"))) {
            String[] parts = line.replaceFirst("#.*", "").trim().split("\\s+");
            for (int i = 1; i < parts.length; i++) names.add(parts[i]);
        }
        return names;
    }

    /** Makes run/server.p12 and run/truststore.p12 with keytool unless they exist. */
    public static synchronized void ensureKeystore() throws Exception {
        Path run = home().resolve("run");
        Files.createDirectories(run);
        try (FileChannel ch = FileChannel.open(run.resolve(".lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock lock = ch.lock()) {
            if (Files.exists(run.resolve("server.p12")) && Files.exists(run.resolve("truststore.p12"))) return;
            Path tmp = Files.createTempDirectory(run, "new");
            StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
            for (String n : hostNames()) san.append(",dns:").append(n);
            String ks = tmp.resolve("server.p12").toString(), crt = tmp.resolve("server.crt").toString();
            keytool("-genkeypair", "-alias", "stubserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=Replacement attendance server", "-ext", san.toString(), "-keystore", ks,
                    "-storetype", "PKCS12", "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
            keytool("-exportcert", "-alias", "stubserver", "-keystore", ks, "-storepass", STORE_PASSWORD, "-rfc", "-file", crt);
            keytool("-importcert", "-noprompt", "-alias", "stubserver", "-file", crt, "-keystore", tmp.resolve("truststore.p12").toString(),
                    "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
            for (String f : new String[]{"server.crt", "server.p12", "truststore.p12"})
                Files.move(tmp.resolve(f), run.resolve(f), StandardCopyOption.REPLACE_EXISTING);
            Files.delete(tmp);
        }
    }

    private static void keytool(String... args) throws Exception {
        String exe = "keytool";
        for (String jdk : new String[]{System.getProperty("java.home"), System.getenv("JAVA_HOME")}) {
            if (jdk != null && Files.isExecutable(Paths.get(jdk, "bin", "keytool"))) {
                exe = Paths.get(jdk, "bin", "keytool").toString();
                break;
            }
        }
        List<String> cmd = new ArrayList<>(List.of(exe));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + out);
    }

    /**
     * java stubserver.ReplacementServer [port]: port 443 for every host name of stubs/server/hosts,
     * plus admin-ajax on port (default 8443; 0 picks a free one). --keystore-only makes the
     * certificate and stops.
     */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (args.length > 0 && args[0].equals("--keystore-only")) {
            ensureKeystore();
            return;
        }
        ReplacementServer server = new ReplacementServer(home().resolve("data.json"), home().resolve("run/store"));
        try {
            server.listen(443);
            System.out.println("stubserver: https://sync-server.example/ (and the other names of " + home().resolve("hosts") + ") on port 443");
        } catch (IOException e) {
            System.out.println("stubserver: port 443 not available (" + e.getMessage() + "); only the port below works");
        }
        int port = server.listen(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("stubserver: https://localhost:" + port + "/wp-admin/admin-ajax.php");
        System.out.println("stubserver: data " + home().resolve("data.json") + ", store " + home().resolve("run/store")
                + ", trust store " + home().resolve("run/truststore.p12") + " (password " + STORE_PASSWORD + ")");
        new CountDownLatch(1).await();
    }
}

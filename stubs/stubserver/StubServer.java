/*
 * Stand-in for the app's own server (com.brirenix.net.RequestUtil.SERVER_URL, the /api/... paths
 * in Api) and for the Qiniu upload host the app reaches through the Qiniu SDK. A plain JDK HTTP
 * server on 127.0.0.1 that keeps everything in memory and its files in a temp dir:
 * - /api/...: Api, GET or POST, parameters from the query and the x-www-form-urlencoded body,
 *   auth from the auth-uid / auth-token headers, HTTP 200 and application/json; charset=UTF-8;
 * - /f/<name>: stored and generated files, with Content-Length and "Range: bytes=N-" (206);
 * - the Qiniu upload protocol: form upload (multipart POST / with token, x:* fields and file)
 *   and block upload (mkblk, bput, mkfile), also as absolute-URI proxy requests, so that the SDK
 *   reaches it through http.proxyHost/http.proxyPort (see Harness).
 * SMS codes are written to the log (java.util.logging "stubserver") and handed out by lastCode.
 * Start alone: java -cp target/classes stubserver.StubServer 8080
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class StubServer {

    private static final Logger LOG = Logger.getLogger("stubserver");

    private final HttpServer http;
    private final ExecutorService pool;
    private final File dir;
    private final String base;
    private final Api api;
    private final Map<String, File> files = new ConcurrentHashMap<String, File>();
    private final Map<String, ByteArrayOutputStream> blocks = new ConcurrentHashMap<String, ByteArrayOutputStream>();
    private final AtomicInteger fileSeq = new AtomicInteger();

    private StubServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        dir = Files.createTempDirectory("stubserver").toFile();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        api = new Api(this);
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port). */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port);
        s.http.start();
        LOG.info("stub server at " + s.base);
        return s;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        for (File f : files.values()) {
            f.delete();
        }
        dir.delete();
    }

    /** "http://127.0.0.1:<port>", no trailing slash. */
    public String baseUrl() {
        return base;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The last SMS code made for a mobile number (login or binding), or null. */
    public String lastCode(String mobile) {
        return api.lastCode(mobile);
    }

    /** The version /api/common/aver offers (by default the caller's own, i.e. no update). */
    public void setLatestVersion(int versionCode, String versionName, boolean force) {
        synchronized (api) {
            api.versionCode = versionCode;
            api.versionName = versionName;
            api.versionForce = force;
        }
    }

    /** A story letter the service writes to a baby; /api/diary/story_letter hands it out until it is read. */
    public void writeStoryLetter(int babyId, String letter) {
        synchronized (api) {
            api.letters.put(babyId, letter);
        }
    }

    /** The push device token a phone last reported for a user (uid 0: with nobody logged in), or null. */
    public String deviceToken(int uid) {
        synchronized (api) {
            String token = null;
            for (Map<String, Object> d : api.deviceTokens) {
                if (((Number) d.get("uid")).intValue() == uid) {
                    token = (String) d.get("deviceToken");
                }
            }
            return token;
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] body = readAll(ex.getRequestBody());
            LOG.fine(method + " " + ex.getRequestURI());
            if (path.startsWith("/api/")) {
                Map<String, String> p = new LinkedHashMap<String, String>();
                form(ex.getRequestURI().getRawQuery(), p);
                String ct = ex.getRequestHeaders().getFirst("Content-Type");
                if (ct != null && ct.contains("x-www-form-urlencoded")) {
                    form(new String(body, StandardCharsets.UTF_8), p);
                }
                Object reply = api.call(path, p, ex.getRequestHeaders().getFirst("auth-uid"),
                        ex.getRequestHeaders().getFirst("auth-token"));
                if (reply == null) {
                    LOG.warning("unknown path " + path);
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else if (reply instanceof String) {
                    send(ex, 200, "text/html; charset=UTF-8", ((String) reply).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/json; charset=UTF-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/f/")) {
                serveFile(ex, path.substring(3));
            } else if (path.startsWith("/mkblk/") || path.startsWith("/bput/") || path.startsWith("/mkfile/")) {
                blockUpload(ex, path, body);
            } else if (method.equals("POST") && String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("multipart/form-data")) {
                formUpload(ex, body);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "failed: " + ex.getRequestURI(), e);
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            p.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s; // a value the app sends unencoded
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length > 1048576 ? 0 : data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    // ---------------------------------------------------------------- files

    private void serveFile(HttpExchange ex, String name) throws IOException {
        File f = files.get(name);
        if (f == null) {
            send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long len = f.length(), from = 0, to = len - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] ft = range.substring(6).split("-", -1);
            from = ft[0].isEmpty() ? 0 : Math.min(Long.parseLong(ft[0].trim()), len);
            to = ft.length > 1 && !ft[1].trim().isEmpty() ? Math.min(Long.parseLong(ft[1].trim()), len - 1) : len - 1;
        }
        long n = Math.max(0, to - from + 1);
        ex.getResponseHeaders().set("Content-Type", type(name));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        int code = 200;
        if (from > 0 || (range != null && to < len - 1)) {
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.getResponseHeaders().set("Content-Length", String.valueOf(n));
        ex.sendResponseHeaders(code, head || n == 0 ? -1 : n);
        if (head || n == 0) {
            return;
        }
        try (RandomAccessFile raf = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            raf.seek(from);
            byte[] buf = new byte[65536];
            for (long left = n; left > 0;) {
                int k = raf.read(buf, 0, (int) Math.min(buf.length, left));
                if (k <= 0) {
                    break;
                }
                out.write(buf, 0, k);
                left -= k;
            }
        }
    }

    private static String type(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "html": return "text/html; charset=UTF-8";
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "mp4": return "video/mp4";
            case "mp3": return "audio/mpeg";
            case "amr": return "audio/amr";
            case "zip": return "application/zip";
            case "apk": return "application/vnd.android.package-archive";
            default: return "application/octet-stream";
        }
    }

    private synchronized String put(String name, byte[] data) {
        try {
            File f = new File(dir, name);
            Files.write(f.toPath(), data);
            files.put(name, f);
            return base + "/f/" + name;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores uploaded bytes under a new unique name; returns its URL. */
    String store(byte[] data, String ext) {
        return put(fileSeq.incrementAndGet() + "_" + UUID.randomUUID().toString().substring(0, 8) + ext, data);
    }

    private synchronized String once(String name, Supplier<byte[]> data) {
        return files.containsKey(name) ? base + "/f/" + name : put(name, data.get());
    }

    /** A placeholder file of the given size (music, fonts, the update APK), made once. */
    String placeholder(String name, int size) {
        return once(name, () -> {
            byte[] b = new byte[size];
            byte[] tag = ("stub " + name + "\n").getBytes(StandardCharsets.UTF_8);
            System.arraycopy(tag, 0, b, 0, Math.min(tag.length, size));
            return b;
        });
    }

    /** A one-colour placeholder image (jpg or png after the name), made once. */
    String image(String name, int w, int h) {
        return once(name, () -> imageBytes(w, h, name.endsWith(".png") ? "png" : "jpg", name.hashCode()));
    }

    private static byte[] imageBytes(int w, int h, String format, int seed) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x808080 | (seed & 0x7f7f7f)));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** An effect pack: a zip holding one placeholder png and the effect's config.txt, made once. */
    String zip(String name, String entry, String config) {
        return once(name, () -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(out)) {
                z.putNextEntry(new ZipEntry(entry));
                z.write(imageBytes(64, 64, "png", entry.hashCode()));
                z.closeEntry();
                z.putNextEntry(new ZipEntry("config.txt"));
                z.write(config.getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        });
    }

    /** An HTML page (story, share, invitation links); made once per name. */
    String page(String name, String bodyHtml) {
        return once(name, () -> ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + bodyHtml
                + "</body></html>\n").getBytes(StandardCharsets.UTF_8));
    }

    private BufferedImage read(String url) {
        File f = files.get(url.substring(url.lastIndexOf('/') + 1));
        try {
            return f == null ? null : ImageIO.read(f);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** A thumbnail (at most 240 px wide) of a stored image; a copy when it is no readable image. */
    String thumb(String url) {
        BufferedImage img = read(url);
        if (img == null) {
            File f = files.get(url.substring(url.lastIndexOf('/') + 1));
            try {
                return store(f == null ? new byte[0] : Files.readAllBytes(f.toPath()), ".jpg");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        int w = Math.min(240, img.getWidth()), h = Math.max(1, img.getHeight() * w / img.getWidth());
        BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = t.createGraphics();
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(t, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return store(out.toByteArray(), ".jpg");
    }

    /** Width and height of a stored image, {1, 1} when unreadable. */
    int[] size(String url) {
        BufferedImage img = read(url);
        return img == null ? new int[] {1, 1} : new int[] {img.getWidth(), img.getHeight()};
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- Qiniu upload protocol

    private void uploadReply(HttpExchange ex, Map<String, Object> reply) throws IOException {
        ex.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString().replace("-", ""));
        if (reply == null) {
            send(ex, 401, "application/json", "{\"error\":\"invalid token\"}".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "application/json", Json.write(reply).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String upToken(HttpExchange ex) {
        String a = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        return a.startsWith("UpToken ") ? a.substring(8).trim() : "";
    }

    /** POST / multipart/form-data: token, x:* fields and the part "file". */
    private void formUpload(HttpExchange ex, byte[] body) throws IOException {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "").trim();
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<String, String>();
        byte[] file = null;
        String fname = null;
        // body = "--b\r\n" part ("\r\n--b\r\n" part)* "\r\n--b--"; search from a virtual leading CRLF
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
        pos = pos < 0 ? -1 : pos + delim.length - 2;
        while (pos >= 0 && pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int hdrStart = pos + 2;
            int hdrEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), hdrStart);
            int next = indexOf(body, delim, hdrEnd + 4);
            if (hdrEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, hdrStart, hdrEnd - hdrStart, StandardCharsets.UTF_8);
            String name = attr(headers, "name"), filename = attr(headers, "filename");
            byte[] data = Arrays.copyOfRange(body, hdrEnd + 4, next);
            if (filename != null || "file".equals(name)) {
                file = data;
                fname = filename;
            } else if (name != null) {
                fields.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next + delim.length;
        }
        if (file == null) {
            uploadReply(ex, null);
            return;
        }
        Map<String, String> x = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (e.getKey().startsWith("x:")) {
                x.put(e.getKey(), e.getValue());
            }
        }
        uploadReply(ex, api.uploaded(String.valueOf(fields.get("token")), x, fname, file));
    }

    private static String attr(String headers, String key) {
        for (String part : headers.split(";")) {
            String t = part.trim();
            if (t.startsWith(key + "=")) {
                return t.substring(key.length() + 1).replace("\"", "").split("\r\n")[0];
            }
        }
        return null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** /mkblk/<size>, /bput/<ctx>/<offset>, /mkfile/<size>/mimeType/..../fname/..../x:k/<b64 v>... */
    private void blockUpload(HttpExchange ex, String path, byte[] body) throws IOException {
        String token = upToken(ex);
        // Only the shape of the upload token is checked here, which is three colon-separated
        // parts, and its contents are never read; the Qiniu service also verifies the token's
        // signature and put policy and rejects a block upload whose token does not match.
        if (token.split(":").length != 3) {
            uploadReply(ex, null);
            return;
        }
        String[] seg = path.substring(1).split("/");
        if (seg[0].equals("mkfile")) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (String ctx : new String(body, StandardCharsets.UTF_8).split(",")) {
                ByteArrayOutputStream b = blocks.remove(ctx.trim());
                if (b != null) {
                    all.write(b.toByteArray());
                }
            }
            Map<String, String> x = new LinkedHashMap<String, String>();
            String fname = null;
            for (int i = 2; i + 1 < seg.length; i += 2) {
                String v = new String(Base64.getUrlDecoder().decode(seg[i + 1]), StandardCharsets.UTF_8);
                if (seg[i].startsWith("x:")) {
                    x.put(seg[i], v);
                } else if (seg[i].equals("fname")) {
                    fname = v;
                }
            }
            uploadReply(ex, api.uploaded(token, x, fname, all.toByteArray()));
            return;
        }
        ByteArrayOutputStream block;
        String ctx;
        if (seg[0].equals("mkblk")) {
            ctx = "ctx" + UUID.randomUUID().toString().replace("-", "");
            block = new ByteArrayOutputStream();
            blocks.put(ctx, block);
        } else {
            ctx = seg.length > 1 ? seg[1] : "";
            block = blocks.get(ctx);
        }
        if (block == null) {
            ex.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString().replace("-", ""));
            send(ex, 701, "application/json", "{\"error\":\"no such block\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        block.write(body);
        CRC32 crc = new CRC32();
        crc.update(body);
        Map<String, Object> reply = Json.obj("ctx", ctx, "checksum", md5(body), "crc32", crc.getValue(),
                "offset", (long) block.size(), "host", "http://" + ex.getRequestHeaders().getFirst("Host"));
        uploadReply(ex, reply);
    }
}

/*
 * Stand-in for the two servers the app talks to: the setup server (Constants.CDNUrlString,
 * ServiceUrlString) and the site's learning-management server whose URLs the setup and option
 * replies carry. Serves 127.0.0.1 only and answers from data.json beside it and what it stored.
 */
package stub.lms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class LmsServer {
    /** The client's built-in key, STCryptor.ENCRYPTION_KEY; siteInfo is AES with it both ways. */
    static final String BUILT_IN_KEY = "ENCRYPTION_KEY_PLACEHOLDER";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final List<String> NOT_SENT = Arrays.asList("users", "courses", "options", "lectures", "seconds");
    private static final String[] LOGGED = {"type", "action", "login", "finished", "siteId", "userId", "courseId", "lectureId", "deviceId"};

    private final JSONObject data;
    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<String, List<JSONObject>> received = new HashMap<>();
    private final Map<String, JSONObject> downloads = new HashMap<>();
    private final Set<JSONObject> refusedLogs = new HashSet<>();
    private int lastId;

    private LmsServer(int port, JSONObject data) throws Exception {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "lms-stub");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** port 0 picks a free port. */
    public static LmsServer start(int port, File dataFile) {
        try {
            return new LmsServer(port, new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("LMS stand-in did not start: " + e, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The decoded request JSONs of that type, in the order they came; "media": file and range of each media GET served. */
    public synchronized List<JSONObject> received(String type) {
        List<JSONObject> list = received.get(type);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** A deep link for the first site's first user, course and lecture, pointing at this server. */
    public String exampleLink() throws Exception {
        JSONObject site = data.getJSONArray("sites").getJSONObject(0);
        JSONObject user = site.getJSONArray("users").getJSONObject(0);
        JSONObject course = find(site.optJSONArray("courses"), "courseId", user.getJSONArray("courses").getJSONObject(0).getString("courseId"));
        return "beatplayer://lms.test/?s=" + site.getString("siteId") + "&u=" + user.getString("userId")
                + "&c=" + course.getString("courseId") + "&l=" + course.getJSONArray("lectures").getJSONObject(0).getString("lectureId")
                + "&p=" + course.getString("payId") + "&sid=" + course.getString("saleId") + "&t=stream"
                + "&setupurl=" + URLEncoder.encode(url("/setup"), UTF_8) + "&serviceurl=" + URLEncoder.encode(url("/service"), UTF_8);
    }

    /** Arguments: [port] [dataFile]; runs until killed. */
    public static void main(String[] args) throws Exception {
        LmsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File(args.length > 1 ? args[1] : "stubs/lms/data.json"));
        System.out.println("[lms] setup url:   " + server.url("/setup"));
        System.out.println("[lms] service url: " + server.url("/service"));
        System.out.println("[lms] example link: " + server.exampleLink());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        StringBuilder log = new StringBuilder("[lms] " + method + " " + path);
        try {
            byte[] body;
            String type = "text/plain; charset=utf-8";
            if (method.equals("POST")) {
                body = post(path, form(new String(ex.getRequestBody().readAllBytes(), UTF_8)), log).getBytes(UTF_8);
            } else if (path.equals("/service")) {
                body = new JSONObject().put("text", data.optString("serviceText")).toString().getBytes(UTF_8);
                type = "application/json";
            } else if (path.equals("/icon.png") || path.equals("/splash.png")) {
                String colour = data.getJSONArray("sites").getJSONObject(0).optString("color_thema", "#3F51B5");
                body = path.equals("/icon.png") ? png(48, 48, colour) : png(90, 160, colour);
                type = "image/png";
            } else if (path.startsWith("/media/")) {
                media(ex, path.substring(7), log);
                return;
            } else {
                throw new IllegalArgumentException("no such path");
            }
            send(ex, log.append(method.equals("POST") ? "" : " -> 200"), 200, type, body, 0, body.length);
        } catch (IllegalArgumentException e) {
            String msg = String.valueOf(e.getMessage());
            int code = msg.startsWith("no such") ? 404 : 400;
            byte[] body = msg.getBytes(UTF_8);
            send(ex, log.append(" -> ").append(code).append(' ').append(msg), code, "text/plain; charset=utf-8", body, 0, body.length);
        } catch (Exception e) {
            send(ex, log.append(" -> 500 ").append(e), 500, "text/plain", new byte[0], 0, 0);
        }
    }

    /** Prints the request's line, then answers. */
    private static void send(HttpExchange ex, StringBuilder log, int code, String type, byte[] body, int off, int len) {
        System.out.println(log);
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            boolean head = ex.getRequestMethod().equals("HEAD");
            if (head) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(len));
            }
            ex.sendResponseHeaders(code, head || len == 0 ? -1 : len);
            // media go out at about 256 KB/s, as over a network, so a download takes its time
            for (int at = off; !head && at < off + len; at += 8192) {
                ex.getResponseBody().write(body, at, Math.min(8192, off + len - at));
                if (type.startsWith("audio/")) Thread.sleep(32);
            }
        } catch (Exception ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    /** The form field p, URL-decoded. */
    private static String form(String body) {
        for (String pair : body.split("&")) {
            if (pair.startsWith("p=")) {
                return URLDecoder.decode(pair.substring(2), UTF_8);
            }
        }
        throw new IllegalArgumentException("no form field p");
    }

    private synchronized String post(String path, String p, StringBuilder log) throws Exception {
        // /setup is AES with the built-in key; elsewhere Base64, or AES with the built-in or a site key
        boolean aes = path.equals("/setup");
        JSONObject req = aes ? json(decrypt(p, BUILT_IN_KEY)) : json(base64Decode(p));
        List<String> keys = new ArrayList<>(Arrays.asList(BUILT_IN_KEY));
        JSONArray sites = data.getJSONArray("sites");
        for (int i = 0; i < sites.length(); i++) {
            keys.add(sites.getJSONObject(i).optString("siteKey"));
        }
        for (int i = 0; req == null && !aes && i < keys.size(); i++) {
            req = json(decrypt(p, keys.get(i)));
            aes = req != null;
        }
        if (req == null) {
            throw new IllegalArgumentException("p does not decode");
        }
        String type = req.optString("type");
        for (String key : LOGGED) {
            if (req.has(key)) {
                log.append(' ').append(key).append('=').append(req.optString(key));
            }
        }
        JSONObject site = find(sites, "siteId", req.optString("siteId"));
        boolean wantAes = type.equals("siteInfo") || !type.equals("bookMark") && site != null && isAes(site);
        if (site != null && aes != wantAes) {
            throw new IllegalArgumentException(type + " not encoded as the client encodes it");
        }
        List<JSONObject> list = received.get(type);
        if (list == null) {
            received.put(type, list = new ArrayList<>());
        }
        list.add(req);
        Object reply = site == null ? refuse("Unknown site") : answer(type, req, site, log);
        if (reply instanceof JSONArray) {
            log.append(" -> lectures=").append(((JSONArray) reply).length());
        } else {
            log.append(" -> ").append(((JSONObject) reply).optString("resultCode"));
            for (String key : new String[] {"errorMsg", "studyId", "movieLastTime", "checkId"}) {
                if (((JSONObject) reply).has(key)) {
                    log.append(' ').append(key).append('=').append(((JSONObject) reply).optString(key));
                }
            }
        }
        String text = reply.toString();
        if (type.equals("siteInfo")) {
            return encrypt(text, BUILT_IN_KEY);
        }
        if (site == null || type.equals("bookMark") || type.equals("deleteFile") || !isAes(site)) {
            return Base64.getEncoder().encodeToString(text.getBytes(UTF_8));
        }
        boolean secret = (type.equals("courseInfo") || type.equals("lectureInfo")) && options(site).has("secretKey");
        return encrypt(text, secret ? options(site).getString("secretKey") : site.optString("siteKey"));
    }

    private Object answer(String type, JSONObject req, JSONObject site, StringBuilder log) throws Exception {
        String siteId = site.getString("siteId"), userId = req.optString("userId"), courseId = req.optString("courseId");
        JSONObject course = find(site.optJSONArray("courses"), "courseId", courseId);
        JSONObject lecture = course == null ? null : find(course.optJSONArray("lectures"), "lectureId", req.optString("lectureId"));
        JSONObject user = find(site.optJSONArray("users"), "userId", userId);
        JSONObject enrolment = user == null ? null : find(user.optJSONArray("courses"), "courseId", courseId);
        boolean courseOpen = course != null && (enrolment != null || userId.equals("sample"));
        boolean lectureOpen = lecture != null && (enrolment != null || lecture.optString("isSample").equalsIgnoreCase("true"));
        switch (type) {
            case "siteInfo":
            case "boolOpt":
                JSONObject r = copy(copy(ok(), site), options(site));
                String[] urls = {"managerUrl", "courseUrl", "lectureUrl", "loginUrl", "playLogUrl", "bookMarkUrl", "downloadUrl", "fileDeleteUrl"};
                for (String key : urls) {
                    r.put(key, url("/lms/" + key.substring(0, key.length() - 3).toLowerCase()));
                }
                return r.put("siteIcon", url("/icon.png")).put("siteSplash", url("/splash.png"));
            case "courseInfo":
                return courseOpen ? copy(copy(ok().put("siteId", siteId), course), enrolment) : refuse("No course " + courseId + " for " + userId);
            case "lectureInfo":
                if (!courseOpen) {
                    return refuse("No course " + courseId + " for " + userId);
                }
                JSONArray list = new JSONArray();
                JSONArray lectures = course.getJSONArray("lectures");
                for (int i = 0; i < lectures.length(); i++) {
                    JSONObject l = lectures.getJSONObject(i), last = lastLog(siteId, userId, l.getString("lectureId"), "start", "update", "finish");
                    int seconds = l.optInt("seconds");
                    JSONObject item = copy(new JSONObject().put("siteId", siteId).put("courseId", courseId)
                            .put("payId", course.optString("payId")).put("saleId", course.optString("saleId")), l);
                    item.put("lectureTime", String.format("%02d:%02d", seconds / 60, seconds % 60));
                    item.put("studyPercent", String.valueOf(last == null || seconds == 0 ? 0 : Math.min(100, Math.round(100 * last.optDouble("lastMediaTime", 0) / seconds))));
                    list.put(item.put("streamUrl", media(l.optString("streamUrl"))).put("downloadUrl", media(l.optString("downloadUrl"))));
                }
                return list;
            case "login":
                // "false" ends the session: nothing to check
                boolean known = user != null && user.optString("userPass").equals(req.optString("userPass"));
                return known || !req.optString("login").equals("true") ? ok() : refuse("Wrong ID or password.");
            case "playLog":
                String action = req.optString("action");
                if (action.equals("prepare")) {
                    if (!lectureOpen) {
                        return refuse("You cannot play this lecture.");
                    }
                    JSONObject last = lastLog(siteId, userId, lecture.getString("lectureId"), "start", "update", "finish");
                    double at = last == null ? 0 : last.optDouble("lastMediaTime", 0);
                    return ok().put("studyId", String.valueOf(++lastId)).put("streamUrl", media(lecture.optString("streamUrl")))
                            .put("lectureName", lecture.optString("lectureName")).put("subtitleUrl", "")
                            .put("movieLastTime", last == null ? "" : at == Math.floor(at) ? String.valueOf((long) at) : String.valueOf(at));
                }
                JSONObject start = action.equals("update") && !userId.isEmpty() ? lastLog(siteId, userId, null, "start") : null;
                if (start != null && !start.optString("deviceId").equals(req.optString("deviceId"))) {
                    refusedLogs.add(req);
                    return refuse("This account is playing on another device.");
                }
                return ok();
            case "bookMark":
                return ok();
            case "downloadProgress":
                if (!req.optString("checkId").equals("0")) {
                    if (req.optString("finished").equals("true")) {
                        downloads.put(siteId + "|" + userId + "|" + req.optString("lectureId"), req);
                    }
                    return ok();
                }
                boolean allowed = !options(site).optString("useDownload").equalsIgnoreCase("false");
                if (!lectureOpen || !allowed || lecture.optString("downloadUrl").isEmpty()) {
                    return refuse("This lecture cannot be downloaded.");
                }
                return ok().put("checkId", String.valueOf(++lastId));
            case "deleteFile":
                int deleted = 0;
                for (String id : req.optString("lectureId").split(",")) {
                    deleted += downloads.remove(siteId + "|" + userId + "|" + id) != null ? 1 : 0;
                }
                log.append(" deleted=").append(deleted);
                return ok();
            default:
                return refuse("Unknown type " + type);
        }
    }

    /** The latest accepted play log of that site, user and lecture (any lecture when null) with one of the actions. */
    private JSONObject lastLog(String siteId, String userId, String lectureId, String... actions) {
        List<JSONObject> logs = received("playLog");
        for (int i = logs.size() - 1; i >= 0; i--) {
            JSONObject l = logs.get(i);
            if (!refusedLogs.contains(l) && l.optString("siteId").equals(siteId) && l.optString("userId").equals(userId)
                    && (lectureId == null || l.optString("lectureId").equals(lectureId)) && Arrays.asList(actions).contains(l.optString("action"))) {
                return l;
            }
        }
        return null;
    }

    /** Media are silent 8 kHz mono 8-bit PCM WAV of the lecture's seconds, whatever the extension. */
    private void media(HttpExchange ex, String name, StringBuilder log) throws Exception {
        int seconds = -1;
        JSONArray sites = data.getJSONArray("sites");
        for (int i = 0; i < sites.length(); i++) {
            JSONArray courses = sites.getJSONObject(i).getJSONArray("courses");
            for (int j = 0; j < courses.length(); j++) {
                JSONArray lectures = courses.getJSONObject(j).getJSONArray("lectures");
                for (int k = 0; k < lectures.length(); k++) {
                    JSONObject l = lectures.getJSONObject(k);
                    if (name.equals(l.optString("streamUrl")) || name.equals(l.optString("downloadUrl"))) {
                        seconds = l.optInt("seconds");
                    }
                }
            }
        }
        if (seconds < 0) {
            throw new IllegalArgumentException("no such media");
        }
        int n = seconds * 8000;
        byte[] wav = new byte[44 + n];
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(UTF_8)).putInt(36 + n).put("WAVEfmt ".getBytes(UTF_8)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes(UTF_8)).putInt(n);
        Arrays.fill(wav, 44, wav.length, (byte) 0x80);
        int from = 0, to = wav.length - 1, code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        synchronized (this) { // kept as the type "media"
            received.computeIfAbsent("media", k -> new ArrayList<>()).add(new JSONObject().put("file", name).put("range", String.valueOf(range)));
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split(",")[0].trim().split("-", 2);
            if (r[0].isEmpty()) {
                from = Math.max(0, wav.length - Integer.parseInt(r[1]));
            } else {
                from = Integer.parseInt(r[0]);
                to = r[1].isEmpty() ? to : Math.min(to, Integer.parseInt(r[1]));
            }
            log.append(" range=").append(range);
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + wav.length);
                send(ex, log.append(" -> 416"), 416, "text/plain", new byte[0], 0, 0);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + wav.length);
        }
        log.append(" -> ").append(code).append(" bytes ").append(from).append('-').append(to).append('/').append(wav.length);
        send(ex, log, code, "audio/wav", wav, from, to - from + 1);
    }

    /** A plain one-colour PNG. */
    private static byte[] png(int w, int h, String colour) throws Exception {
        int rgb = Integer.parseInt(colour.substring(1), 16);
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    z.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws Exception {
        DataOutputStream d = new DataOutputStream(out);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(UTF_8));
        crc.update(body);
        d.writeInt(body.length);
        d.write(type.getBytes(UTF_8));
        d.write(body);
        d.writeInt((int) crc.getValue());
    }

    private String media(String file) {
        return file.isEmpty() ? "" : url("/media/" + file);
    }

    private static JSONObject options(JSONObject site) {
        return site.has("options") ? site.optJSONObject("options") : new JSONObject();
    }

    private static boolean isAes(JSONObject site) {
        return site.optString("encryptMethod", "AES").equalsIgnoreCase("aes");
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("resultCode", "101");
    }

    private static JSONObject refuse(String message) throws Exception {
        return new JSONObject().put("resultCode", "102").put("errorMsg", message);
    }

    private static JSONObject find(JSONArray array, String key, String value) throws Exception {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.getJSONObject(i).optString(key).equals(value)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    /** Copies src's keys into dst, less the data file's own structure. */
    private static JSONObject copy(JSONObject dst, JSONObject src) throws Exception {
        for (Iterator<String> it = src == null ? null : src.keys(); it != null && it.hasNext(); ) {
            String key = it.next();
            if (!NOT_SENT.contains(key)) {
                dst.put(key, src.get(key));
            }
        }
        return dst;
    }

    private static JSONObject json(String text) {
        try {
            return text == null ? null : new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }

    private static String base64Decode(String text) {
        try {
            return new String(Base64.getDecoder().decode(text.replaceAll("\\s", "")), UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** AES-256-CBC, key = SHA-256 of the password, random 16-byte IV before the ciphertext, Base64. */
    static String encrypt(String text, String password) throws Exception {
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        byte[] body = cipher(Cipher.ENCRYPT_MODE, password, iv).doFinal(text.getBytes(UTF_8));
        byte[] all = Arrays.copyOf(iv, 16 + body.length);
        System.arraycopy(body, 0, all, 16, body.length);
        return Base64.getEncoder().encodeToString(all);
    }

    /** null on any error. */
    static String decrypt(String text, String password) {
        try {
            byte[] all = Base64.getDecoder().decode(text.replaceAll("\\s", ""));
            return new String(cipher(Cipher.DECRYPT_MODE, password, Arrays.copyOf(all, 16)).doFinal(all, 16, all.length - 16), UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String password, byte[] iv) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(password.getBytes(UTF_8)), "AES"), new IvParameterSpec(iv));
        return c;
    }
}

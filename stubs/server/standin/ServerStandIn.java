package standin;

import com.google.gson.Gson;
import com.zenvilia.media.data.UmixData;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.Buffer;
import okio.ByteString;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the vendor's server and its SignalR hub, for local runs and tests. It serves a
 * content folder of plain files on 127.0.0.1 as the player expects (see DESIGN.md, "What the
 * server holds"): system files, playlists and songs encrypted on the way out, the rest as they
 * are, log uploads checked against the serials it holds, the update zip and apk, and the hub at
 * /playerupdates that pushes updates to a serial. Each request it answers is printed.
 * Run alone: java standin.ServerStandIn contentFolder [port]
 */
public class ServerStandIn extends Dispatcher implements Closeable {

    private static final String HUB = "playerupdates";
    private static final String RS = "\u001e";
    private static final String[] ENCRYPTED = {".param", ".evt", ".dnld", ".vevt", ".vdnld", ".m3u", ".s3u"};
    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    /** Held so that its level stays set: mockwebserver logs every request otherwise. */
    private static final Logger MOCK_LOG = Logger.getLogger(MockWebServer.class.getName());

    private final File folder;
    private final MockWebServer server = new MockWebServer();
    private final Map<String, List<String>> logLines = new ConcurrentHashMap<>();
    private final Set<WebSocket> hubClients = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "hub-ping");
        t.setDaemon(true);
        return t;
    });

    public ServerStandIn(File contentFolder) {
        folder = contentFolder;
        MOCK_LOG.setLevel(Level.WARNING);
        server.setDispatcher(this);
    }

    /** Starts on a free port. */
    public ServerStandIn start() throws IOException {
        return start(0);
    }

    public ServerStandIn start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
        pinger.scheduleAtFixedRate(() -> sendToHub("{\"type\":6}"), 10, 10, TimeUnit.SECONDS);
        return this;
    }

    /** The server address in the form of UmixData.ServerURL. */
    public String url() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    public String hubUrl() {
        return url() + HUB;
    }

    /** Sends each connected player an update whose target is this serial and whose summary is text. */
    public void push(String serial, String text) {
        Gson gson = new Gson();
        sendToHub("{\"type\":1,\"target\":" + gson.toJson(serial) + ",\"arguments\":[\"update\"," + gson.toJson(text) + "]}");
    }

    /** The decrypted log lines uploaded so far for this serial. */
    public List<String> receivedLogLines(String serial) {
        List<String> lines = logLines.get(serial);
        synchronized (logLines) {
            return lines == null ? new ArrayList<>() : new ArrayList<>(lines);
        }
    }

    @Override
    public void close() throws IOException {
        pinger.shutdownNow();
        for (WebSocket ws : hubClients) {
            ws.close(1000, null);
        }
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        MockResponse response;
        try {
            response = answer(request);
        } catch (Exception ex) {
            response = new MockResponse().setResponseCode(500).setBody("Error: " + ex);
        }
        System.out.println("server: " + request.getMethod() + " " + request.getPath() + " " + response.getStatus().replace("HTTP/1.1 ", ""));
        return response;
    }

    private MockResponse answer(RecordedRequest request) throws Exception {
        String target = request.getPath();
        int q = target.indexOf('?');
        String path = URLDecoder.decode((q < 0 ? target : target.substring(0, q)).replace("+", "%2B"), "UTF-8").replaceAll("/+", "/").replaceFirst("^/", "");
        Map<String, String> query = new HashMap<>();
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0].toLowerCase(), kv.length < 2 ? "" : URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        String lower = path.toLowerCase();
        if (lower.equals("postcrpl_logs/index.aspx") || lower.equals("postcrpl_logs/post_appoutput_log.aspx")) {
            return text(200, receiveLog(request.getBody().readUtf8()));
        }
        if (lower.equals("crcplayer_data.aspx")) {
            return file(new File(folder, query.get("sn") + ".zip"), "application/zip", false);
        }
        if (lower.equals("deletefile.aspx")) {
            File apk = new File(folder, "players/" + query.get("serialnumber") + "/" + query.get("fname"));
            return apk.isFile() && apk.delete() ? text(200, "success") : text(404, "");
        }
        // Negotiate is answered for any HTTP method, whereas an ASP.NET Core SignalR server
        // accepts negotiate only as a POST.
        if (lower.equals(HUB + "/negotiate")) {
            return text(200, "{\"negotiateVersion\":1,\"connectionId\":\"" + UUID.randomUUID() + "\",\"connectionToken\":\"" + UUID.randomUUID()
                    + "\",\"availableTransports\":[{\"transport\":\"WebSockets\",\"transferFormats\":[\"Text\",\"Binary\"]}]}")
                    .setHeader("Content-Type", "application/json");
        }
        if (lower.equals(HUB) && "websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
            return new MockResponse().withWebSocketUpgrade(new HubListener());
        }
        File f = new File(folder, path);
        if (!f.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
            return text(404, "");
        }
        boolean encrypt = lower.startsWith("emaster/");
        for (String ext : ENCRYPTED) {
            encrypt |= lower.endsWith(ext);
        }
        return file(f, lower.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream", encrypt);
    }

    private MockResponse file(File f, String contentType, boolean encrypt) throws Exception {
        if (!f.isFile()) {
            return text(404, "");
        }
        byte[] data = Files.readAllBytes(f.toPath());
        if (encrypt) {
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                key.append((char) ('A' + ThreadLocalRandom.current().nextInt(26)));
            }
            byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, key.toString()).doFinal(data);
            byte[] all = new byte[16 + cipherText.length];
            System.arraycopy(key.toString().getBytes(StandardCharsets.US_ASCII), 0, all, 0, 16);
            System.arraycopy(cipherText, 0, all, 16, cipherText.length);
            data = all;
        }
        // setBody sets Content-Length
        return new MockResponse().setHeader("Content-Type", contentType)
                .setHeader("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(f.lastModified())))
                .setBody(new Buffer().write(data));
    }

    private static MockResponse text(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "text/plain; charset=utf-8").setBody(body);
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "AES"),
                new IvParameterSpec(UmixData.SaltKeyForLogFiles.getBytes(StandardCharsets.US_ASCII)));
        return c;
    }

    /** Decrypts the uploaded lines, keeps them under the serial of the first, and answers. */
    private String receiveLog(String body) {
        List<String> lines = new ArrayList<>();
        for (String line : body.split("\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            try {
                lines.add(new String(cipher(Cipher.DECRYPT_MODE, UmixData.UniqueKeyForLogFiles).doFinal(Base64.getMimeDecoder().decode(line)), StandardCharsets.UTF_8));
            } catch (Exception ex) {
                lines.add(line);
            }
        }
        String prefix = "#PlayerSerialNumber=";
        String serial = !lines.isEmpty() && lines.get(0).startsWith(prefix) ? lines.get(0).substring(prefix.length()).trim() : "";
        synchronized (logLines) {
            logLines.computeIfAbsent(serial, s -> new ArrayList<>()).addAll(lines);
        }
        return !serial.isEmpty() && new File(folder, serial + ".param").isFile() ? "success" : "Error: invalid serial number";
    }

    private void sendToHub(String message) {
        for (WebSocket ws : hubClients) {
            ws.send(message + RS);
        }
    }

    /** One hub connection: JSON hub protocol, handshake first. */
    private class HubListener extends WebSocketListener {
        /** The Java client sends its messages as binary frames. */
        @Override
        public void onMessage(WebSocket ws, ByteString bytes) {
            onMessage(ws, bytes.utf8());
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            for (String message : text.split(RS)) {
                // Any first message counts as the handshake and gets an empty reply without the
                // requested protocol being read, whereas an ASP.NET Core SignalR server answers an
                // unsupported protocol with an error.
                if (!hubClients.contains(ws)) {
                    ws.send("{}" + RS);
                    hubClients.add(ws);
                } else if (message.replace(" ", "").contains("\"type\":7")) {
                    ws.close(1000, null);
                }
            }
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            hubClients.remove(ws);
            ws.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            hubClients.remove(ws);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            hubClients.remove(ws);
        }
    }

    public static void main(String[] args) throws Exception {
        ServerStandIn standIn = new ServerStandIn(new File(args[0])).start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Server stand-in at " + standIn.url() + ", hub at " + standIn.hubUrl());
        Thread.currentThread().join();
    }
}

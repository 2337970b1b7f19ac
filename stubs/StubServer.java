// StubServer: a stand-in for the podcast's feed host, its audio host and a Shoutcast stream with its
// status page, for the app's runs and tests. It is not part of the app.
// Run: java stubs/StubServer.java [port]   (from the project root; port 8765 by default; until killed)
// Tests: StubServer.start(8765) ... StubServer.stop().  Files are served from stubs/files.
//   GET /feed.xml          RSS 2.0 podcast feed of three episodes; enclosures point back at this server
//   GET /audio/<name>.mp3  stubs/files/<name>.mp3
//   GET /page.html         an HTML page (not audio)
//   GET /stream            the looped song.mp3 as an endless-looking Icy stream (stops after 60 s)
//   GET /7.html            Shoutcast v1 status page of that stream
//   anything else          404

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    static final Path FILES = Paths.get("stubs", "files");
    static final Path STREAM_FILE = FILES.resolve("song.mp3");
    /**
     * A fixed 32 is reported on the status page, and stream() never checks it, while a Shoutcast
     * server turns listeners away once full.
     */
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 128;            // kbit/s, the bitrate song.mp3 is encoded at
    static final long STREAM_MILLIS = 60_000;  // how long one /stream answer lasts
    static final int CHUNK = 2000;             // bytes written per step of the stream
    static final Pattern AUDIO = Pattern.compile("/audio/([\\w-]+\\.mp3)");

    // name, title, description, pubDate, itunes:duration
    static final String[][] EPISODES = {
        {"episode1", "Episode 1: Welcome", "A short hello from the stub host.",
            "Mon, 07 Dec 2026 10:00:00 GMT", "00:00:02"},
        {"episode2", "Episode 2: Second Steps", "The stub host takes a second step.",
            "Mon, 14 Dec 2026 10:00:00 GMT", "00:00:02"},
        {"episode3", "Episode 3: Last Call", "The last episode of the stub podcast.",
            "Mon, 21 Dec 2026 10:00:00 GMT", "00:00:02"},
    };

    static HttpServer server;
    static ExecutorService pool;
    // the stream's own state
    static int listeners;
    static int peak;
    static final Set<String> clients = new HashSet<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("StubServer listening on http://localhost:" + port + "/ (serving " + FILES.toAbsolutePath() + ")");
    }

    /** Starts listening on localhost:port; returns once listening. A no-op while already running. */
    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        synchronized (clients) {
            listeners = 0;
            peak = 0;
            clients.clear();
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StubServer");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", StubServer::handle);
        server.setExecutor(pool);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Matcher audio = AUDIO.matcher(path);
        try {
            if (path.equals("/feed.xml")) {
                send(ex, "application/rss+xml; charset=utf-8", feed(ex).getBytes(StandardCharsets.UTF_8));
            } else if (audio.matches() && Files.isRegularFile(FILES.resolve(audio.group(1)))) {
                send(ex, "audio/mpeg", Files.readAllBytes(FILES.resolve(audio.group(1))));
            } else if (path.equals("/page.html")) {
                send(ex, "text/html; charset=utf-8", ("<html><head><title>Stub page</title></head>"
                        + "<body><p>A web page, not an audio file.</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stream")) {
                stream(ex);
            } else if (path.equals("/7.html")) {
                send(ex, "text/html; charset=utf-8", status().getBytes(StandardCharsets.UTF_8));
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static String feed(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "localhost:" + server.getAddress().getPort();
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n"
                + "<title>Stub Podcast</title>\n<link>http://" + host + "/</link>\n"
                + "<description>A stand-in podcast for the app's runs and tests.</description>\n"
                + "<language>en</language>\n<itunes:author>Stub Host</itunes:author>\n");
        for (String[] e : EPISODES) {
            xml.append("<item>\n<title>").append(e[1]).append("</title>\n")
                    .append("<description>").append(e[2]).append("</description>\n")
                    .append("<pubDate>").append(e[3]).append("</pubDate>\n")
                    .append("<itunes:duration>").append(e[4]).append("</itunes:duration>\n")
                    .append("<enclosure url=\"http://").append(host).append("/audio/").append(e[0])
                    .append(".mp3\" type=\"audio/mpeg\" length=\"")
                    .append(Files.size(FILES.resolve(e[0] + ".mp3"))).append("\"/>\n</item>\n");
        }
        return xml.append("</channel>\n</rss>\n").toString();
    }

    /** Loops the bytes of song.mp3 at its bitrate until STREAM_MILLIS pass or the client goes. */
    static void stream(HttpExchange ex) throws IOException {
        byte[] audio = Files.readAllBytes(STREAM_FILE);
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.getResponseHeaders().set("icy-name", "Stub Radio");
        ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        // A Shoutcast v1 server answers with an ICY 200 OK status line and, when the client sends
        // Icy-MetaData: 1, sets icy-metaint and weaves title blocks into the audio. This stub
        // sends a plain HTTP 200 with a chunked body and never inserts metadata, whatever the
        // request asks.
        ex.sendResponseHeaders(200, 0);  // no length: chunked
        synchronized (clients) {
            peak = Math.max(peak, ++listeners);
            clients.add(ex.getRemoteAddress().getAddress().getHostAddress());
        }
        long end = System.currentTimeMillis() + STREAM_MILLIS;
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = 0; System.currentTimeMillis() < end; ) {
                int n = Math.min(CHUNK, audio.length - i);
                out.write(audio, i, n);
                out.flush();
                i = (i + n) % audio.length;
                Thread.sleep(n * 8L / BITRATE);  // bits / (kbit/s) = ms
            }
        } catch (IOException | InterruptedException e) {
            // the client closed the connection, or the server is stopping
        } finally {
            synchronized (clients) {
                listeners--;
            }
        }
    }

    /** CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE of the stream, as a Shoutcast v1 server gives them. */
    static String status() throws IOException {
        int up = Files.isRegularFile(STREAM_FILE) ? 1 : 0;
        String title = up == 1 ? songTitle(Files.readAllBytes(STREAM_FILE)) : "";
        synchronized (clients) {
            return "<html><body>" + listeners + "," + up + "," + peak + "," + MAX_LISTENERS + ","
                    + clients.size() + "," + BITRATE + "," + title + "</body></html>";
        }
    }

    /** The TIT2 frame of the file's ID3v2.3 tag, or "" when there is none. */
    static String songTitle(byte[] mp3) {
        if (mp3.length < 10 || mp3[0] != 'I' || mp3[1] != 'D' || mp3[2] != '3') {
            return "";
        }
        int end = 10 + ((mp3[6] & 0x7f) << 21 | (mp3[7] & 0x7f) << 14 | (mp3[8] & 0x7f) << 7 | (mp3[9] & 0x7f));
        for (int p = 10; p + 10 <= Math.min(end, mp3.length); ) {
            int size = ByteBuffer.wrap(mp3, p + 4, 4).getInt();
            if (size <= 0 || p + 10 + size > mp3.length) {
                break;  // padding, or a broken tag
            }
            if (new String(mp3, p, 4, StandardCharsets.ISO_8859_1).equals("TIT2")) {
                return new String(mp3, p + 11, size - 1, mp3[p + 10] == 0
                        ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_16).replace("\0", "");
            }
            p += 10 + size;
        }
        return "";
    }
}

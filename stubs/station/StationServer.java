/*
 * Stand-in for the station's web host (apps.radiohost.example, cdn.radiohost.example): HTTPS on
 * port 443 of this machine, answering from the files in stubs/, with the run's default SSL context.
 */
package station;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

/**
 * Serves HTTPS on loopback port 443 and routes each request by path: the given stream list, an
 * endless silent audio stream that can carry ICY title blocks cycling through titles.txt, an
 * artist lookup whose JSON holds an image URL only for names listed in artists.txt, image.png for
 * any .png path, and a contact-form POST that logs its fields and answers "success"; anything else
 * gets 404.
 */
public class StationServer {

    static final int METAINT = 8192;
    static final Path STUBS = Paths.get("stubs");
    private final Path streamList;
    private final HttpsServer server;

    /** Serves streamList as the station's stream list, and the other files of stubs/. */
    public StationServer(Path streamList) throws Exception {
        this.streamList = streamList;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        System.out.println("station: " + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI());
        if (path.endsWith("/streaming.dat")) {
            send(ex, Files.readAllBytes(streamList));
        } else if (path.startsWith("/apps/streams/")) {
            stream(ex);
        } else if (path.equals("/api")) {
            String artist = URLDecoder.decode(ex.getRequestURI().getRawQuery().replaceFirst("^artist=", ""), UTF_8).trim();
            boolean known = Files.readAllLines(STUBS.resolve("artists.txt")).stream().anyMatch(artist::equalsIgnoreCase);
            String image = known ? "https://cdn.radiohost.example/images/" + artist.replace(" ", "%20") + ".png" : "";
            send(ex, ("{\"artist\":{\"image\":[{\"#text\":\"\"},{\"#text\":\"\"},{\"#text\":\"" + image + "\"}]}}").getBytes(UTF_8));
        } else if (path.endsWith(".png")) {
            send(ex, Files.readAllBytes(STUBS.resolve("image.png")));
        } else if (path.endsWith("/email.php") && ex.getRequestMethod().equals("POST")) {
            for (String field : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                System.out.println("station: contact " + URLDecoder.decode(field, UTF_8));
            }
            send(ex, "success".getBytes(UTF_8));
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
        }
    }

    private void send(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** An endless stream of silence; with Icy-MetaData: 1, a title block after every METAINT bytes. */
    private void stream(HttpExchange ex) throws IOException {
        List<String> titles = Files.readAllLines(STUBS.resolve("titles.txt"));
        boolean metadata = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
        if (metadata) ex.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            for (int block = 0; ; block++) {
                out.write(new byte[METAINT]);
                if (metadata) {
                    // a new title every 20 blocks, that is every 5 seconds
                    byte[] text = ("StreamTitle='" + titles.get(block / 20 % titles.size()) + "';").getBytes(UTF_8);
                    int length = (text.length + 15) / 16;
                    out.write(length);
                    out.write(Arrays.copyOf(text, length * 16));
                }
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException listenerLeft) {
        }
    }
}

/*
 * Stand-in for the station's web host (apps.radiohost.example and cdn.radiohost.example): an HTTPS
 * server on this machine's port 443 that answers from the data files in its folder. The run points
 * the host names here with -Djdk.net.hosts.file=stubs/hosts and trusts stubs/station.p12.
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StationServer {

    static final int METAINT = 8192;
    private final Path dir;
    private final HttpsServer server;

    /** Serves the files of dir (streaming.dat, titles.txt, artists.txt, image.png, station.p12). */
    public StationServer(Path dir) throws Exception {
        this.dir = dir;
        char[] password = "station".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("station.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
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
            send(ex, "text/plain", Files.readAllBytes(dir.resolve("streaming.dat")));
        } else if (path.startsWith("/apps/streams/")) {
            stream(ex);
        } else if (path.equals("/api")) {
            String artist = URLDecoder.decode(ex.getRequestURI().getRawQuery().replaceFirst("^artist=", ""), StandardCharsets.UTF_8);
            boolean known = Files.readAllLines(dir.resolve("artists.txt")).stream().anyMatch(artist.trim()::equalsIgnoreCase);
            String image = known ? "https://cdn.radiohost.example/images/" + URLEncoder.encode(artist.trim(), StandardCharsets.UTF_8).replace("+", "%20") + ".png" : "";
            String json = "{\"artist\":{\"image\":[{\"#text\":\"\",\"size\":\"small\"},{\"#text\":\"\",\"size\":\"medium\"},{\"#text\":\"" + image + "\",\"size\":\"large\"}]}}";
            send(ex, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith(".png")) {
            send(ex, "image/png", Files.readAllBytes(dir.resolve("image.png")));
        } else if (path.endsWith("/email.php") && ex.getRequestMethod().equals("POST")) {
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : form.split("&")) System.out.println("station: contact " + URLDecoder.decode(field, StandardCharsets.UTF_8));
            send(ex, "text/plain", "success".getBytes(StandardCharsets.UTF_8));
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
        }
    }

    private void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** An endless stream of silence; with Icy-MetaData: 1, a title block after every METAINT bytes. */
    private void stream(HttpExchange ex) throws IOException {
        List<String> titles = Files.readAllLines(dir.resolve("titles.txt"));
        boolean metadata = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
        if (metadata) ex.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
        ex.getResponseHeaders().set("Content-Type", "audio/aac");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            for (int block = 0; ; block++) {
                out.write(new byte[METAINT]);
                if (metadata) {
                    // a new title every 20 blocks, that is every 5 seconds
                    byte[] text = ("StreamTitle='" + titles.get(block / 20 % titles.size()) + "';").getBytes(StandardCharsets.UTF_8);
                    int length = (text.length + 15) / 16;
                    out.write(length);
                    out.write(Arrays.copyOf(text, length * 16));
                }
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("station: listener left");
        }
    }
}

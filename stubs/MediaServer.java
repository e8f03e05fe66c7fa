/*
 * Sets up a media root, serves it over HTTPS and maps each request to a path under that root. main
 * sets root, which handle and download rely on, before the server starts, and builds the TLS
 * context from the JKS keystore with one password for both the store and its key. handle
 * normalizes the request path, refuses with 403 any path that leaves root, then chooses by method
 * and by whether the path is a folder or a file; answer sends an empty body with length -1,
 * meaning no body.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's media server, HTTPS on port 4434, answering only what MediaRepository and
 * NetworkUtils ask: HEAD / (the discovery), GET /folder/ (a JSON array of the folder's file names),
 * GET /folder/name (the file, which ExoPlayer streams) and POST /folder/ with a form field "url"
 * (the server downloads that file into the folder; 502 when it cannot).
 * Run: java stubs/MediaServer.java media-root keystore.jks password, as StandIns does. A missing
 * folder "Music" is made with three short tones.
 */
public class MediaServer {

    private static Path root;

    public static void main(String[] args) throws Exception {
        root = Paths.get(args[0]).toAbsolutePath();
        Path music = root.resolve("Music");
        if (!Files.isDirectory(music)) {
            Files.createDirectories(music);
            writeTone(music.resolve("Morning Tone.wav"), 440);
            writeTone(music.resolve("Noon Tone.wav"), 523);
            writeTone(music.resolve("Evening Tone.wav"), 659);
        }
        char[] password = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 4434), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", MediaServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        Path path = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!path.startsWith(root)) {
            answer(exchange, 403, null, new byte[0]);
        } else if (method.equals("HEAD") && path.equals(root)) {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        } else if (method.equals("GET") && Files.isDirectory(path)) {
            String names;
            try (Stream<Path> files = Files.list(path)) {
                names = files.map(f -> "\"" + f.getFileName().toString().replace("\"", "\\\"") + "\"")
                        .sorted().collect(Collectors.joining(",", "[", "]"));
            }
            answer(exchange, 200, "application/json", names.getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("GET") && Files.isRegularFile(path)) {
            answer(exchange, 200, "audio/wav", Files.readAllBytes(path));
        } else if (method.equals("POST") && Files.isDirectory(path)) {
            download(exchange, path);
        } else {
            answer(exchange, 404, null, new byte[0]);
        }
    }

    private static void download(HttpExchange exchange, Path folder) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String url = null;
        for (String pair : form.split("&")) {
            if (pair.startsWith("url=")) url = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
        }
        try {
            URI uri = URI.create(url);
            Path target = folder.resolve(Paths.get(uri.getPath()).getFileName().toString());
            try (InputStream in = uri.toURL().openStream()) {
                Files.copy(in, target);
            }
            answer(exchange, 200, null, new byte[0]);
        } catch (Exception e) {
            answer(exchange, 502, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Writes a WAV file of one second of a sine tone: 8 kHz, 16-bit mono. */
    private static void writeTone(Path file, double hertz) throws IOException {
        int rate = 8000;
        ByteBuffer wav = ByteBuffer.allocate(44 + rate * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + rate * 2).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(rate * 2);
        for (int i = 0; i < rate; i++) {
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * hertz * i / rate)));
        }
        Files.write(file, wav.array());
    }
}

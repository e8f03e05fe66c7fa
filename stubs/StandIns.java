package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Starts the stand-in servers for the start and the tests: GraphHopper in this JVM, and the media
 * server, on a fresh folder and with the certificate that stubs/services made, in a JVM of its own,
 * whose TLS is the JDK's own rather than the Conscrypt that Robolectric installs.
 */
public class StandIns {

    private static HttpServer graphHopper;
    private static Process media;
    private static boolean mediaFolderMade;

    public static synchronized void start() throws Exception {
        if (graphHopper == null) graphHopper = GraphHopper.start(8989);
        if (media != null) return;
        Path folder = Paths.get("target/stubs/media");
        if (!mediaFolderMade && Files.exists(folder)) {
            try (Stream<Path> files = Files.walk(folder)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        mediaFolderMade = true;
        media = new ProcessBuilder("java", "-Djdk.net.hosts.file=stubs/hosts", "stubs/MediaServer.java",
                folder.toString(), "target/stubs/server.jks", "changeit").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(media::destroy));
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", 4434)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(200);
            }
        }
        throw new IllegalStateException("the media server did not start");
    }

    /** Stops the media server, as if it could not be reached; start() brings it back. */
    public static synchronized void stopMedia() throws InterruptedException {
        media.destroy();
        media.waitFor();
        media = null;
    }
}

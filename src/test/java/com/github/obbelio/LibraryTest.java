package com.github.obbelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.github.axet.threads.RecursiveThreadExecutor;
import com.github.axet.vget.vhs.YoutubeInfo;
import com.github.axet.wget.info.DownloadInfo;
import com.github.axet.wget.info.ex.DownloadError;
import com.github.axet.wget.info.ex.DownloadRetry;
import com.github.obbelio.threads.RecursiveThreadTasks;
import com.github.obbelio.vget.vhs.YouTubeQParser;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The two classes copied from vget and threads, run through the real libraries. */
public class LibraryTest {

    /**
     * The server's handler reads the static itags on each request, so tests in this class share
     * state and must set itags before extracting.
     */
    private static HttpServer youtube;
    /** The itags of the streams that the stand-in watch page lists. */
    private static String[] itags;

    /** A stand-in watch page at www.youtube.com:80 that lists one link per itag for the asked video. */
    @BeforeClass
    public static void startYoutube() throws Exception {
        // Binding port 80 needs that port to be free, and on some systems it also needs extra
        // rights, or create throws and no test here runs.
        youtube = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        youtube.createContext("/watch", exchange -> {
            // The id is the query with every "v=" removed: "v=abc" gives "abc", which comes back
            // inside each link.
            String id = exchange.getRequestURI().getQuery().replace("v=", "");
            StringJoiner map = new StringJoiner(",");
            for (String itag : itags) {
                String link = "http://www.youtube.com/videoplayback?id=" + id + "&itag=" + itag;
                map.add("url=" + URLEncoder.encode(link, StandardCharsets.UTF_8) + "&itag=" + itag + "&sig=s" + itag);
            }
            // With no itags the args object is empty and has no url_encoded_fmt_stream_map key at
            // all, which is the page the retry test expects extract to retry on.
            String page = "<html><script>var args = {"
                    + (itags.length == 0 ? "" : "\"url_encoded_fmt_stream_map\":\"" + map + "\"") + "};</script></html>";
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // The length is known in advance, so it is sent as a fixed Content-Length rather than
            // chunked.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        youtube.start();
    }

    @AfterClass
    public static void stopYoutube() {
        youtube.stop(0);
    }

    private static DownloadInfo extract(YoutubeInfo info, YoutubeInfo.YoutubeQuality quality) {
        // Each call builds a fresh parser for the asked quality, with an AtomicBoolean that starts
        // false and nothing sets, and a Runnable that does nothing.
        return new YouTubeQParser(quality).extract(info, new AtomicBoolean(), () -> { });
    }

    @Test
    public void extractGivesTheLinkOfTheAskedQuality() throws Exception {
        // Two streams are listed; asking for p360 has to pick itag 18, and the expected source
        // shows its sig value s18 turned into a signature parameter.
        itags = new String[]{"22", "18"};
        YoutubeInfo info = new YoutubeInfo(new URL("http://www.youtube.com/watch?v=abc"));

        DownloadInfo download = extract(info, YoutubeInfo.YoutubeQuality.p360);

        assertEquals("http://www.youtube.com/videoplayback?id=abc&itag=18&signature=s18", download.getSource().toString());
        // extract also stores the same DownloadInfo and the chosen quality on the YoutubeInfo it
        // was given.
        assertSame(download, info.getInfo());
        assertEquals(YoutubeInfo.YoutubeQuality.p360, ((YoutubeInfo.StreamCombined) info.getVideoQuality()).vq);
    }

    @Test
    public void extractRetriesWithoutLinksAndFailsWithoutTheQuality() throws Exception {
        // An empty page must end in DownloadRetry, while a page whose links lack the asked
        // quality, p1080 against itags 22 and 18, must end in DownloadError.
        itags = new String[0];
        assertThrows(DownloadRetry.class,
                () -> extract(new YoutubeInfo(new URL("http://www.youtube.com/watch?v=new")), YoutubeInfo.YoutubeQuality.p360));

        itags = new String[]{"22", "18"};
        assertThrows(DownloadError.class,
                () -> extract(new YoutubeInfo(new URL("http://www.youtube.com/watch?v=abc")), YoutubeInfo.YoutubeQuality.p1080));
    }

    @Test
    public void recursiveThreadTasksWaitsUntilAllTasksAreDone() throws Exception {
        // The counter is atomic because the five tasks run on the executor's threads, not on the
        // test thread.
        RecursiveThreadExecutor executor = new RecursiveThreadExecutor(2);
        RecursiveThreadTasks tasks = new RecursiveThreadTasks(executor);
        AtomicInteger done = new AtomicInteger();
        for (int i = 0; i < 5; i++) {
            tasks.execute(() -> {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                done.incrementAndGet();
            });
        }

        // Blocks until the tasks are done; the check of 5 below shows that none was still sleeping
        // when it returned.
        tasks.waitTermination();

        assertEquals(5, done.get());
        executor.close();
    }
}

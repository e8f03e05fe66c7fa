/*
 * Checks the Media screen against the media server started by StandIns, whose Music folder is the
 * MUSIC directory on disk. Before each test the playback service is bound and the main screen
 * opens Media from its drawer, so the list and the player share the service's session.
 * untilListAndPlaylist waits until the shown rows and the player's queue both match the
 * directory's sorted files, and the tests then tap, shuffle, download, change the background
 * setting or send a bad playlist. The last tests check NetworkUtils' choice of addresses and the
 * error shown when the media server is down.
 */
package info.garteria.ypitapp;

import static info.garteria.ypitapp.TestSupport.bindMediaService;
import static info.garteria.ypitapp.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;
import androidx.media3.session.SessionToken;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.common.util.concurrent.ListenableFuture;
import com.sun.net.httpserver.HttpServer;

import info.garteria.ypitapp.ui.media.MediaPlaybackService;
import info.garteria.ypitapp.utils.NetworkUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.StandIns;

/** Jobs 12 to 17: the server's Music folder listed, played, shuffled and filled, and its settings. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /**
     * The tests read this directory as the server's folder: rows are compared with its sorted file
     * names, and a download must write its file here.
     */
    private static final File MUSIC = new File("target/stubs/media/Music");

    private ServiceController<MediaPlaybackService> service;
    private MainActivity activity;

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    @Before
    public void bindServiceAndOpenMedia() {
        // The service is bound before Media opens, so the fragment finds a session to connect to.
        service = bindMediaService();
        openMedia();
    }

    /** Releases the service's session, which media3 keeps in a registry of its own. */
    @After
    public void destroyService() {
        service.destroy();
    }

    /** Opens Media from the drawer of the main screen. */
    private void openMedia() {
        activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("username", "ann")).setup().get();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_media, 0);
        // The list view exists only once the Media fragment's view has been created.
        until(() -> activity.findViewById(R.id.recyclerViewMedia) != null);
    }

    private Player player() {
        // The player of the service's first session is the one the fragment's controller drives.
        return service.get().getSessions().get(0).getPlayer();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recyclerViewMedia);
    }

    private TextView gallery() {
        return activity.findViewById(R.id.textGallery);
    }

    /**
     * Only rows laid out as children are read, so this matches the folder only while all its rows
     * fit on screen.
     */
    private List<String> shownTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.add(((TextView) list().getChildAt(i).findViewById(R.id.media_title)).getText().toString());
        }
        return titles;
    }

    private static List<String> filesOnServer() {
        String[] names = MUSIC.list();
        // Sorted, as the shown rows are expected in the same order; list returns null when MUSIC
        // is not a directory.
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    /** Waits until the list shows the folder and the service holds it as its playlist. */
    private void untilListAndPlaylist() {
        until(() -> shownTitles().equals(filesOnServer()) && player().getMediaItemCount() == filesOnServer().size());
    }

    /**
     * Types the URL, submits, and confirms the dialog that asks before the download starts.
     */
    private void download(String url) {
        activity.<TextView>findViewById(R.id.downloadUrlEditText).setText(url);
        activity.findViewById(R.id.submitDownloadButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** A file server on this machine, from which the media server downloads. */
    private static HttpServer fileServer() throws Exception {
        // Port 0 lets the system pick a free port, which callers read back through
        // getAddress().getPort().
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The served bytes are those of Noon Tone.wav, so the new file is a playable tone.
        byte[] tone = Files.readAllBytes(new File(MUSIC, "Noon Tone.wav").toPath());
        files.createContext("/new-tone.wav", exchange -> {
            exchange.sendResponseHeaders(200, tone.length);
            exchange.getResponseBody().write(tone);
            exchange.close();
        });
        files.start();
        return files;
    }

    @Test
    public void musicFolderOfTheServerIsListed() {
        untilListAndPlaylist();
        assertTrue(shownTitles().containsAll(Arrays.asList("Evening Tone.wav", "Morning Tone.wav", "Noon Tone.wav")));
    }

    @Test
    public void tappingAnItemPlaysItInThePlayerViewUntilTheQueueEnds() {
        untilListAndPlaylist();
        list().getChildAt(1).performClick();
        until(() -> player().getCurrentMediaItemIndex() == 1 && player().isPlaying());
        assertEquals(shownTitles().get(1), player().getCurrentMediaItem().mediaId);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_view).getVisibility());
        assertEquals(View.GONE, list().getVisibility());

        // With repeat off the queue can end; then the player must hide, the list come back, and
        // MainActivity log that playback finished.
        player().setRepeatMode(Player.REPEAT_MODE_OFF);
        until(() -> player().getPlaybackState() == Player.STATE_ENDED);
        until(() -> list().getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.player_view).getVisibility());
        assertEquals("Media playback finished", ShadowLog.getLogsForTag("MainActivity").get(0).msg);
    }

    @Test
    public void shuffleTogglesAndANewServiceRestoresIt() {
        untilListAndPlaylist();
        activity.findViewById(R.id.shuffleButton).performClick();
        until(() -> player().getShuffleModeEnabled());

        service.destroy();
        // Runs the @Before method again, replacing service and activity, so the new service must
        // have kept shuffle on from the last one.
        bindServiceAndOpenMedia();
        until(() -> !service.get().getSessions().isEmpty());
        assertTrue(player().getShuffleModeEnabled());
    }

    @Test
    public void confirmedDownloadLandsInTheFolderAndTheListReloads() throws Exception {
        untilListAndPlaylist();
        HttpServer files = fileServer();
        // The media server fetches this localhost URL itself, so it must run on the same machine
        // as the test.
        download("http://localhost:" + files.getAddress().getPort() + "/new-tone.wav");
        until(() -> shownTitles().contains("new-tone.wav"));
        files.stop(0);
        // The file is left on disk, and later listings include it, since they are compared with
        // the directory.
        assertTrue(new File(MUSIC, "new-tone.wav").isFile());
        assertEquals("Download successful!", gallery().getText().toString());
    }

    @Test
    public void playInBackgroundSettingDecidesWhetherTheServiceStops() {
        untilListAndPlaylist();
        // A long click on the submit button opens the settings dialog, which lists one choice.
        activity.findViewById(R.id.submitDownloadButton).performLongClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        until(() -> choices.getChildCount() == 1);
        // The first click turns play-in-background on, as the saved preference shows; the second
        // click below turns it off.
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        assertTrue(activity.getSharedPreferences(MediaPlaybackService.PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(MediaPlaybackService.KEY_PLAY_IN_BACKGROUND, false));

        player().play();
        // While playing with the setting on, removing the task must leave the service running;
        // with it off, the service stops itself.
        service.get().onTaskRemoved(null);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        choices.performItemClick(choices.getChildAt(0), 0, 0);
        service.get().onTaskRemoved(null);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void networkUtilsPicksTheLanOrTheOutsideAddressByTheWifiAddress() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With no Wi-Fi connection both the database and the media server are reached by their
        // outside addresses.
        assertTrue(NetworkUtils.getDatabaseUrl(context).startsWith("jdbc:mysql://db-host.example:3306/ypit?"));
        assertEquals("https://app-server.example:4434/", NetworkUtils.findServerUrl(context));

        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.88.50"));
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setConnectionInfo(info);
        assertTrue(NetworkUtils.getDatabaseUrl(context).startsWith("jdbc:mysql://192.168.88.24:3306/ypit?"));
        // A server answering on port 80 is started for the LAN case, after which findServerUrl
        // must give the plain http address on the default port.
        HttpServer lan = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        lan.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        lan.start();
        try {
            assertEquals("http://app-server.example/", NetworkUtils.findServerUrl(context));
        } finally {
            lan.stop(0);
        }
    }

    @Test
    public void emptyOrFailedDownloadsBadPlaylistsAndAMissingServerAreReported() throws Exception {
        untilListAndPlaylist();
        // A blank URL counts as empty and shows an error on the field's layout instead of starting
        // a download.
        activity.<TextView>findViewById(R.id.downloadUrlEditText).setText(" ");
        activity.findViewById(R.id.submitDownloadButton).performClick();
        assertEquals("URL cannot be empty", ((TextInputLayout) activity.findViewById(R.id.downloadUrlLayout)).getError().toString());

        HttpServer files = fileServer();
        // No context of the file server matches /missing.wav, so it answers 404 and the download
        // must be reported as failed.
        download("http://localhost:" + files.getAddress().getPort() + "/missing.wav");
        until(() -> "Download failed.".equals(gallery().getText().toString()));
        files.stop(0);

        // A separate controller sends the custom command straight to the service, without going
        // through the fragment.
        ListenableFuture<MediaController> future = new MediaController.Builder(activity,
                new SessionToken(activity, new ComponentName(activity, MediaPlaybackService.class))).buildAsync();
        until(future::isDone);
        Bundle args = new Bundle();
        // Two uris come with one media id, and the second uri is no URL; the service must answer
        // RESULT_ERROR_BAD_VALUE and keep the folder's playlist.
        args.putStringArrayList("uris", new ArrayList<>(Arrays.asList("https://app-server.example:4434/Music/a.wav", "b")));
        args.putStringArrayList("media_ids", new ArrayList<>(Arrays.asList("a.wav")));
        ListenableFuture<SessionResult> result = future.get().sendCustomCommand(
                new SessionCommand(MediaPlaybackService.COMMAND_SET_PLAYLIST, Bundle.EMPTY), args);
        until(result::isDone);
        assertEquals(SessionResult.RESULT_ERROR_BAD_VALUE, result.get().resultCode);
        assertEquals(filesOnServer().size(), player().getMediaItemCount());

        // With the media server stopped, opening Media must report it missing; it is started again
        // in finally so later tests find it.
        StandIns.stopMedia();
        try {
            openMedia();
            until(() -> "Error: Server not found.".equals(gallery().getText().toString()));
        } finally {
            StandIns.start();
        }
    }
}

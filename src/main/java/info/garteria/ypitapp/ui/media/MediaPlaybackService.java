/*
 * Runs the app's media session: an ExoPlayer wrapped in a MediaSession that controllers such as
 * MediaFragment connect to. Playlists arrive as the custom command COMMAND_SET_PLAYLIST, whose
 * Bundle carries parallel "uris" and "media_ids" lists. The current item index, position and
 * shuffle flag are saved to shared preferences when the task is removed or the service is
 * destroyed. On create only shuffle is restored, and the saved index and position are used when a
 * controller asks to resume playback. The "play in background" preference, written by the
 * fragment's settings dialog, decides whether playback survives task removal.
 */
package info.garteria.ypitapp.ui.media;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.util.Log;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionResult;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

public class MediaPlaybackService extends MediaSessionService {
    private MediaSession mediaSession = null;
    private ExoPlayer player = null;

    /**
     * Both the fragment and this service build their SessionCommand from this action string, so
     * the two must stay equal.
     */
    public static final String COMMAND_SET_PLAYLIST = "info.garteria.ypitapp.SET_PLAYLIST";
    public static final String PREFS_NAME = "MediaPrefs";
    public static final String KEY_PLAY_IN_BACKGROUND = "playInBackground";
    private static final String KEY_SHUFFLE_MODE = "shuffleMode";
    private static final String KEY_LAST_MEDIA_INDEX = "lastMediaIndex";
    private static final String KEY_LAST_MEDIA_POSITION = "lastMediaPosition";
    private static final String TAG = "MediaPlaybackService";

    @Override
    public void onCreate() {
        super.onCreate();
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this);
        // The true flag lets the player manage audio focus, and the noisy-audio setting pauses
        // playback when the audio output becomes noisy, such as when headphones are unplugged.
        player = new ExoPlayer.Builder(this)
                        .setAudioAttributes(AudioAttributes.DEFAULT, true)
                        .setHandleAudioBecomingNoisy(true)
                        .setMediaSourceFactory(new DefaultMediaSourceFactory(this).setDataSourceFactory(dataSourceFactory))
                        .build();
        mediaSession = new MediaSession.Builder(this, player)
                .setCallback(new CustomMediaSessionCallback())
                .build();
        // Repeat-all makes the playlist wrap to its first item after the last.
        player.setRepeatMode(Player.REPEAT_MODE_ALL);
        loadLastPlayerState();
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return mediaSession;
    }

    @Override
    public void onTaskRemoved(@Nullable Intent rootIntent) {
        // The state is saved before any release below, while the player still reports its current
        // index and position.
        saveLastPlayerState();
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        boolean playInBackground = prefs.getBoolean(KEY_PLAY_IN_BACKGROUND, false);
        if (player == null) {
            return;
        }
        // The service stops unless the player is set to play and background playback is allowed.
        // Paused playback is always stopped, whatever the preference says.
        if (!player.getPlayWhenReady() || !playInBackground) {
            player.release();
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        saveLastPlayerState();
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * Saves the current index, position in milliseconds and shuffle flag; onPlaybackResumption
     * reads the index and position, and loadLastPlayerState reads shuffle.
     */
    private void saveLastPlayerState() {
        if (player == null) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_LAST_MEDIA_INDEX, player.getCurrentMediaItemIndex());
        editor.putLong(KEY_LAST_MEDIA_POSITION, player.getCurrentPosition());
        editor.putBoolean(KEY_SHUFFLE_MODE, player.getShuffleModeEnabled());
        editor.apply();
    }

    /**
     * Only shuffle is restored here, because the player starts with no items; index and position
     * are applied later through onPlaybackResumption.
     */
    private void loadLastPlayerState() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        boolean shuffleMode = prefs.getBoolean(KEY_SHUFFLE_MODE, false);
        player.setShuffleModeEnabled(shuffleMode);
    }

    /**
     * Makes the session accept the playlist command, handles it, and answers resumption requests.
     */
    private class CustomMediaSessionCallback implements MediaSession.Callback {
        @Override
        public MediaSession.ConnectionResult onConnect(MediaSession session, MediaSession.ControllerInfo controller) {
            // The default result is extended rather than replaced, so controllers keep the
            // standard commands and also gain the playlist command; without it, the session would
            // reject the fragment's sendCustomCommand.
            MediaSession.ConnectionResult connectionResult = MediaSession.Callback.super.onConnect(session, controller);
            SessionCommand customCommand = new SessionCommand(COMMAND_SET_PLAYLIST, Bundle.EMPTY);
            SessionCommands availableSessionCommands = connectionResult.availableSessionCommands.buildUpon()
                    .add(customCommand)
                    .build();

            return MediaSession.ConnectionResult.accept(
                    availableSessionCommands, connectionResult.availablePlayerCommands
            );
        }

        @Override
        public ListenableFuture<SessionResult> onCustomCommand(MediaSession session, MediaSession.ControllerInfo controller, SessionCommand command, Bundle args) {

            if (COMMAND_SET_PLAYLIST.equals(command.customAction)) {
                ArrayList<String> uris = args.getStringArrayList("uris");
                ArrayList<String> mediaIds = args.getStringArrayList("media_ids");

                // The two lists are matched by index, so a size mismatch rejects the whole command
                // rather than pairing ids with the wrong URIs.
                if (player != null && uris != null && mediaIds != null && uris.size() == mediaIds.size()) {

                    List<MediaItem> playlist = new ArrayList<>();
                    for (int i = 0; i < uris.size(); i++) {
                        String uri = uris.get(i);
                        String mediaId = mediaIds.get(i);

                        // Items with an empty URI are dropped without shifting the rest, so later
                        // items keep their relative order.
                        if (uri != null && !uri.isEmpty()) {
                            Log.d(TAG, "Reconstructing MediaItem: ID='" + mediaId + "', URI='" + uri + "'");
                            MediaItem mediaItem = new MediaItem.Builder()
                                    .setUri(uri)
                                    .setMediaId(mediaId)
                                    .build();
                            playlist.add(mediaItem);
                        } else {
                            Log.w(TAG, "Skipping item with null or empty URI string.");
                        }
                    }

                    if (playlist.isEmpty()) {
                        Log.e(TAG, "Playlist is empty after reconstruction. Cannot play.");
                        return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_BAD_VALUE));
                    }

                    Log.i(TAG, "Setting " + playlist.size() + " media items on the player.");
                    // Replaces the whole playlist and prepares it without calling play, so
                    // playback starts only when a controller seeks and plays, as the fragment's
                    // item click does.
                    player.setMediaItems(playlist);
                    player.prepare();
                    return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
                } else {
                    Log.e(TAG, "Received invalid or mismatched data in custom command.");
                    return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_BAD_VALUE));
                }
            }
            return MediaSession.Callback.super.onCustomCommand(session, controller, command, args);
        }

        @Override
        public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onPlaybackResumption(
                MediaSession mediaSession, MediaSession.ControllerInfo controller) {
            // Resumption works only while the player still holds items; the saved index and
            // position are then applied to them. Example: a saved index of 2 and position of 30000
            // resumes the third item at 30 seconds.
            if (player.getMediaItemCount() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                int lastIndex = prefs.getInt(KEY_LAST_MEDIA_INDEX, 0);
                long lastPosition = prefs.getLong(KEY_LAST_MEDIA_POSITION, 0);
                List<MediaItem> mediaItems = new ArrayList<>();
                for (int i = 0; i < player.getMediaItemCount(); i++) {
                    mediaItems.add(player.getMediaItemAt(i));
                }
                MediaSession.MediaItemsWithStartPosition result = new MediaSession.MediaItemsWithStartPosition(
                        mediaItems,
                        lastIndex,
                        lastPosition
                );
                return Futures.immediateFuture(result);
            } else {
                return Futures.immediateFailedFuture(new UnsupportedOperationException("Playback resumption not supported without media items"));
            }
        }
    }
}

/*
 * Shows a list of media items, plays them through a media session service, and starts downloads
 * into a chosen folder. The activity-scoped MediaViewModel finds the server and fetches items on a
 * worker thread, then publishes them as LiveData. Each onStart connects a MediaController to
 * MediaPlaybackService asynchronously, and onStop releases it. Because the item list and the
 * controller can arrive in either order, both paths call onMediaItemsLoaded, which fills the
 * adapter and sends the playlist to the service as a custom command. The host activity must
 * implement OnMediaFragmentInteractionListener so it can be told when playback reaches its end.
 */
package info.garteria.ypitapp.ui.media;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionToken;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import info.garteria.ypitapp.data.MediaRepository;
import info.garteria.ypitapp.databinding.FragmentMediaBinding;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class MediaFragment extends Fragment {

    private static final String TAG = "MediaFragment";

    /**
     * Set in onCreateView and cleared in onDestroyView, so every LiveData or player callback
     * checks it for null before touching views.
     */
    private FragmentMediaBinding binding;

    private MediaViewModel mediaViewModel;

    /**
     * Null until the controller future completes and again after onStop, so click handlers skip
     * their work while it is null.
     */
    private MediaController mediaController;
    /**
     * Kept so onStop can release the pending or finished controller, even if it has not connected
     * yet.
     */
    private ListenableFuture<MediaController> controllerFuture;
    private MediaListAdapter adapter;

    private OnMediaFragmentInteractionListener mListener;

    public interface OnMediaFragmentInteractionListener {
        void onMediaPlaybackFinished();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host is checked here, at attach time, so a host that does not implement the listener
        // fails immediately rather than when playback ends.
        if (context instanceof OnMediaFragmentInteractionListener) {
            mListener = (OnMediaFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnMediaFragmentInteractionListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        binding = FragmentMediaBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupRecyclerView();
        initializeViewModel();

        binding.submitDownloadButton.setOnClickListener(v -> {
            String downloadUrl = binding.downloadUrlEditText.getText().toString().trim();
            if (downloadUrl.isEmpty()) {
                binding.downloadUrlLayout.setError("URL cannot be empty");
                return;
            }
            binding.downloadUrlLayout.setError(null);

            // Falls back to the "Music" folder when the spinner has no selection, which is the
            // same folder loaded first in initializeViewModel.
            String selectedFolder = binding.spinnerFolders.getSelectedItem() != null
                    ? binding.spinnerFolders.getSelectedItem().toString()
                    : "Music";

            // The download runs only after the user confirms; the URL field is cleared only on
            // "Yes", so cancelling keeps the text for editing.
            new AlertDialog.Builder(requireContext())
                    .setTitle("Confirm Download")
                    .setMessage("Are you sure you want to download this file into the '" + selectedFolder + "' playlist folder?")
                    .setPositiveButton("Yes, Download", (dialog, which) -> {
                        mediaViewModel.downloadMedia(downloadUrl, selectedFolder);
                        binding.downloadUrlEditText.setText("");
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        });

        // A long press on the download button opens the playback settings; returning true consumes
        // the press so a normal click does not also fire.
        binding.submitDownloadButton.setOnLongClickListener(v -> {
            showSettingsDialog();
            return true;
        });

        // Toggles shuffle on the service's player through the controller; the service saves this
        // flag and restores it on its next start.
        binding.shuffleButton.setOnClickListener(v -> {
            if (mediaController != null) {
                mediaController.setShuffleModeEnabled(!mediaController.getShuffleModeEnabled());
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        initializeMediaController();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releasing the future also releases the controller if it already connected; onStart
        // builds a new one each time.
        if (controllerFuture != null) {
            MediaController.releaseFuture(controllerFuture);
        }
        mediaController = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    private void initializeViewModel() {
        Application application = requireActivity().getApplication();
        MediaRepository repository = new MediaRepository(application);
        MediaViewModelFactory factory = new MediaViewModelFactory(application, repository);
        // The ViewModel is scoped to the activity, so the factory, and the repository made just
        // above, are only used when no instance exists yet. A recreated view reuses the loaded
        // data.
        mediaViewModel = new ViewModelProvider(requireActivity(), factory).get(MediaViewModel.class);

        mediaViewModel.mediaItems.observe(getViewLifecycleOwner(), this::onMediaItemsLoaded);
        mediaViewModel.isLoading.observe(getViewLifecycleOwner(), isLoading -> {
            if (binding != null) binding.progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        });
        // Any non-empty status message, including "Download successful!", replaces the list with
        // the text; the list is shown again when onMediaItemsLoaded receives a non-empty list.
        mediaViewModel.statusMessage.observe(getViewLifecycleOwner(), message -> {
            if (binding != null && message != null && !message.isEmpty()) {
                binding.textGallery.setText(message);
                binding.textGallery.setVisibility(View.VISIBLE);
                binding.recyclerViewMedia.setVisibility(View.GONE);
            }
        });

        // After the first successful load the ViewModel skips this call, and the observer above
        // gets the cached list instead.
        mediaViewModel.resolveUrlAndLoadMedia("Music");
    }

    private void initializeMediaController() {
        SessionToken sessionToken = new SessionToken(requireContext(), new ComponentName(requireContext(), MediaPlaybackService.class));
        controllerFuture = new MediaController.Builder(requireContext(), sessionToken).buildAsync();
        // The listener runs on whichever thread completes the future, because it uses a direct
        // executor.
        controllerFuture.addListener(() -> {
            try {
                mediaController = controllerFuture.get();
                if (binding != null) {
                    binding.playerView.setPlayer(mediaController);
                }

                // When playback pauses or stops, the list replaces the player view. Reaching
                // STATE_ENDED also notifies the host activity.
                mediaController.addListener(new Player.Listener() {
                    @Override
                    public void onIsPlayingChanged(boolean isPlaying) {
                        if (binding == null) return;
                        if (isPlaying) {
                            binding.playerView.setVisibility(View.VISIBLE);
                            binding.recyclerViewMedia.setVisibility(View.GONE);
                        } else {
                            binding.playerView.setVisibility(View.GONE);
                            binding.recyclerViewMedia.setVisibility(View.VISIBLE);
                            if (mediaController.getPlaybackState() == Player.STATE_ENDED) {
                                notifyPlaybackFinished();
                            }
                        }
                    }
                });

                // If the items were loaded before the controller connected, the earlier
                // onMediaItemsLoaded call could not send the playlist, so it is sent here.
                if (mediaViewModel.mediaItems.getValue() != null && !mediaViewModel.mediaItems.getValue().isEmpty()) {
                    onMediaItemsLoaded(mediaViewModel.mediaItems.getValue());
                }

            } catch (ExecutionException | InterruptedException e) {
                Log.e(TAG, "Error initializing MediaController", e);
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * Called by the LiveData observer and after the controller connects. It fills the adapter and,
     * when a controller exists, sends the service a playlist that leaves out items without a URI.
     * URIs and ids go in two lists of the same length and order, and the service requires that.
     */
    private void onMediaItemsLoaded(List<MediaItem> mediaItems) {
        if (binding == null) return;
        if (mediaItems != null && !mediaItems.isEmpty()) {
            adapter.submitList(mediaItems);
            binding.recyclerViewMedia.setVisibility(View.VISIBLE);
            binding.textGallery.setVisibility(View.GONE);

            if (mediaController != null) {
                ArrayList<String> uris = new ArrayList<>();
                ArrayList<String> mediaIds = new ArrayList<>();

                for (MediaItem item : mediaItems) {
                    if (item.localConfiguration != null && item.localConfiguration.uri != null) {
                        uris.add(item.localConfiguration.uri.toString());
                        mediaIds.add(item.mediaId);
                    } else {
                        Log.w(TAG, "onMediaItemsLoaded: Skipping invalid item with null URI: " + item.mediaId);
                    }
                }

                // Nothing is sent when no item has a URI, so the service keeps its current
                // playlist.
                if (!uris.isEmpty()){
                    Bundle args = new Bundle();
                    args.putStringArrayList("uris", uris);
                    args.putStringArrayList("media_ids", mediaIds);

                    Log.d(TAG, "Sending " + uris.size() + " URIs to the playback service.");
                    // The service must have added this command to its allowed session commands
                    // when the controller connected; the arguments travel in the second parameter.
                    mediaController.sendCustomCommand(
                            new SessionCommand(MediaPlaybackService.COMMAND_SET_PLAYLIST, Bundle.EMPTY),
                            args
                    );
                }
            }
        } else {
            // The empty message appears only once loading has finished; while a fetch is still
            // running, an empty or null list leaves the view as it is.
            if (mediaViewModel.isLoading.getValue() != null && !mediaViewModel.isLoading.getValue()) {
                binding.textGallery.setText("No media found.");
                binding.textGallery.setVisibility(View.VISIBLE);
                binding.recyclerViewMedia.setVisibility(View.GONE);
            }
        }
    }

    private void setupRecyclerView() {
        adapter = new MediaListAdapter();
        // The playlist sent to the service leaves out items without a URI, so the adapter position
        // must be shifted down to the playlist index.
        adapter.setOnItemClickListener(mediaItem -> {
            if (mediaController != null) {
                // Find the index of the item that was clicked to seek to the correct track.
                int index = -1;
                // Items are matched by mediaId, and the first match wins when ids repeat. Items
                // without a URI are not in the playlist, so they are not counted.
                List<MediaItem> currentList = adapter.getCurrentList();
                int skipped = 0;
                for (int i = 0; i < currentList.size(); i++) {
                    if (currentList.get(i).mediaId.equals(mediaItem.mediaId)) {
                        // Example: for the list [A with URI, B without URI, C with URI], clicking
                        // C reaches i=2 with skipped=1, so index is 1, which is C's place in the
                        // playlist.
                        index = i - skipped;
                        break;
                    }
                    if (currentList.get(i).localConfiguration == null || currentList.get(i).localConfiguration.uri == null) skipped++;
                }
                if (index != -1) {
                    // Seek to the specific track by its index in the playlist
                    mediaController.seekToDefaultPosition(index);
                    mediaController.play();
                } else {
                    Log.w(TAG, "Clicked item not found in the current adapter list.");
                }
            }
        });
        binding.recyclerViewMedia.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.recyclerViewMedia.setAdapter(adapter);
    }

    private void showSettingsDialog() {
        // The service reads this flag in onTaskRemoved to decide whether to keep playing after the
        // app's task is removed.
        SharedPreferences prefs = requireActivity().getSharedPreferences(MediaPlaybackService.PREFS_NAME, Context.MODE_PRIVATE);
        boolean canPlayInBackground = prefs.getBoolean(MediaPlaybackService.KEY_PLAY_IN_BACKGROUND, false);
        new AlertDialog.Builder(requireContext())
                .setTitle("Playback Settings")
                .setMultiChoiceItems(new CharSequence[]{"Play in background"}, new boolean[]{canPlayInBackground}, (dialog, which, isChecked) -> {
                    // Each toggle is saved at once, so the OK button only closes the dialog.
                    prefs.edit().putBoolean(MediaPlaybackService.KEY_PLAY_IN_BACKGROUND, isChecked).apply();
                })
                .setPositiveButton("OK", null).show();
    }

    private void notifyPlaybackFinished() {
        if (mListener != null) {
            mListener.onMediaPlaybackFinished();
        }
    }
}

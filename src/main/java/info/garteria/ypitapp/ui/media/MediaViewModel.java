/*
 * Holds media-screen state beyond the fragment's view: the item list, a loading flag and a status
 * message, each exposed as read-only LiveData. All network work runs in order on one background
 * thread. The first resolveUrlAndLoadMedia call discovers the server, sets the repository's base
 * URL and fetches one folder, and later calls return at once. downloadMedia downloads a file and
 * then reloads that folder.
 */
package info.garteria.ypitapp.ui.media;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.media3.common.MediaItem;

import info.garteria.ypitapp.data.MediaRepository;
import info.garteria.ypitapp.utils.NetworkUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaViewModel extends AndroidViewModel {

    private static final String TAG = "MediaViewModel";
    private final MediaRepository repository;

    private final MutableLiveData<List<MediaItem>> _mediaItems = new MutableLiveData<>();
    public final LiveData<List<MediaItem>> mediaItems = _mediaItems;

    private final MutableLiveData<Boolean> _isLoading = new MutableLiveData<>();
    public final LiveData<Boolean> isLoading = _isLoading;

    private final MutableLiveData<String> _statusMessage = new MutableLiveData<>();
    public final LiveData<String> statusMessage = _statusMessage;

    /**
     * With a single thread, discovery, fetches and downloads run one after another, so a reload
     * after a download never overlaps another request.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Set only once a server URL is found, so a failed discovery lets the next call try again.
     */
    private boolean isDataLoaded = false;

    public MediaViewModel(@NonNull Application application, MediaRepository mediaRepository) {
        super(application);
        this.repository = mediaRepository;
    }

    public void resolveUrlAndLoadMedia(String defaultFolder) {
        if (isDataLoaded) {
            Log.d(TAG, "resolveUrlAndLoadMedia: Data has already been loaded. Skipping network discovery and fetch.");
            return;
        }
        
        Log.i(TAG, "resolveUrlAndLoadMedia: First-time load. Starting server discovery...");
        // Loading is flagged before the task is queued, so the progress bar appears even while
        // earlier tasks are still running.
        _isLoading.postValue(true);
        executor.execute(() -> {
            String serverUrl = NetworkUtils.findServerUrl(getApplication());
            if (serverUrl != null) {
                repository.setUserSpecificBaseUrl(serverUrl);
                isDataLoaded = true;
                loadMediaForFolder(defaultFolder);
            } else {
                _statusMessage.postValue("Error: Server not found.");
                _isLoading.postValue(false);
            }
        });
    }

    /**
     * Runs on the executor thread, which is why every update uses postValue. A null result is
     * still posted, so observers see a null list together with the error message.
     */
    private void loadMediaForFolder(String folderName) {
        Log.d(TAG, "Requesting media for folder: " + folderName);
        List<MediaItem> result = repository.fetchMediaItemsFromSource(folderName);
        _mediaItems.postValue(result);
        _isLoading.postValue(false);
        if (result != null) {
            Log.d(TAG, "Finished loading " + result.size() + " media items for " + folderName);
        } else {
            Log.d(TAG, "Finished loading. Result was null for " + folderName);
            _statusMessage.postValue("Error: Could not load media items.");
        }
    }

    /**
     * On success the status message is posted before the reload, and the reload's non-empty list
     * makes the fragment show the list again.
     */
    public void downloadMedia(String downloadUrl, String folderName) {
        _isLoading.postValue(true);
        executor.execute(() -> {
            boolean success = repository.downloadFile(downloadUrl, folderName);
            if (success) {
                _statusMessage.postValue("Download successful!");
                loadMediaForFolder(folderName); // Reload the view after download
            } else {
                _statusMessage.postValue("Download failed.");
            }
            _isLoading.postValue(false);
        });
    }

    @Override
    protected void onCleared() {
        // Shutdown accepts no new tasks but lets a queued or running task finish.
        executor.shutdown();
    }
}

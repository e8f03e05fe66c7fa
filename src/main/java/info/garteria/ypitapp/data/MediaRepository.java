package info.garteria.ypitapp.data;

import android.content.Context;
import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

import info.garteria.ypitapp.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

/**
 * Reads and fills the folders of the media server that NetworkUtils.findServerUrl found. A folder
 * is listed by GET on its URL, which answers a JSON array of file names; each file is streamed
 * from the folder's URL plus its name; POST of a "url" form field to the folder's URL makes the
 * server download that file into the folder.
 */
public class MediaRepository {

    private static final String TAG = "MediaRepository";

    private HttpUrl baseUrl;

    public MediaRepository(Context context) {
    }

    public void setUserSpecificBaseUrl(String url) {
        baseUrl = HttpUrl.get(url);
    }

    private HttpUrl.Builder folderUrl(String folder) {
        return baseUrl.newBuilder().addPathSegment(folder);
    }

    /**
     * Returns the folder's files as playable items, or null when the server could not list it.
     */
    public List<MediaItem> fetchMediaItemsFromSource(String folder) {
        Request request = new Request.Builder().url(folderUrl(folder).addPathSegment("").build()).build();
        try (Response response = NetworkUtils.client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Log.w(TAG, "Listing " + folder + " answered " + response.code());
                return null;
            }
            JSONArray names = new JSONArray(response.body().string());
            List<MediaItem> items = new ArrayList<>();
            for (int i = 0; i < names.length(); i++) {
                String name = names.getString(i);
                items.add(new MediaItem.Builder()
                        .setMediaId(name)
                        .setUri(folderUrl(folder).addPathSegment(name).build().toString())
                        .setMediaMetadata(new MediaMetadata.Builder().setTitle(name).build())
                        .build());
            }
            return items;
        } catch (Exception e) {
            Log.e(TAG, "Could not list " + folder, e);
            return null;
        }
    }

    /**
     * Asks the server to store the file at url in folder. Returns whether it did.
     */
    public boolean downloadFile(String url, String folder) {
        Request request = new Request.Builder()
                .url(folderUrl(folder).addPathSegment("").build())
                .post(new FormBody.Builder().add("url", url).build())
                .build();
        try (Response response = NetworkUtils.client.newCall(request).execute()) {
            return response.isSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Download of " + url + " failed", e);
            return false;
        }
    }
}

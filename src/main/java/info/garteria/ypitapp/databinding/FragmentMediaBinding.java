/*
 * Inflates the media screen's layout and keeps a typed reference to each of its views, so a
 * fragment can reach them without its own lookups. inflate builds the view tree, and the private
 * constructor then finds each view once by id under the root LinearLayout. getRoot hands that root
 * back for the fragment to return as its view.
 */
package info.garteria.ypitapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import info.garteria.ypitapp.R;

/**
 * The view binding of layout fragment_media: one field for each view with an id.
 */
public final class FragmentMediaBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final TextInputEditText downloadUrlEditText;
    @NonNull
    public final TextInputLayout downloadUrlLayout;
    @NonNull
    public final PlayerView playerView;
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    public final RecyclerView recyclerViewMedia;
    @NonNull
    public final Button shuffleButton;
    @NonNull
    public final Spinner spinnerFolders;
    @NonNull
    public final Button submitDownloadButton;
    @NonNull
    public final TextView textGallery;

    private FragmentMediaBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        downloadUrlEditText = rootView.findViewById(R.id.downloadUrlEditText);
        downloadUrlLayout = rootView.findViewById(R.id.downloadUrlLayout);
        playerView = rootView.findViewById(R.id.player_view);
        progressBar = rootView.findViewById(R.id.progressBar);
        recyclerViewMedia = rootView.findViewById(R.id.recyclerViewMedia);
        shuffleButton = rootView.findViewById(R.id.shuffleButton);
        spinnerFolders = rootView.findViewById(R.id.spinnerFolders);
        submitDownloadButton = rootView.findViewById(R.id.submitDownloadButton);
        textGallery = rootView.findViewById(R.id.textGallery);
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentMediaBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                               boolean attachToParent) {
        // Inflating with attach set to false makes inflate return the layout's own root, not the
        // parent, which the LinearLayout cast below needs; attaching is done separately by
        // addView.
        View root = inflater.inflate(R.layout.fragment_media, parent, false);
        // When attachToParent is true, parent has to be non-null even though it is marked
        // @Nullable, or addView has nothing to be called on.
        if (attachToParent) {
            parent.addView(root);
        }
        // The cast holds only while fragment_media's root element is a LinearLayout; any other
        // root throws ClassCastException here.
        return new FragmentMediaBinding((LinearLayout) root);
    }
}

/*
 * Builds MediaViewModel with an Application and a MediaRepository passed in from outside, since
 * the default factory cannot supply the repository argument.
 */
package info.garteria.ypitapp.ui.media;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import info.garteria.ypitapp.data.MediaRepository;

public class MediaViewModelFactory implements ViewModelProvider.Factory {

    private final Application application;
    private final MediaRepository mediaRepository;

    public MediaViewModelFactory(Application application, MediaRepository mediaRepository) {
        this.application = application;
        this.mediaRepository = mediaRepository;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Only MediaViewModel or one of its supertypes can be created; any other class throws, so
        // a wrong request fails at once.
        if (modelClass.isAssignableFrom(MediaViewModel.class)) {
            return (T) new MediaViewModel(application, mediaRepository);
        }
        throw new IllegalArgumentException("Unknown ViewModel class: " + modelClass.getName());
    }
}

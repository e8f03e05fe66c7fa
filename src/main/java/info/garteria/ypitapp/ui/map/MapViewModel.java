/*
 * ViewModel for the map screen that holds fixed text in LiveData and builds a MediaRepository from
 * the application context. Its nested factory lets ViewModelProvider build it with an Application
 * and a username as constructor arguments.
 */
package info.garteria.ypitapp.ui.map;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import info.garteria.ypitapp.data.MediaRepository;

public class MapViewModel extends ViewModel {

    private final MutableLiveData<String> mText;
    private final MediaRepository mediaRepository;

    public MapViewModel(Application application, String username) {
        mText = new MutableLiveData<>();
        // setValue must run on the main thread; the constructor runs there when onCreateView
        // requests the model.
        mText.setValue("This is map fragment");

        mediaRepository = new MediaRepository(application.getApplicationContext());

    }

    /**
     * Returned as read-only LiveData so observers cannot change the value.
     */
    public LiveData<String> getText() {
        return mText;
    }

    /**
     * Factory class to create MapViewModel with dependencies
     */
    public static class MapViewModelFactory implements ViewModelProvider.Factory {
        private final Application application;
        private final String username;

        public MapViewModelFactory(Application application, String username) {
            this.application = application;
            this.username = username;
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // isAssignableFrom accepts a request for MapViewModel or any supertype of it; any
            // other class throws.
            if (modelClass.isAssignableFrom(MapViewModel.class)) {
                return (T) new MapViewModel(application, username);
            }
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }
}

package info.garteria.ypitapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.session.MediaSessionService;

import info.garteria.ypitapp.ui.media.MediaPlaybackService;

import java.sql.Connection;
import java.time.Duration;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** What the tests share: waiting on the app's background work, finding views, making members. */
public final class TestSupport {

    private TestSupport() {}

    /**
     * Runs the main looper, and the clock that the player's playback goes by, until the condition
     * holds, for at most 20 seconds.
     */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the action and returns the text of the toast that follows it. */
    public static String toastAfter(Runnable action) {
        ShadowToast.reset();
        action.run();
        until(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    public static <T extends View> T findFirst(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findFirst(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Does the device's part of binding MediaPlaybackService: creates it and hands its binder to
     * whoever binds it, as MediaController does.
     */
    public static ServiceController<MediaPlaybackService> bindMediaService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MediaPlaybackService> service = Robolectric.buildService(MediaPlaybackService.class).create();
        Intent intent = new Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, MediaPlaybackService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, MediaPlaybackService.class), service.get().onBind(intent));
        return service;
    }

    /** A name no earlier run has used, for accounts in the shared database. */
    public static String unique(String prefix) {
        return prefix + System.nanoTime();
    }

    public static void insertMember(String user, String email, String pass) throws Exception {
        try (Connection conn = DriverManager.getConnection(
                "jdbc:mysql://db-host.example:3306/ypit", "YOUR_DB_USERNAME", "YOUR_DB_PASSWORD");
             PreparedStatement stmt = conn.prepareStatement("INSERT INTO members (user, email, pass) VALUES (?,?,?)")) {
            stmt.setString(1, user);
            stmt.setString(2, email);
            stmt.setString(3, pass);
            stmt.executeUpdate();
        }
    }
}

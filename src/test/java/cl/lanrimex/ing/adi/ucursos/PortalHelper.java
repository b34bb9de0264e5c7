package cl.lanrimex.ing.adi.ucursos;

import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Points the app's server_url setting at a MockWebServer, and waits for OkHttp's callbacks.
 */
public final class PortalHelper {

    /** Answers requests for path with the response, and any other path with 404. */
    public static void serve(MockWebServer server, final String path, final MockResponse response) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", "http://" + server.getHostName() + ":" + server.getPort())
                .commit();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return path.equals(request.getPath()) ? response : new MockResponse().setResponseCode(404);
            }
        });
    }

    /** The body of the next request for path; the update check's requests are passed over. */
    public static String takeForm(MockWebServer server, String path) throws InterruptedException {
        RecordedRequest request;
        do {
            request = server.takeRequest();
        } while (!path.equals(request.getPath()));
        return request.getBody().readUtf8();
    }

    /** Idles the main looper, where the callbacks post their work, until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }
}

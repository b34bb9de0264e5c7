/*
 * Starts MainActivity against a MockWebServer serving version.json and checks when the update
 * dialog appears. A higher android_version_code with a reachable android_min_sdk prompts, naming
 * the app as 1.0.0, and the positive button opens the store. After that button, a resume sends no
 * new request. Version code 1 counts as the installed version, and a minimum SDK of 99 is too
 * high, so neither of those prompts.
 */
package cl.lanrimex.ing.adi.ucursos.utilities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cl.lanrimex.ing.adi.ucursos.MainActivity;
import cl.lanrimex.ing.adi.ucursos.PortalHelper;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The update prompt that MainActivity asks UpdateChecker for on each resume.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    private static final String VERSION_PATH = "/api/0/kernel/version.json";

    @Rule
    public MockWebServer server = new MockWebServer();

    @Test
    public void newerVersionPromptsAndTheStoreButtonSilencesItForADay() throws Exception {
        publish(2, 21);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The version reply is handled off the main thread, so this polls until the dialog has
        // been shown.
        PortalHelper.await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Tienes la versión 1.0.0 y ya está disponible la versión 1.1.0. ¿Deseas actualizar?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("market://details?id=cl.ucampus.umce", store.getDataString());

        // A resume would normally check again; sleeping 300 ms gives such a request time to reach
        // the server, and a count of 1 shows that none was sent.
        controller.pause().resume();
        Thread.sleep(300);
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void noPromptForTheSameVersionOrATooHighMinimumSdk() throws Exception {
        publish(1, 21);
        assertNull(promptAfterStart());
        publish(2, 99);
        assertNull(promptAfterStart());
    }

    private void publish(int versionCode, int minSdk) {
        PortalHelper.serve(server, VERSION_PATH, new MockResponse().setBody("{\"android_version_code\": "
                + versionCode + ", \"android_version_name\": \"1.1.0\", \"android_min_sdk\": " + minSdk + "}"));
    }

    /**
     * takeRequest blocks until the check reaches the server; the sleep and idle then let the
     * reply's posted work run, and null means no dialog was ever shown in this test.
     */
    private Dialog promptAfterStart() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        server.takeRequest();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }
}

/*
 * Drives the password reset screens under Robolectric against a MockWebServer that answers
 * /auth/reset with a fixed JSON body. PortalHelper.serve points the app's server_url setting at
 * the server. The test fills and clicks real views, and PortalHelper.await idles the main looper
 * until the reply's effect shows. The first test follows the real navigation from MainActivity
 * through SendMailActivity to ChangePasswordActivity. The other two share the change helper and
 * differ only in the reply's status: 200 closes the screen, 403 keeps it open with the server's
 * message toasted.
 */
package cl.lanrimex.ing.adi.ucursos.auth;

import android.content.Intent;
import android.widget.EditText;

import cl.lanrimex.ing.adi.ucursos.MainActivity;
import cl.lanrimex.ing.adi.ucursos.PortalHelper;
import cl.lanrimex.ing.adi.ucursos.R;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reset mail and the password change, from MainActivity's "forgot password" button on.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {

    /**
     * As a JUnit rule the server is started before each test and shut down after it, so each
     * test's serve call points server_url at a new port.
     */
    @Rule
    public MockWebServer server = new MockWebServer();

    @Test
    public void mailRequestOpensTheChangeScreenWithTheEmail() throws Exception {
        // The dispatcher answers 404 to any other path, so other requests the activities make
        // still get a reply.
        PortalHelper.serve(server, "/auth/reset",
                new MockResponse().setBody("{\"m\": \"Te enviamos un código a tu correo.\"}"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The click's Intent is taken from the shadow and used to build SendMailActivity, so the
        // test depends on the button actually starting that screen.
        main.findViewById(R.id.forgot_password_button).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();

        SendMailActivity activity = Robolectric.buildActivity(SendMailActivity.class, opened).setup().get();
        ((EditText) activity.findViewById(R.id.email)).setText("alumno");
        activity.findViewById(R.id.send_mail_button).performClick();

        // The reply arrives on OkHttp's thread and its work is posted to the main looper, so this
        // polls; peek leaves the Intent queued for getNextStartedActivity below.
        PortalHelper.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("Te enviamos un código a tu correo.", ShadowToast.getTextOfLatestToast());
        Intent change = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), change.getComponent().getClassName());
        assertEquals("alumno", change.getStringExtra(ChangePasswordActivity.EXTRA_EMAIL));
        // takeForm skips requests to other paths and returns the encoded body; the expected string
        // fixes field order as well as values, and shows the typed email going out as username.
        assertEquals("servicio=ucampus&_accion=send&username=alumno", PortalHelper.takeForm(server, "/auth/reset"));
    }

    @Test
    public void passwordChangeShowsTheMessageAndCloses() throws Exception {
        PortalHelper.serve(server, "/auth/reset",
                new MockResponse().setBody("{\"m\": \"Tu contraseña fue cambiada.\"}"));
        ChangePasswordActivity activity = change("123456", "nueva", "nueva");

        // Finishing is the success signal here; a 200 reply is expected both to toast the message
        // and to close the screen.
        PortalHelper.await(() -> activity.isFinishing());
        assertEquals("Tu contraseña fue cambiada.", ShadowToast.getTextOfLatestToast());
        // The prefilled email goes out as username, the mail code as pass, and both password
        // fields are sent as typed.
        assertEquals("servicio=ucampus&_accion=reset&pass=123456&username=alumno&password=nueva&password2=nueva",
                PortalHelper.takeForm(server, "/auth/reset"));
    }

    @Test
    public void refusedChangeShowsTheServersMessageAndStays() throws Exception {
        PortalHelper.serve(server, "/auth/reset",
                new MockResponse().setResponseCode(403).setBody("{\"m\": \"El código no es válido.\"}"));
        ChangePasswordActivity activity = change("000000", "nueva", "nueva");

        // There is no finish to wait for on a refused change, so the wait is on the toast; the 403
        // body's m is still shown.
        PortalHelper.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("El código no es válido.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    /**
     * Builds ChangePasswordActivity with only EXTRA_EMAIL, checks that the email field was
     * prefilled from it, fills the code and both passwords and clicks; the caller must await the
     * result because the request is asynchronous.
     */
    private ChangePasswordActivity change(String code, String password, String repeat) {
        Intent intent = new Intent().putExtra(ChangePasswordActivity.EXTRA_EMAIL, "alumno");
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
        assertEquals("alumno", ((EditText) activity.findViewById(R.id.email)).getText().toString());
        ((EditText) activity.findViewById(R.id.mail_code)).setText(code);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((EditText) activity.findViewById(R.id.repeat_password)).setText(repeat);
        activity.findViewById(R.id.change_password_button).performClick();
        return activity;
    }
}

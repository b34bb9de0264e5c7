/*
 * Drives MainActivity on Robolectric against a MockWebServer that answers the sign-in requests,
 * then checks what the user would see and what the device keeps: the account manager's account,
 * password and token, the sync settings and the preferences. Each test starts the activity through
 * setup, so onCreate's token request runs before any field is filled. Answers from the server come
 * on another thread, so checks on the screen first wait for the expected view or toast; the
 * offline test needs no wait because its shadow answers during setup.
 */
package cl.lanrimex.ing.adi.ucursos;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Sign-in and sign-out as the user does them, through MainActivity's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The account type the app's accounts are stored under; every query here must use the same
     * one.
     */
    private static final String ACCOUNT_TYPE = "cl.ucampus.umce.account";

    @Rule
    public MockWebServer server = new MockWebServer();

    /**
     * Built on the Robolectric application, so it reads the same accounts the activity writes.
     */
    private final AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());

    @Test
    public void signInStoresTheAccountAndShowsIt() throws Exception {
        // The body carries the secret token as sc and the access token as token.
        PortalHelper.serve(server, "/auth/api",
                new MockResponse().setBody("{\"sc\": \"secret1\", \"token\": \"access1\"}"));
        final MainActivity activity = signIn("alumno", "clave123");

        PortalHelper.await(() -> activity.findViewById(R.id.signed_in_panel).getVisibility() == View.VISIBLE);
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        assertEquals(1, accounts.length);
        assertEquals("alumno", accounts[0].name);
        // The secret token is kept as the account's password, and the access token as its auth
        // token of the account type.
        assertEquals("secret1", accountManager.getPassword(accounts[0]));
        assertEquals("access1", accountManager.peekAuthToken(accounts[0], ACCOUNT_TYPE));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getLong("lastRenewal", 0) > 0);
        assertEquals("alumno", ((TextView) activity.findViewById(R.id.account_name)).getText().toString());
        // A successful sign-in also turns on automatic sync of the events provider for the new
        // account.
        assertTrue(ContentResolver.getSyncAutomatically(accounts[0], "cl.ucampus.umce.providers.events"));
        String form = PortalHelper.takeForm(server, "/auth/api");
        assertTrue(form, form.contains("username=alumno") && form.contains("password=clave123"));
    }

    @Test
    public void refusedOrUnreachableSignInShowsTheMessage() throws Exception {
        PortalHelper.serve(server, "/auth/api", new MockResponse().setResponseCode(403)
                .setBody("{\"m\": \"Usuario o contraseña incorrectos.\"}"));
        final MainActivity activity = signIn("alumno", "mala");
        PortalHelper.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Usuario o contraseña incorrectos.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, accountManager.getAccountsByType(ACCOUNT_TYPE).length);

        // With the server down the second attempt can't connect, and the generic connection
        // message is shown instead of one from the server.
        server.shutdown();
        ShadowToast.reset();
        // The fields still hold the earlier text, since an error does not clear the password.
        activity.findViewById(R.id.sign_in_button).performClick();
        PortalHelper.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(cl.ucampus.umce.R.string.api_error_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_form).getVisibility());
    }

    @Test
    public void signOutRemovesTheAccountAndItsSyncs() throws Exception {
        Account account = new Account("alumno", ACCOUNT_TYPE);
        accountManager.addAccountExplicitly(account, "secret1", null);
        accountManager.setAuthToken(account, ACCOUNT_TYPE, "access1");
        // A sync on another provider, to check that sign-out turns off more than the events sync.
        ContentResolver.setSyncAutomatically(account, "cl.ucampus.umce.providers.feeds", true);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("gcm_registration_id", "key").commit();

        // With an account and token already stored, starting the activity alone must reach the
        // signed-in panel.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PortalHelper.await(() -> activity.findViewById(R.id.signed_in_panel).getVisibility() == View.VISIBLE);
        // The test expects the access token to be set as the _ucampus cookie of the portal's
        // address.
        assertTrue(CookieManager.getInstance().getCookie("https://portal.example").contains("_ucampus=access1"));

        activity.findViewById(R.id.sign_out_button).performClick();
        // Removal of the account is awaited rather than assumed to be done when the click returns.
        PortalHelper.await(() -> accountManager.getAccountsByType(ACCOUNT_TYPE).length == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_form).getVisibility());
        assertTrue(!ContentResolver.getSyncAutomatically(account, "cl.ucampus.umce.providers.feeds"));
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("gcm_registration_id", null));
    }

    @Test
    @Config(shadows = OfflineAccountManager.class)
    public void tokenFetchOfflineKeepsTheAccountAndShowsTheError() {
        accountManager.addAccountExplicitly(new Account("alumno", ACCOUNT_TYPE), "secret1", null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity.getString(cl.ucampus.umce.R.string.error_no_request), ShadowToast.getTextOfLatestToast());
        assertEquals(1, accountManager.getAccountsByType(ACCOUNT_TYPE).length);
    }

    /**
     * An authenticator that can't reach the network: the token fetch ends in an IOException.
     */
    @Implements(AccountManager.class)
    public static class OfflineAccountManager extends ShadowAccountManager {
        @Implementation
        @Override
        protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
                Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
            // A future that is already done and whose result always fails with an IOException.
            AccountManagerFuture<Bundle> future = new AccountManagerFuture<Bundle>() {
                public boolean cancel(boolean mayInterruptIfRunning) { return false; }
                public boolean isCancelled() { return false; }
                public boolean isDone() { return true; }
                public Bundle getResult() throws IOException { throw new IOException("offline"); }
                public Bundle getResult(long timeout, TimeUnit unit) throws IOException { return getResult(); }
            };
            // The callback runs at once on the calling thread, so the error reaches the activity
            // during setup and the toast can be checked without waiting.
            callback.run(future);
            return future;
        }
    }

    private MainActivity signIn(String username, String password) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // No account exists at setup, so the form is showing when the button is clicked.
        activity.findViewById(R.id.sign_in_button).performClick();
        return activity;
    }
}

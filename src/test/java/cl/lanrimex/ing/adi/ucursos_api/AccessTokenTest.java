/*
 * Checks that UcursosApi.getAccessToken renews an invalidated access token by posting the
 * account's stored secret token to /auth/api. Each test starts signed in with secret1 as the
 * account password and access1 invalidated, so the call has to reach the server. A 200 reply must
 * hand back the new token and store the rotated secret. A 403 must clear the secret so later calls
 * fail locally.
 */
package cl.lanrimex.ing.adi.ucursos_api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import cl.lanrimex.ing.adi.ucursos.PortalHelper;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteSecretTokenExpiredException;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * Renewal of the access token with the stored secret token.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessTokenTest {

    @Rule
    public MockWebServer server = new MockWebServer();

    private final Context context = RuntimeEnvironment.getApplication();
    private final AccountManager accountManager = AccountManager.get(context);
    private Account account;

    @Before
    public void signedInWithAnExpiredAccessToken() {
        // Runs before each test: the secret token is kept as the account's password, and
        // invalidating access1 forces the next getAccessToken to renew.
        account = UpasaporteAccountManagerHelper.addAccount(context, "alumno", "secret1", "access1");
        UpasaporteAccountManagerHelper.invalidateAccessToken(context, "access1");
    }

    @Test
    public void renewalRotatesTheSecretToken() throws Exception {
        PortalHelper.serve(server, "/auth/api",
                new MockResponse().setBody("{\"sc\": \"secret2\", \"token\": \"access2\"}"));

        // The returned token comes from the reply's token field, not from the cache.
        assertEquals("access2", UcursosApi.getInstance(context).getAccessToken());
        // Only the second form field is checked: the stored secret is sent as sc.
        assertEquals("sc=secret1", PortalHelper.takeForm(server, "/auth/api").split("&")[1]);
        // The reply's sc replaces the stored secret, so the next renewal sends secret2.
        assertEquals("secret2", accountManager.getPassword(account));
    }

    @Test
    public void refusedRenewalClearsTheSecretToken() throws Exception {
        PortalHelper.serve(server, "/auth/api",
                new MockResponse().setResponseCode(403).setBody("{\"m\": \"expirado\"}"));
        // Both calls must throw; the first gets the 403, and the second must fail on the cleared
        // password.
        for (int i = 0; i < 2; i++) {
            try {
                UcursosApi.getInstance(context).getAccessToken();
                fail();
            } catch (UpasaporteSecretTokenExpiredException expected) {
            }
        }
        // A refused renewal leaves the account without a secret, so the user has to sign in again.
        assertNull(accountManager.getPassword(account));
        // The second call fails on the cleared secret, without asking the server.
        assertEquals(1, server.getRequestCount());
    }
}

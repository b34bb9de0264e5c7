package cl.lanrimex.ing.adi.ucursos_api;

import android.text.TextUtils;

/**
 * The pair the sign-in service issues: the secret token ("sc"), kept as the account's password
 * to renew with, and the access token ("token").
 */
class UpasaporteCredentials {

    private final String secretToken;
    private final String accessToken;

    UpasaporteCredentials(String secretToken, String accessToken) {
        this.secretToken = secretToken;
        this.accessToken = accessToken;
    }

    String getSecretToken() {
        return secretToken;
    }

    String getAccessToken() {
        return accessToken;
    }

    boolean areValid() {
        return !TextUtils.isEmpty(secretToken) && !TextUtils.isEmpty(accessToken);
    }
}

package cl.lanrimex.ing.adi.ucursos_api.interfaces;

import cl.lanrimex.ing.adi.ucursos_api.UcursosError;

/**
 * Receives the outcome of a sign-in or of an access token request. Calls may arrive on a
 * background thread.
 */
public interface UpasaporteAccessTokenCallback {

    void onUpasaporteAccessToken(String accessToken);

    void onUpasaporteError(UcursosError error);
}

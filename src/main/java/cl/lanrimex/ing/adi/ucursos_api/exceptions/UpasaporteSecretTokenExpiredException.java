package cl.lanrimex.ing.adi.ucursos_api.exceptions;

/**
 * The secret token is missing or the server refused it (403): the user must sign in again.
 */
public class UpasaporteSecretTokenExpiredException extends Exception {

    public UpasaporteSecretTokenExpiredException() {
        super();
    }

    public UpasaporteSecretTokenExpiredException(String message) {
        super(message);
    }
}

package cl.lanrimex.ing.adi.ucursos_api;

/**
 * An error reported to the screens: a message to show the user and its cause.
 */
public class UcursosError {

    private final String message;
    private final UcursosErrorCodes code;

    public UcursosError(String message, UcursosErrorCodes code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public UcursosErrorCodes getCode() {
        return code;
    }
}

/*
 * The causes a UcursosError can carry, read back with getCode.
 */
package cl.lanrimex.ing.adi.ucursos_api;

public enum UcursosErrorCodes {
    UpasaporteRequestError,
    UpasaporteSecretTokenExpired,
    UpasaporteAccessTokenInvalid,
    UpasaporteAuthenticatorError
}

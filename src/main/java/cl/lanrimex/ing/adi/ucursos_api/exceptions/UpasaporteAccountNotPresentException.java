package cl.lanrimex.ing.adi.ucursos_api.exceptions;

/**
 * No U-Pasaporte account is stored on the device: the user has not signed in.
 */
public class UpasaporteAccountNotPresentException extends Exception {
}

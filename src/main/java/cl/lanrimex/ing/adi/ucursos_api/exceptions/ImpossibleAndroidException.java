package cl.lanrimex.ing.adi.ucursos_api.exceptions;

/**
 * Android refused a query that should always work, such as listing the accounts of a type.
 */
public class ImpossibleAndroidException extends Exception {
}

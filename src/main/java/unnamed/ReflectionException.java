package unnamed;

/**
 * Unchecked failure to create an object by reflection.
 */
public class ReflectionException extends RuntimeException {
}

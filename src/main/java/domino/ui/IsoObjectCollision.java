package domino.ui;

/**
 * Thrown when an object would put a massive block on a cell that holds one
 * already.
 */
public class IsoObjectCollision extends RuntimeException {
}

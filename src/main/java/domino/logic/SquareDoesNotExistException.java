package domino.logic;

/**
 * Thrown when a requested square does not exist.
 **/

public class SquareDoesNotExistException
extends IllegalArgumentException
{
    /**
     * Returns a SquareDoesNotExistException with a null message.
     **/
    public SquareDoesNotExistException() {
    	// empty
    }

    public SquareDoesNotExistException(String message) {
    	super(message);
    }
}

package domino.logic;

/**
 * Thrown when an operation is not allowed for a node of this type.
 *
 **/

public class IllegalNodeTypeException
extends RuntimeException
{
    /**
     * Used for operations such as attachTo on trees that cannot be attached.
     */
    public IllegalNodeTypeException() {
	// empty
    }
    
    /**
     * Used when the refused operation can be described.
     */
    public IllegalNodeTypeException(String message) {
	super(message);
    }
}

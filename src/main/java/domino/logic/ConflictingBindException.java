package domino.logic;

/**
 * Thrown for example by FormulaDominoTree.attachTo() if the attachment
 * would cause a conflict in the bindings available in the tree.
 *
 * @see FormulaDominoTree#attachTo
 **/

public class ConflictingBindException
extends RuntimeException
 {
    /**
     * Returns a ConflictingBindException with a null message.
     **/
    public ConflictingBindException() {
    	// empty
    }

    /**
     * Used when the conflicting binding can be described.
     */
    public ConflictingBindException(String message) {
    	super(message);
    }
}

package domino.logic;

/**
 * Provides an abstraction that encompasses roots, leaves, and subtree
 * connections in a DominoTree.
 * 
 **/
public interface DominoSquare {    
    /**
     * Each kind of square chooses its own default representation.
     */
    Object toDefaultRepresentation();
}

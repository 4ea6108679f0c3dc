package domino.logic;

public interface FormulaDominoSquare extends DominoSquare {

    /**
     * Declared again here only so that it can be documented for formula squares.
     */
    public Object toDefaultRepresentation();
    
    /**
     * Represents this FormulaDominoSquare in the default infix syntax formats
     * used by FormulaDominoTree.
     * 
     * @return a String representation of this FormulaDominoSquare.
     **/
    String toInfixRepresentation();
    
    /**
     * Represents this FormulaDominoSquare in the default infix syntax formats
     * used by FormulaDominoTree.
     * 
     * @return a String representation of this FormulaDominoSquare.
     **/
    String toInfixRepresentation(FormulaDominoTree.UnboundIdAssigner a);

    /**
     * Represents this FormulaDominoSquare in the default prefix syntax formats
     * used by FormulaDominoTree.
     * 
     * @return a String representation of this FormulaDominoSquare.
     **/
    String toPrefixRepresentation();
    
    /**
     * Represents this FormulaDominoSquare in the default prefix syntax formats
     * used by FormulaDominoTree.
     * 
     * @return a String representation of this FormulaDominoSquare.
     **/
    String toPrefixRepresentation(FormulaDominoTree.UnboundIdAssigner a);

    /**
     * Represents this FormulaDominoSquare in the default postfix syntax formats
     * used by FormulaDominoTree.
     * 
     * @return a String representation of this FormulaDominoSquare.
     **/
    String toPostfixRepresentation();
    
    /**
     * Represents this FormulaDominoSquare in the default postfix syntax formats
     * used by FormulaDominoTree.
     * 
     * @return a String representation of this FormulaDominoSquare.
     **/
    String toPostfixRepresentation(FormulaDominoTree.UnboundIdAssigner a);
}

package domino.logic;

/**
 * Represents a general domino tree, which consists of a single root
 * connected to zero or more leaves directly or via subtrees.
 * 
 **/

public interface DominoTree {
    /**
     * Attach this tree below a parent tree, or detach it again.
     * Attaching may throw ConflictingBindException if the squares
     * cannot be bound to each other.  detachFromParent returns false if
     * this tree has no parent.
     **/
    void attachTo(DominoTree parent, int parentLeaf);
    /**
     * Like attachTo, but the index counts subtree connections rather than leaves.
     */
    void attachToSubtreeConnection(DominoTree parent, int subtreeIndex);
    /**
     * Returns false and does nothing if this tree has no parent.
     */
    boolean detachFromParent();

    /**
     * Reports the parent of the DominoTree, if attached as subtree to another
     * tree, or null if it is the root of a tree.
     **/
    DominoTree parent();

    /**
     * If this DominoTree is attached as child to another DominoTree,
     * this method reports which of the parent's subtrees (0-based index)
     * this tree is attached to.
     **/
    int parentSubtreeIndex();

    /**
     * Returns the number of subtree connections of this tree.
     **/
    int numberOfSubtreeConnections();

    /**
     *  Returns perhaps null.
     **/
    DominoTree subtree(int subtreeNumber);

    /**
     * @return the number of open leaves, or 0 if there are no open leaves on 
     * this domino tree.
     **/
    int numberOfOpenLeaves();
    
    /**
     * @return the number of leaves (regardless of their open status) on this
     *         domino tree.
     **/
    int numberOfLeaves();

    /**
     * @param leaf the leaf you're curious about, indexed starting at 0.
     * @return true if the leaf of the provided index is open,
     * 	       false otherwise.
     **/
    boolean isOpenLeaf(int leaf);

    /**
     * Maps the index of an open leaf (counting only open leaves, from 0)
     * to the index of that leaf among all leaves.
     **/
    int indexOfOpenLeaf(int openLeafIndex);

    /**
     * Returns the leaf index that corresponds to the given subtree
     * connection.
     **/
    int leafIndexForSubtreeConnection(int subtreeNumber);

    /**
     * @return the number of new bonus squares that the given subtree
     * connection offers.
     **/
    int numberOfNewBonusSquaresForSubtreeConnection(int subtree);

    /**
     * @return the number of bonus squares available for the specified leaf.
     **/
    int numberOfBonusSquares(int leaf);

    /** 
     * Closes the given leaf with one of its bonus squares.
     * 
     * @param openLeaf  specifies the leaf containing the desired square.
     * @param usedIndex specifies the index of the desired square.
     * @return the new domino tree
     * @throws ConflictingBindException if the bonus square cannot be used
     **/
    DominoTree useBonusSquare(int openLeaf, int usedIndex);

    /** 
     * Similar to useBonusSquare(int openLeaf, int usedIndex), but involving
     * a further domino tree.
     * 
     * @return the new domino tree.
     **/
    DominoTree useBonusSquare(int treeLeaf, DominoTree tree,
		    		     int treeSubtree,
		    		     int treeID);

    /**
     * cloneDT and clone both produce copies; cloneDT has the DominoTree type, so callers do not
     * need a cast.
     */
    DominoTree cloneDT();
    Object clone();

    // ****************************** Queries ****************************

    DominoSquare rootSquare();

    /**
     * Leaves are indexed from 0 and counted over all leaves, open or not.
     */
    DominoSquare leafSquare(int leafIndex);

    /**
     * @return the specified bonus square of the given leaf.
     * @param leaf the leaf you're curious about, indexed starting with 0.
     * @param bonusSquare the bonus square to return, counting from 0.
     **/
    DominoSquare bonusSquare(int leaf, int bonusSquare);

    /**
     * Index counts subtree connections, not leaves; leafIndexForSubtreeConnection maps one to the
     * other.
     */
    DominoSquare subtreeConnectionSquare(int subtreeConnectionIndex);

    /**
     * @return the specified new bonus square offered by the given subtree
     * connection.
     **/
    DominoSquare newBonusSquareForSubtreeConnection(int subtreeConnectionIndex,
						       int newBonusSquareIndex);
}

package domino.logic;

import java.util.Iterator;

/**
 * Adds a typed nextFSN next to the untyped next of Iterator.
 */
public interface FSNIterator extends Iterator {
    boolean hasNext();
    Object next();
    /**
     * Returns the same element as next, typed as FormulaSyntaxNet.
     */
    FormulaSyntaxNet nextFSN();

    /**
     * Indicates whether preorder traversal is guaranteed.
     **/
    boolean preorder();

    /**
     * Indicates whether postorder traversal is guaranteed.
     **/
    boolean postorder();

    /**
     * Indicates whether inorder traversal is guaranteed.
     **/
    boolean inorder();
}

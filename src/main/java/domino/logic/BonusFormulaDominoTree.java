package domino.logic;

import java.util.Collection;
import java.util.Map;

/**
 * A tree made from a bonus square of its originator tree.  It cannot be
 * attached with attachTo, only detached again.
 **/

class BonusFormulaDominoTree
extends FormulaDominoTree
{
    /**
     * The tree whose bonus square this tree was made from; doDetach removes this tree from that
     * tree's bonus squares in action.
     */
    private FormulaDominoTree originator_;
    private int bonusIndex_;	    // in originator_.bonusSquaresInAction_,
				    // which starts at index 0

    protected BonusFormulaDominoTree() {
	// empty
    }

    /**
     * Should not be used directly unless you know what you're doing!
     **/
    protected void init(
	    FormulaDominoTree originator,
	    int bonusIndex,
	    FormulaSyntaxNet fsn)
    {
	// A bonus tree has no leaves and no bonus squares of its own, so both arrays are empty.
	super.init(fsn,
		   new FormulaSyntaxNet[] { },
		   new FormulaSyntaxNet[] { });
	originator_ = originator;
	bonusIndex_ = bonusIndex;
    }

    /**
     * Overrides DominoTree.attachTo.
     **/

    public void attachTo(DominoTree parent, int myIndex)
    {
	// Bonus trees are only created attached; attaching one again is always refused.
	throw new IllegalNodeTypeException();
    }

    public FormulaDominoTree originator() {
	return originator_;
    }

    /** 
     * Has no effect if originator_ is not in dts.
     **/

    protected void detachAllBonusSquaresOriginatingIn(Collection dts)
    {
	// Lets a caller detach every bonus tree whose originator is among a set of trees, without
	// knowing which bonus trees exist.
	if (dts.contains(originator())) {
	    doDetach();
	}
    }

    /**
     * Unlinks this tree from its parent and removes it from the
     * originator's bonus squares in action.
     **/

    protected void doDetach()
    {
	// The parent link and the parent's leaf slot are cleared together so that neither side still
	// points at the other.
	FormulaDominoTree myParent = rootConnection_;
	rootConnection_ = null;
	myParent.leafConnections_[rootConnectionLeafIndex_] = null;
	rootConnectionLeafIndex_ = -1;

	// Must come after the unlinking; bonusIndex_ selects the originator's list that still holds
	// this tree.
	originator().bonusSquaresInAction_[bonusIndex_].remove(this);
    }

    /**
     * See detachAllBonusSquaresOriginatingIn for a more general method.
     * This method works as long as this tree is a leaf.
     **/

    public boolean detachFromParent()
    {
	if (rootConnection_ == null) {
	    return false;
	} else {
	    // The parent is saved first because doDetach clears rootConnection_.
	    FormulaDominoTree reunifyTree = rootConnection_;
	    
	    doDetach();
	    
	    // Bindings are unified again over the whole tree, then the open-leaf caches upwards are
	    // invalidated, since the freed leaf is open again.
	    reunifyTree.reunifyWholeTree();
	    reunifyTree.invalidateOpenLeavesCachesUpwards();
	    return true;
	}
    }

    /**
     * Overrides FormulaDominoTree.recursiveNonUnifiedClone.  Makes no sense
     * on BonusFormulaDominoTrees.
     **/

    protected FormulaDominoTree
    recursiveNonUnifiedClone(
	    FormulaDominoTree clone,
	    int nclonevars,
	    Map fsnCloneMap, 
	    WantedCloneMap wcmap)
    {
	// A bonus tree cannot be cloned on its own, because it is only meaningful together with its
	// originator.
	throw new RuntimeException("This method should not be called on BonusFormulaDominoTrees");
    }
}

/*
 * Keeps a tree of formula dominoes, where each node holds a root formula net, one leaf net per
 * subtree connection and a set of bonus nets, and a child tree is attached by unifying its root
 * net with one of the parent's leaf nets. Leaves are numbered globally across the whole subtree:
 * each connection contributes either one slot or the leaves of the tree attached there. Those
 * counts are cached per tree and per connection and must be invalidated after structural changes.
 * Bonus nets are copied into leafless bonus trees attached at open connections. Whole trees can be
 * cloned, detached and rendered as infix, prefix or postfix strings with variable numbering.
 */
package domino.logic;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**Instances of this class are objects where formulas are stored,
 * and subtrees can be attached to leaves of the main tree.
 *
 * <p>
 * Warning: internal caches are used, but are not kept updated automatically. Make sure to call the
 * appropriate invalidate*Cache* methods after changing the structure of the tree.
 */
public class FormulaDominoTree implements DominoTree
{
  /**
   * Parent tree, or null when this tree is the top of the whole structure; the paired index is the
   * parent connection this tree hangs from, -1 while detached.
   */
  protected FormulaDominoTree rootConnection_=null;
  protected int rootConnectionLeafIndex_=-1;

  /**
   * Unified with the parent's leaf net at rootConnectionLeafIndex_ while attached.
   */
  protected FormulaSyntaxNet root_;
  /**
   * One net per subtree connection; init gives leafConnections_ and both per-connection caches the
   * same length.
   */
  protected FormulaSyntaxNet leaves_[];
  protected FormulaSyntaxNet bonus_[]; // bonus_, bonusSquaresInAction_ are set up together by init()
  /**
   * Entry i collects the bonus trees built from bonus_[i] by useBonusSquare;
   * recreateAllForwardsDownwards unifies each of them again with bonus_[i].
   */
  protected Collection bonusSquaresInAction_[];

  /**
   * A null entry i means connection i is open; a non-null entry is the child tree whose root is
   * unified with leaves_[i].
   */
  protected FormulaDominoTree leafConnections_[]; // the actual tree, collectively with rootConnection_

  // These caches refer to whole subtree, including itself.
  private int numOfOpenLeavesCache_, numOfLeavesCache_;
  /**
   * A negative value means stale; the getters recompute lazily on the next read.
   */
  private int numOfOpenLeavesCacheForConnection_[], numOfLeavesCacheForConnection_[];

  @Override
  public DominoTree parent()
  { return rootConnection_; }

  @Override
  public int parentSubtreeIndex()
  { return rootConnectionLeafIndex_; }



  /**
   * Every bonusSquaresInAction_ slot, in init and in cloning, is created here, so both use the
   * same collection type.
   */
  protected static Collection newCollectionUsedForBonusSquaresInAction()
  {	return new HashSet(); }








  /*** Here's my naming conventions:

       subtree connections: points (with their ids) where a subtree can be attached in this DT
       leaf: a syntax/formula tree leaf node in the actual formula trees belonging to the DT or one of its subtrees.

  ***/


  /*** The internal structure, with the first numberOfOpenLeavesForConnection leaves belonging to the first subtree connection, the next numLeaves to the next one ***/
  protected int numOfOpenLeavesForConnection(int subtreeIndex)
  {
    // An open connection counts as exactly one open leaf, while an attached one counts the open
    // leaves of its subtree, which can be 0 when that subtree is fully attached or is a leafless
    // bonus tree.
    if (numOfOpenLeavesCacheForConnection_[subtreeIndex]<0) {
      if (leafConnections_[subtreeIndex]!=null)
        numOfOpenLeavesCacheForConnection_[subtreeIndex]=leafConnections_[subtreeIndex].numberOfOpenLeaves();
      else
        numOfOpenLeavesCacheForConnection_[subtreeIndex]=1;
    }
    return numOfOpenLeavesCacheForConnection_[subtreeIndex];
  }





  /**counts also whole subtree leaves (even recursively);
     a connection always counts at least as one leaf, even when the attached subtree has no leaves ***/
  protected int numOfLeavesForConnection(int subtreeIndex)
  {
    // The minimum of 1 keeps a leafless attached subtree, such as a bonus tree, addressable by a
    // global leaf index that mapLeaf resolves to its root.
    if (numOfLeavesCacheForConnection_[subtreeIndex]<0) {
      if (leafConnections_[subtreeIndex]!=null) {
        int t=leafConnections_[subtreeIndex].numberOfLeaves();
        if (t==0) t=1;
        numOfLeavesCacheForConnection_[subtreeIndex]=t;
      } else
        numOfLeavesCacheForConnection_[subtreeIndex]=1;
    }
    return numOfLeavesCacheForConnection_[subtreeIndex];
  }






  /**
   * index is a connection of the tree doing the mapping; subindex is the leaf number inside the
   * subtree attached there, or -1 when the leaf is that connection itself.
   */
  protected static class LeafMapping
  { int index; int subindex;

    public LeafMapping(int index_, int subindex_)
    {
      index=index_; subindex=subindex_;
    }
  }




  /**
   * Subtracts each connection's leaf count until the index falls inside one; with counts [1,3,1],
   * leaf 2 skips connection 0 (leaf becomes 1) and lands in connection 1 with subindex 1.
   */
  protected LeafMapping mapLeaf(int leaf)
  {
    if (leaf>=0) {
      int i,t;
      for(i=0;i<leafConnections_.length;i++) {
	t=numOfLeavesForConnection(i);
	if (leaf<t) {
	  // An open connection, or one holding a leafless subtree, is a single leaf, so no further
	  // descent is possible.
	  if (leafConnections_[i]==null || leafConnections_[i].leaves_.length==0) leaf=-1;
	  return new LeafMapping(i,leaf);
	}
	leaf-=t;
      }
    }
    // Reached for negative indices and for indices at or beyond numberOfLeaves().
    throw new SquareDoesNotExistException();
  }






  /**
   * A tree plus a connection index inside it, or -1 meaning the root of that tree.
   */
  protected static class LeafLocation
  {
    FormulaDominoTree tree;
    int index;

    public LeafLocation(FormulaDominoTree tree_, int index_)
    { index=index_; tree=tree_; }
  }



  /** the index in the result is -1 when the leaf is the root of an attached subtree without leaves **/
  protected LeafLocation locateLeaf(int leaf)
  {
    // Descends one tree per loop while the mapped leaf still lies inside an attached subtree.
    FormulaDominoTree tree=this;
    LeafMapping t=tree.mapLeaf(leaf);
    while(t.subindex>=0) {
      tree=tree.leafConnections_[t.index];
      t=tree.mapLeaf(t.subindex);
    }
    // The final connection is either open, giving its index, or holds a leafless subtree, whose
    // root is then reported with index -1.
    if (tree.leafConnections_[t.index]!=null) {
      tree=tree.leafConnections_[t.index];
      t.index=-1;
    }
    return new LeafLocation(tree,t.index);
  }






  /** it's a subtree connection leaf index, though **/
   protected boolean isOpenConnection(int leaf)
  {
    // Takes a connection index of this tree only, not a global leaf index.
    return leafConnections_[leaf]==null;
  }






  @Override
  public boolean isOpenLeaf(int leaf)
  {
    // Any non-negative location is an open connection; -1 marks the root of a leafless attached
    // subtree.
    if (locateLeaf(leaf).index>=0)
      return true;
    else
      return false;
  }



  /** maps the index of an open leaf to its index among all leaves **/
  @Override
  public int indexOfOpenLeaf(int leaf)
  {
    // Walks connections by open counts while adding their total leaf counts; with totals [1,3,1]
    // and open counts [1,2,0], open leaf 2 skips connection 0 (leaf 1, curTot 1) and then asks
    // subtree 1 for its open leaf 1.
    int i,t,curTot=0;
    if (leaf>=0)
      for(i=0;i<leafConnections_.length;i++) {
        t=numOfOpenLeavesForConnection(i);
        if (leaf<t) {
          if (leafConnections_[i]==null) return curTot;
          else
            return curTot + leafConnections_[i].indexOfOpenLeaf(leaf);
        }
        leaf-=t;
        curTot+=numOfLeavesForConnection(i);
      }
    throw new SquareDoesNotExistException();
  }

  /** index of the first leaf belonging to the given subtree connection **/
  @Override
  public int leafIndexForSubtreeConnection(int leaf)
  {
    // Adds the leaf counts of earlier connections; with counts [1,3,1], connection 2 starts at
    // global leaf 4.
    if (leaf>=0 && leaf<numberOfSubtreeConnections()) {
      int i,t=0;
      for(i=0;i<leaf;i++)
        t+=numOfLeavesForConnection(i);
      return t;
    }
    else
      throw new SquareDoesNotExistException();
  }



    /**
     * Clears the forwards of every net in this tree and, recursively, in each attached subtree.
     */
    protected void removeAllForwardsDownwards()
    {
      int i;
      FormulaSyntaxNet.removeAllForwards(root_);
      for(i=0;i<leaves_.length;i++)
        FormulaSyntaxNet.removeAllForwards(leaves_[i]);
      for(i=0;i<bonus_.length;i++)
        FormulaSyntaxNet.removeAllForwards(bonus_[i]);
      for(i=0;i<leafConnections_.length;i++)
        if (leafConnections_[i]!=null)
          leafConnections_[i].removeAllForwardsDownwards();
    }


    /**
     * Rebuilds the unifications a structural change needs: leaf to attached root, bonus net to
     * each bonus tree made from it, then the same in every subtree, top-down.
     */
    protected void recreateAllForwardsDownwards()
    {
      int i;
      FormulaDominoTree b;
      for(i=0;i<leaves_.length;i++)
        if (leafConnections_[i]!=null)
          FormulaSyntaxNet.unify(leaves_[i], leafConnections_[i].root_);
      for(i=0;i<bonus_.length;i++) {
        Iterator z=bonusSquaresInAction_[i].iterator();
        while (z.hasNext()) {
          b=(FormulaDominoTree)z.next();
          FormulaSyntaxNet.unify(bonus_[i], b.root_);
        }
      }
      for(i=0;i<leafConnections_.length;i++)
        if (leafConnections_[i]!=null)
          leafConnections_[i].recreateAllForwardsDownwards();
    }


    /**
     * Forwards can link nets of different trees, so rebuilding always starts from the top of the
     * whole structure.
     */
    protected void reunifyWholeTree()
    {
      FormulaDominoTree t=this;
      while(t.rootConnection_!=null) t=t.rootConnection_;
      t.removeAllForwardsDownwards();
      t.recreateAllForwardsDownwards();
    }




  /**
   * At this level the collection is only passed down to every attached subtree.
   */
  protected void detachAllBonusSquaresOriginatingIn(Collection rlist)
  {
    int i;
    for(i=0;i<leafConnections_.length;i++)
      if (leafConnections_[i]!=null) {
        leafConnections_[i].detachAllBonusSquaresOriginatingIn(rlist);
      }
  }



  @Override
  public boolean detachFromParent()
  {
    // A top-level tree has nothing to detach from and reports false.
    if (rootConnection_==null) return false;

    Collection toDetach=new HashSet();
    FormulaDominoTree destroy=rootConnection_;
    // Collects the parent and every ancestor; the loop leaves t at the top of the old structure.
    FormulaDominoTree t=destroy;
    while(destroy!=null) {
      t=destroy;
      toDetach.add(destroy);
      destroy=destroy.rootConnection_;
    }
    // t is now the old root of the whole tree

    detachAllBonusSquaresOriginatingIn(toDetach);

    destroy=rootConnection_;
    // cut the link between this tree and its parent
    rootConnection_=null;
    // Reopens the parent's connection, so it counts again as one open leaf.
    destroy.leafConnections_[rootConnectionLeafIndex_]=null;
    rootConnectionLeafIndex_=-1;

    // both resulting trees get their forwards recreated
    t.reunifyWholeTree();
    this.reunifyWholeTree();
    // Open-leaf caches are reset throughout both structures. Total-leaf caches are reset only from
    // the old parent upward, since this tree's own totals do not depend on its former ancestors.
    t.invalidateOpenLeavesCachesWholeTreeDownwards();
    this.invalidateOpenLeavesCachesWholeTreeDownwards();

    destroy.invalidateLeavesCachesUpwards();

    return true;
  }





    /**
     * Counts include descendants, so a change here stales this tree and each ancestor but no
     * sibling; the do-while always includes this tree.
     */
    protected void invalidateLeavesCachesUpwards()
    {
      FormulaDominoTree t=this;
      do {
        t.numOfLeavesCache_=-1;
        for(int i=0;i<t.numOfLeavesCacheForConnection_.length;i++)
          t.numOfLeavesCacheForConnection_[i]=-1;
        t=t.rootConnection_;
      } while(t!=null);
    }

    protected void invalidateOpenLeavesCachesUpwards()
    {
      FormulaDominoTree t=this;
      do {
        t.numOfOpenLeavesCache_=-1;
        for(int i=0;i<t.numOfOpenLeavesCacheForConnection_.length;i++)
          t.numOfOpenLeavesCacheForConnection_[i]=-1;
        t=t.rootConnection_;
      } while(t!=null);
    }

    /**
     * Resets this tree's leaf-count caches and those of every attached subtree, recursively.
     */
    protected void invalidateLeavesCachesWholeTreeDownwards()
    {
      int i;
      numOfLeavesCache_=-1;
      for(i=0;i<numOfLeavesCacheForConnection_.length;i++)
        numOfLeavesCacheForConnection_[i]=-1;

      for(i=0;i<leafConnections_.length;i++)
        if (leafConnections_[i]!=null)
          leafConnections_[i].invalidateLeavesCachesWholeTreeDownwards();
    }

    protected void invalidateOpenLeavesCachesWholeTreeDownwards()
    {
      int i;
      numOfOpenLeavesCache_=-1;
      for(i=0;i<numOfOpenLeavesCacheForConnection_.length;i++)
        numOfOpenLeavesCacheForConnection_[i]=-1;

      for(i=0;i<leafConnections_.length;i++)
        if (leafConnections_[i]!=null)
          leafConnections_[i].invalidateOpenLeavesCachesWholeTreeDownwards();
    }

    /**
     * Climbs to the top first, so all trees of the structure are reset.
     */
    protected void invalidateOpenLeavesCachesWholeTree()
    {
      FormulaDominoTree t=this;
      while(t.rootConnection_!=null) t=t.rootConnection_;
      t.invalidateOpenLeavesCachesWholeTreeDownwards();
    }

    /**
     * Used after init and after cloning, where the freshly allocated caches hold 0 instead of -1.
     */
    protected void invalidateAllCachesWholeTree()
    {
      FormulaDominoTree t=this;
      while(t.rootConnection_!=null) t=t.rootConnection_;
      t.invalidateOpenLeavesCachesWholeTreeDownwards();
      t.invalidateLeavesCachesWholeTreeDownwards();
    }




  @Override
  public void attachTo(DominoTree uparent, int parentLeaf)
  {
    if (uparent==null) throw new SquareDoesNotExistException();
    // The global leaf index is resolved in uparent's numbering, possibly deep inside one of its
    // subtrees.
    LeafLocation t=((FormulaDominoTree)uparent).locateLeaf(parentLeaf);

    // A leaf that is the root of a leafless attached subtree is not an open connection and cannot
    // receive a tree.
    if (t.index<0) throw new IllegalNodeTypeException();

    attachToSubtreeConnection(t.tree, t.index);
  }


  @Override
  public void attachToSubtreeConnection(DominoTree parent, int subtreeLeaf)
  {
    if (parent==null || subtreeLeaf<0 || subtreeLeaf>=parent.numberOfSubtreeConnections()) throw new SquareDoesNotExistException();

    FormulaDominoTree parentT=(FormulaDominoTree)parent;
    FormulaDominoTree t=parentT;
    // Finds the top of the parent's structure; if that is this tree, the parent is among this
    // tree's descendants or is this tree itself.
    while (t.rootConnection_!=null)
      t=t.rootConnection_;
    if (t==this) throw new IllegalArgumentException(); // would create a cycle
    // This tree must be a top-level tree, and the target connection must still be open.
    if (rootConnection_!=null || !parentT.isOpenConnection(subtreeLeaf)) throw new IllegalNodeTypeException();

    // Unification runs before any link or cache changes, so if it throws, the tree links and
    // caches stay as they were.
    FormulaSyntaxNet.unify(root_, parentT.leaves_[subtreeLeaf]);

    // Only the parent and its ancestors gain leaves; this tree's own caches describe only its
    // subtree and stay valid.
    parentT.invalidateLeavesCachesUpwards(); // all caches upwards up to and including ours
    parentT.invalidateOpenLeavesCachesUpwards(); // all caches upwards up to and including ours

    parentT.leafConnections_[subtreeLeaf]=this;

    rootConnection_=parentT;
    rootConnectionLeafIndex_=subtreeLeaf;
  }






  // counts subtree connections only... NOT unbonded slots in its nets... also doesn't count transitive undertrees
  @Override
  public int numberOfSubtreeConnections()
  {
    return leafConnections_.length;
  }

  // gets only subtree connections (not leaves!)
  @Override
  public DominoTree subtree(int subtreeIndex)
  {
    if (subtreeIndex<0 || subtreeIndex>=leafConnections_.length) throw new IllegalArgumentException();
    return leafConnections_[subtreeIndex];
  }




// numberOfLeaves and numberOfOpenLeaves are de facto numbers of SQUARES returnable
// with leafSquare(), and any free leaf should be connectable by an attachment


  @Override
  public int numberOfLeaves()
  {
    // Sums the per-connection counts; a tree with no connections has 0 leaves.
    if (numOfLeavesCache_<0) {
      numOfLeavesCache_=0;
      for(int i=0;i<leafConnections_.length;i++)
        numOfLeavesCache_+=numOfLeavesForConnection(i);
    }
    return numOfLeavesCache_;
  }


  @Override
  public int numberOfOpenLeaves()
  {
    if (numOfOpenLeavesCache_<0) {
      numOfOpenLeavesCache_=0;
      for(int i=0;i<leafConnections_.length;i++)
        numOfOpenLeavesCache_+=numOfOpenLeavesForConnection(i);
    }
    return numOfOpenLeavesCache_;
  }



  @Override
  public int numberOfNewBonusSquaresForSubtreeConnection(int subtreeIndex)
  {
    // Every connection is offered the same set, all bonus nets of this tree, so subtreeIndex does
    // not affect the count.
    return bonus_.length;
  }






  // Sums the bonus squares of the tree holding the leaf and of all its ancestors;
  // the result depends on the current configuration of the tree.
  @Override
  public int numberOfBonusSquares(int freeLeaf)
  {
    // Starts from the tree that holds the leaf, not from this tree; for example, a child with 1
    // bonus net under a top tree with 2 gives 3.
    FormulaDominoTree t=locateLeaf(freeLeaf).tree;
    int tot=t.bonus_.length;
    while (t.rootConnection_!=null) {
      t=t.rootConnection_;
      tot+=t.bonus_.length;
    }
    return tot;
  }






  /** copies net for the given owner without following forwards: unbound nodes become fresh unbound leaves;
  nodes already found in copies are reused, and every new copy is stored there **/

  protected static FormulaSyntaxNet noForwardCrossingCopy(Object owner, FormulaSyntaxNet net, Map copies)
  {
    // The copies map keeps shared nodes shared in the copy and is filled in by each call.
    FormulaSyntaxNet clonedNet=(FormulaSyntaxNet)copies.get(net);
    if (clonedNet==null) {
      // Bound nodes keep their id, unbound or forwarding nodes become fresh unbound leaves, and
      // branches are copied recursively, so no forward link is carried over.
      if (net.isBound())
        clonedNet=FormulaSyntaxNet.newLeaf(owner, net.id());
      else if (net.isUnboundOrForward())
        clonedNet=FormulaSyntaxNet.newLeaf(owner, null);
      else if (net.isBranch())
        clonedNet=FormulaSyntaxNet.newBranch(owner, noForwardCrossingCopy(owner, net.left(), copies), noForwardCrossingCopy(owner, net.right(), copies));

      copies.put(net, clonedNet);
    }
    return clonedNet;
  }


  @Override
  public DominoTree useBonusSquare(int leaf, int bonusIndex)
  {
    // Global bonus indices put the top tree's bonus nets first and the leaf's own tree last. With
    // 2 bonus nets at the top and 1 in the child, index 2 is the child's bonus 0 and index 1 is
    // the top's bonus 1.
    int myNewSquares=numberOfBonusSquares(leaf);
    if (bonusIndex<0 || bonusIndex>=myNewSquares) throw new IllegalArgumentException();

    LeafLocation l=locateLeaf(leaf);
    if (l.index<0) throw new IllegalNodeTypeException();

    FormulaDominoTree t=l.tree,t2=l.tree;
    do {
      myNewSquares-=t2.bonus_.length; // doesn't go below 0 as bonusIndex>=0 is checked for
      if (bonusIndex>=myNewSquares) break;
      t2=t2.rootConnection_;
    } while(true);
    // Delegates using the connection found by locateLeaf in the leaf's own tree and the local
    // index within the chosen tree.
    return l.tree.useBonusSquare(l.index, t2, 0, bonusIndex-myNewSquares);
  }




  @Override
  public DominoTree useBonusSquare(int leaf, DominoTree parent, int subtree, int bonusIndex)
  {
    // subtree is only range-checked; the bonus net comes from parent's own bonus_ array.
    if (subtree<0 || subtree>=parent.numberOfSubtreeConnections()) throw new IllegalArgumentException();

    if (bonusIndex<0 || bonusIndex>=parent.numberOfNewBonusSquaresForSubtreeConnection(subtree)) throw new SquareDoesNotExistException();

    if (leaf<0 || leaf>=numberOfSubtreeConnections()) throw new SquareDoesNotExistException();
    if ( !isOpenConnection(leaf) ) throw new IllegalNodeTypeException();

    FormulaDominoTree mainT=this;

    while (mainT!=parent && mainT.rootConnection_!=null) mainT=mainT.rootConnection_;
    if (mainT!=parent) throw new ConflictingBindException(); // test that both are parts of the same tree

    FormulaSyntaxNet root=mainT.bonus_[bonusIndex];
    BonusFormulaDominoTree r=new BonusFormulaDominoTree();
    // The copy is owned by the new bonus tree and shares no forwards with the original bonus net.
    FormulaSyntaxNet rootclone=noForwardCrossingCopy(r, root, new HashMap());
    try {
      // Any exception from this unification is rethrown as an unchecked RuntimeException.
      FormulaSyntaxNet.unify(root, rootclone); // the only forwards will be those that should be there
    } catch (Exception shouldNotHave) {
      throw new RuntimeException("Unexpected exception: "+shouldNotHave.toString());
    }
    r.init(mainT,bonusIndex,rootclone);

    try  {
      // If unifying with the open leaf fails, r has not been registered or linked yet. The nets
      // owned by r are passed to extractByOwner, and the exception is rethrown.
      FormulaSyntaxNet.unify(rootclone, leaves_[leaf]);
    } catch (RuntimeException e) {
      Collection rlist=new HashSet(); rlist.add(r);
      FormulaSyntaxNet.extractByOwner(rootclone, rlist);
      throw e;
    }

    // Registering r lets recreateAllForwardsDownwards and cloning find it again through mainT.
    mainT.bonusSquaresInAction_[bonusIndex].add(r);

    // complete attachment
    leafConnections_[leaf]=r;
    r.rootConnection_=this;
    r.rootConnectionLeafIndex_=leaf;

    // invalidate caches.
    // Also, since r's caches are all -1, we don't need to invalidate 'downwards'
    invalidateOpenLeavesCachesUpwards();
    // leafcounts are not changed

    return r;
  }


  /**
   * Copies this tree and its subtrees without unifying anything. clonebonus maps each original
   * bonus tree to its copy, and wantedClone captures the copy of one chosen tree.
   */
  protected FormulaDominoTree recursiveNonUnifiedClone(FormulaDominoTree cloneOfParent, int leafcloneparentIn, Map clonebonus, WantedCloneMap wantedClone)
  {

    int i;
    Iterator z;

    FormulaDominoTree t=new FormulaDominoTree();

    if (wantedClone.original==this) wantedClone.clone=t;

    Map m=new HashMap();

    // One map m serves root, leaves and bonus nets, so nodes shared among this tree's nets stay
    // shared in the copy.
    t.root_=noForwardCrossingCopy(t, root_,m);
    t.leaves_=new FormulaSyntaxNet[leaves_.length];

    for(i=0;i<leaves_.length;i++){
        t.leaves_[i]=noForwardCrossingCopy(t, leaves_[i],m);
    }

    t.bonus_=new FormulaSyntaxNet[bonus_.length];

    for(i=0;i<bonus_.length;i++){
        t.bonus_[i]=noForwardCrossingCopy(t, bonus_[i],m);
    }

    FormulaDominoTree r;
    Collection h;

    if (clonebonus==null)
      clonebonus=new HashMap();

    t.bonusSquaresInAction_=new Collection[bonusSquaresInAction_.length];
    // Bonus trees are rebuilt from the copied bonus net, not from the originals' roots. They are
    // recorded in clonebonus before the subtree loop below, so descendants that hold them can
    // reuse them.
    for(i=0;i<bonusSquaresInAction_.length;i++) {
      h=newCollectionUsedForBonusSquaresInAction();
      t.bonusSquaresInAction_[i]=h;
      z=bonusSquaresInAction_[i].iterator();
      BonusFormulaDominoTree original, clone;
      while(z.hasNext()){
        original=(BonusFormulaDominoTree)z.next();
        clone=new BonusFormulaDominoTree();
        h.add(clone);
        clone.init(t,i, noForwardCrossingCopy(clone, t.bonus_[i], new HashMap()));
        clonebonus.put(original, clone);
      }
    }


    // New arrays are zero-filled, which reads as a valid count; cloneDT resets them to -1
    // afterwards.
    t.numOfOpenLeavesCacheForConnection_=new int[numOfOpenLeavesCacheForConnection_.length];
    t.numOfLeavesCacheForConnection_=new int[numOfLeavesCacheForConnection_.length];

    t.rootConnection_=cloneOfParent;
    t.rootConnectionLeafIndex_=leafcloneparentIn;

    /** attached bonus trees (no leaves) reuse the clones made above; other subtrees are cloned recursively **/
    t.leafConnections_=new FormulaDominoTree[leafConnections_.length];
    for(i=0;i<leafConnections_.length;i++) {
      if (leafConnections_[i]!=null) {
        // A leafless attached subtree is treated as a bonus tree and taken from clonebonus. It was
        // filled in earlier, when this tree or an ancestor was copied, because recursion runs
        // top-down.
        if (leafConnections_[i].leaves_.length==0) {
          r=(FormulaDominoTree)clonebonus.get(leafConnections_[i]);
          if (wantedClone.original==leafConnections_[i]) wantedClone.clone=r;
          r.rootConnection_=t;
          r.rootConnectionLeafIndex_=i;
        } else
          r=leafConnections_[i].recursiveNonUnifiedClone(t, i, clonebonus, wantedClone);
        t.leafConnections_[i]=r;
      }
    }

    return t;
  }


  @Override
  public DominoTree cloneDT()
  {
    // The whole structure is cloned from its top, and the returned value is the copy that sits
    // where this tree sat.
    FormulaDominoTree top=this;
    while (top.rootConnection_!=null)
      top=top.rootConnection_;
    WantedCloneMap wantedClone=new WantedCloneMap(this);
    FormulaDominoTree result=top.recursiveNonUnifiedClone(null, -1, null, wantedClone);

    // Forwards are rebuilt on the copy only after all trees and bonus trees exist and are linked.
    result.recreateAllForwardsDownwards();
    result.invalidateAllCachesWholeTree();

    return wantedClone.clone;
  }

  @Override
  public Object clone()
  { return cloneDT(); }






  /**
   * The square reads root_ when it is used, so it reflects later changes to this tree.
   */
  @Override
  public DominoSquare rootSquare()
  { return new RootFormulaDominoSquare(); }

  /** can be open or connected **/
  @Override
  public DominoSquare leafSquare(int leafIndex)
  {
    // A leafless attached subtree is shown through its root square; an open connection is shown
    // through its leaf net.
    LeafLocation t=locateLeaf(leafIndex);
    if (t.index<0)
      return t.tree.rootSquare();
    else
      return t.tree.subtreeConnectionSquare(t.index);
  }

  /** returns the square of the leaf net at the given subtree connection **/
  @Override
  public DominoSquare subtreeConnectionSquare(int connectionIndex)
  {
    int n=numberOfSubtreeConnections();
    if (connectionIndex<0 || connectionIndex>=n) throw new SquareDoesNotExistException();
    return new LeafFormulaDominoSquare(connectionIndex);
  }


  @Override
  public DominoSquare bonusSquare(int leaf, int newSquare)
  {
    int myNewSquares=numberOfBonusSquares(leaf);
    if (newSquare<0 || newSquare>=myNewSquares) throw new IllegalArgumentException();
    // Selects the tree and local bonus index with the same top-first numbering as useBonusSquare.
    FormulaDominoTree t=locateLeaf(leaf).tree,t2=t;
    do {
      myNewSquares-=t2.bonus_.length;
      if (newSquare>=myNewSquares) break;
      t2=t2.rootConnection_;
    } while(true);
    return t2.bonusFormulaDominoSquare(newSquare-myNewSquares);
  }

  @Override
  public DominoSquare newBonusSquareForSubtreeConnection(int subtreeIndex, int newSquare)
  {
    // Returns one of this tree's own bonus nets; subtreeIndex is only range-checked.
    if (subtreeIndex<0 || subtreeIndex>=numberOfSubtreeConnections()) throw new IllegalArgumentException();

    if (newSquare<0 || newSquare>=numberOfNewBonusSquaresForSubtreeConnection(subtreeIndex)) throw new SquareDoesNotExistException();
    return bonusFormulaDominoSquare(newSquare);
  }




   protected DominoSquare bonusFormulaDominoSquare(int newSquare)
   { return new BonusFormulaDominoSquare(newSquare); }



    /** static factory, used instead of a public constructor **/
    public static FormulaDominoTree newFromInfix (String rootformula, String[] argumentstrings, String[] newstrings)
    {

        // At least one argument string is required, so the tree always has a subtree connection.
        if (argumentstrings==null || argumentstrings.length==0) throw new IllegalArgumentException();

        int len=(newstrings==null? 0 : newstrings.length);
        // All formulas are parsed in one call with o as owner and then split back: with 2
        // arguments and 1 new string, trees[0] is the root, trees[1..2] the leaves and trees[3]
        // the bonus net.
        String[] bigArray = new String[1 + argumentstrings.length + len];

        bigArray[0]=rootformula;

        System.arraycopy(argumentstrings, 0, bigArray, 1, argumentstrings.length);
        if (len>0) System.arraycopy(newstrings,0,bigArray,1+argumentstrings.length,len);

        FormulaDominoTree o=new FormulaDominoTree();
        FormulaSyntaxNet[] trees = FormulaSyntaxNet.newFromInfixFormulaStrings(o, bigArray);
        FormulaSyntaxNet a=trees[0];
        FormulaSyntaxNet[] b = new FormulaSyntaxNet[argumentstrings.length];
        System.arraycopy(trees,1,b,0,argumentstrings.length);
        FormulaSyntaxNet[] c = new FormulaSyntaxNet[len];
        if (len>0)
          System.arraycopy(trees,1+b.length,c,0,len);
        o.init(a,b,c);
        return o;
    }



  protected FormulaDominoTree(FormulaSyntaxNet rootNet, FormulaSyntaxNet[] argNets, FormulaSyntaxNet[] bonusNets)
  { init(rootNet,argNets,bonusNets); }

  /**
   * Must run before any other method; the cache arrays start at 0 and are set to -1 by the final
   * call, which only reaches this tree because it is not attached yet.
   */
  protected void init(FormulaSyntaxNet r,  FormulaSyntaxNet[] a, FormulaSyntaxNet[] b)
  {
    root_=r;
    leaves_=a;
    bonus_=b;
    leafConnections_=new FormulaDominoTree[leaves_.length];
    bonusSquaresInAction_=new Collection[bonus_.length];
    numOfLeavesCacheForConnection_=new int[leaves_.length];
    numOfOpenLeavesCacheForConnection_=new int[leaves_.length];
    for(int i=0;i<bonusSquaresInAction_.length;i++)
      bonusSquaresInAction_[i]=newCollectionUsedForBonusSquaresInAction();
    invalidateAllCachesWholeTree();
  }

  protected FormulaDominoTree()
  {}





  /**
   * Gives the net behind a global leaf: a leafless subtree's root net, otherwise the leaf net of
   * the open connection.
   */
  protected FormulaSyntaxNet leafNet(int i)
  {
    LeafLocation t=locateLeaf(i);
    if (t.index<0)
      return t.tree.root_;
    else
      return t.tree.leaves_[t.index];
  }




  /**
   * Collects the unbound or forwarding nodes of the net behind every global leaf; the set keeps
   * each node once even if several leaves reach it.
   */
  public Set unboundVariablesInLeaves()
  {
    HashSet result=new HashSet();
    for(int i=0;i<numberOfLeaves();i++) {
        FSNIterator k=leafNet(i).multiorderIterator(false, false, false);
        while(k.hasNext()) {
            FormulaSyntaxNet d=k.nextFSN();
            if (d.isUnboundOrForward())
              result.add(d);
        }
    }
    return result;
  }



  public Set unboundVariablesInRoot()
  {
    HashSet result=new HashSet();
    {
        FSNIterator k=root_.multiorderIterator(false, false, false);
        while(k.hasNext()) {
            FormulaSyntaxNet d=k.nextFSN();
            if (d.isUnboundOrForward())
              result.add(d);
        }
    }
    return result;
  }


  public int numberOfUnboundVariablesInLeaves()
  { return unboundVariablesInLeaves().size(); }

  public int numberOfUnboundVariablesInRoot()
  { return unboundVariablesInRoot().size(); }



  public void bindUnboundVariablesInLeaves(String[] s)
  { bindUnbound(unboundVariablesInLeaves(), s); }

  public void bindUnboundVariablesInRoot(String[] s)
  { bindUnbound(unboundVariablesInRoot(), s); }


  /**
   * Strings are paired with variables in the set's iteration order, and extra strings are ignored.
   * Each variable is unified with a new bound leaf that has the same owner and the given id.
   */
  protected static void bindUnbound(Set k, String[] s)
  {
    if (s==null || s.length<k.size()) throw new IllegalArgumentException();

    int index=0;
    FormulaSyntaxNet d;
    for(Iterator i=k.iterator(); i.hasNext();) {
      d=(FormulaSyntaxNet)i.next();
      FormulaSyntaxNet.unify(d, FormulaSyntaxNet.newLeaf(d.owner(), s[index++]));
    }
  }





  public static void main(String[] args)
  { }



  /**
   * The base assigner's removal and reset methods do nothing; newAssigner returns the
   * implementation that keeps the mappings.
   */
  public static class UnboundIdAssigner
  {
    public static UnboundIdAssigner newAssigner()
    { return new UnboundIdAssignerImpl(); }

    public void reset()
    {}
    public void removeMappingsFor(FormulaDominoTree t) // removes the mappings of the tree and of all nets unified with it
    {}
    public void removeUnneededMappingsFor(FormulaDominoTree t) // removes only the mappings that are no longer needed
    {}
    public void removeMappingsStrictlyFor(FormulaDominoTree t) // removes the mappings of the tree without following forwards
    {}

    protected UnboundIdAssigner()
    {}
  }




  /**
   * Hands out small numeric ids to unbound variables, reusing freed ids before issuing new ones.
   */
  protected static class UnboundIdAssignerImpl extends UnboundIdAssigner
  {
    /** syntax tree node --> assigned id **/
    private Map myMap_=new HashMap();
    /** ids freed and available for reuse **/
    private Set freeIds_=new HashSet();
    /** highest id handed out so far, -1 when none **/
    private int maxIdAssignedSoFar_=-1;


    @Override
    public void reset()
    { maxIdAssignedSoFar_=-1; myMap_.clear(); freeIds_.clear(); }


    /**
     * Counts parent steps up to the top, but stops once the count passes maxdist, so a result
     * above maxdist only means "deeper".
     */
    protected int distanceToRoot(FormulaDominoTree o, int maxdist)
    {
      int a=0;
      while (o.rootConnection_!=null && a<=maxdist) {
        o=o.rootConnection_;
        a++;
      }
      return a;
    }


    // the unbound node closest to the root among net and its forwards; ties go to the lowest uid
    protected FormulaSyntaxNet highestEquivalent(FormulaSyntaxNet net)
    {
      // Depth of the starting node's owner; each forwarded unbound node whose owner is nearer the
      // top, or equally near with a lower uid, takes its place.
      int maxdist=distanceToRoot((FormulaDominoTree)net.owner(), Integer.MAX_VALUE);
      FormulaSyntaxNet currentmax=net;
      FormulaSyntaxNet n;

      for(FSNIterator i=net.forwards(); i.hasNext(); )
      {
        n=i.nextFSN();
        if (n.isUnboundOrForward()) {
          int dist=distanceToRoot((FormulaDominoTree)n.owner(), maxdist);
          if (dist<maxdist ||
                      (dist==maxdist && n.uid()<currentmax.uid())
            ) {
            maxdist=dist;
            currentmax=n;
          }
        }
      }
      return currentmax;
    }


    protected int getIdFor(FormulaSyntaxNet net)
    {
      // Unified variables map to one representative, so they print with the same number.
      net=highestEquivalent(net); // all unified variables share the id of their highest equivalent

      Integer t=(Integer)myMap_.get(net);
      if (t==null) {
        // A new id is issued only when no freed id exists: with 0, 1 and 2 issued and 1 freed, the
        // next variable gets 1.
        if (freeIds_.isEmpty()) freeIds_.add(new Integer(++maxIdAssignedSoFar_));
        Iterator k=freeIds_.iterator();
        t=(Integer)k.next();
        k.remove();
        myMap_.put(net,t);
      }
      return t.intValue();
    }


    @Override
    public void removeMappingsFor(FormulaDominoTree t)
    { removeMappingsFor(t, new HashSet(), true); }

    @Override
    public void removeMappingsStrictlyFor(FormulaDominoTree t)
    { removeMappingsFor(t, new HashSet(), false); }


    /**
     * The visited set is shared across root, bonus, leaf nets and attached subtrees, so nets
     * reached more than once are handled once.
     */
    protected void removeMappingsFor(FormulaDominoTree t, Set visited, boolean mustFollowUIDs)
    {
      removeMappingsFor(t.root_,visited,mustFollowUIDs);
      for(int i=0;i<t.bonus_.length;i++)
        removeMappingsFor(t.bonus_[i], visited, mustFollowUIDs);
      for(int i=0;i<t.leaves_.length;i++) {
        removeMappingsFor(t.leaves_[i], visited, mustFollowUIDs);
        if (t.leafConnections_[i]!=null)
          removeMappingsFor(t.leafConnections_[i], visited, mustFollowUIDs);
      }
    }


    protected void removeMappingsFor(FormulaSyntaxNet net, Set visited, boolean mustFollowUIDs)
    {
      if (visited.contains(net)) return; // already seen
      visited.add(net); // adds 'net' to the visited list

      if (net.isUnboundOrForward()) {
        removeSingleMappingFor(net);

        // Forwards are followed only in the non-strict variant; the strict one removes mappings
        // for this tree's own nodes.
        if (mustFollowUIDs) {
          FSNIterator i=net.forwards();
          while(i.hasNext()) {
            net=i.nextFSN();
            removeMappingsFor(net, visited, mustFollowUIDs);
          } // loop over forwards ends
        }

      } else if (net.isBranch()) {
          removeMappingsFor(net.left(), visited, mustFollowUIDs);
          removeMappingsFor(net.right(), visited, mustFollowUIDs);
      }

    }


    @Override
    public void removeUnneededMappingsFor(FormulaDominoTree t)
    { removeUnneededMappingsFor(t, new HashSet()); }

    /**
     * Same traversal order as removeMappingsFor, using the pruning rules of the net-level overload
     * below.
     */
    protected void removeUnneededMappingsFor(FormulaDominoTree t, Set visited)
    {
      removeUnneededMappingsFor(t.root_,visited);
      for(int i=0;i<t.bonus_.length;i++)
        removeUnneededMappingsFor(t.bonus_[i], visited);
      for(int i=0;i<t.leaves_.length;i++) {
        removeUnneededMappingsFor(t.leaves_[i], visited);
        if (t.leafConnections_[i]!=null)
          removeUnneededMappingsFor(t.leafConnections_[i], visited);
      }
    }


    /** for a variable, the mappings of all its non-highest unified variables are removed;
      the highest one loses its mapping too as soon as a branch or bound node is unified with it,
      and those nodes are visited in turn
    **/

    protected void removeUnneededMappingsFor(FormulaSyntaxNet net, Set visited)
    {
      if (visited.contains(net)) return; // already seen
      visited.add(net); // adds 'net' to the visited list

      if (net.isUnboundOrForward()) {
        FormulaSyntaxNet highest=highestEquivalent(net), n;
        boolean containedNonVariable=false;

        // A non-representative variable never keeps its own id, since getIdFor always uses the
        // highest equivalent.
        if (net!=highest)
          removeSingleMappingFor(net);

        FSNIterator i=net.forwards();
        while(i.hasNext()) {
          n=i.nextFSN();
          if (n.isUnboundOrForward()) {
            if (n!=highest)
              removeSingleMappingFor(n);
          } else {
            // Branch or bound nodes unified with the variable are walked recursively, since they
            // can contain further variables.
            containedNonVariable=true;
            removeUnneededMappingsFor(n, visited);
          } // branch/bound case ends
        } // loop over forwards ends

        if (containedNonVariable)
          removeSingleMappingFor(highest);

      } else if (net.isBranch()) {
          removeUnneededMappingsFor(net.left(), visited);
          removeUnneededMappingsFor(net.right(), visited);
      }

    }






    protected void removeSingleMappingFor(FormulaSyntaxNet net)
    {
      // Returns the id to the free pool, then lowers the maximum while its top value is free. With
      // 0..3 issued and 1 free, freeing 3 lowers the maximum to 2, and later freeing 2 drains both
      // 2 and 1, leaving 0.
      Integer j=(Integer)myMap_.remove(net);
      if (j!=null) {
        freeIds_.add(j);

        if (j.intValue()==maxIdAssignedSoFar_) {
          while (freeIds_.contains(new Integer(maxIdAssignedSoFar_))) {
            freeIds_.remove(new Integer(maxIdAssignedSoFar_));
            maxIdAssignedSoFar_--;
          }
        }
      }
    }

  }






  /**
   * cloneDT sets original to the tree it was called on, and recursiveNonUnifiedClone fills clone
   * when it copies that tree.
   */
  protected static class WantedCloneMap	/** records the clone made of one particular tree during cloning **/
  {
    public FormulaDominoTree original;
    public FormulaDominoTree clone=null;

    public WantedCloneMap(FormulaDominoTree original_)
    { original=original_; }
  }


   /**
    * Inner class: it reads root_ of the enclosing tree each time it renders.
    */
   protected class RootFormulaDominoSquare extends AbstractFormulaDominoSquare
   {
     public RootFormulaDominoSquare()
     { super(); }

     @Override
     protected FormulaSyntaxNet myNet()
     { return root_; }
   }


  protected class LeafFormulaDominoSquare extends AbstractFormulaDominoSquare
  {
    /**
     * A connection index of the enclosing tree, not a global leaf index.
     */
    private int leafindex_;

    public LeafFormulaDominoSquare(int leafindex)
    { super(); this.leafindex_=leafindex; }

    @Override
    protected FormulaSyntaxNet myNet()
    { return leaves_[leafindex_]; }
  }


  protected class BonusFormulaDominoSquare extends AbstractFormulaDominoSquare
  {
    private int bonusindex_;

    public BonusFormulaDominoSquare(int bonusIndex)
    { super(); this.bonusindex_=bonusIndex; }

    @Override
    protected FormulaSyntaxNet myNet()
    { return bonus_[bonusindex_]; }
  }





  /**
   * Subclasses only choose the net; all rendering is shared here.
   */
  protected abstract class AbstractFormulaDominoSquare implements FormulaDominoSquare
  {

    protected abstract FormulaSyntaxNet myNet();



    @Override
    public Object toDefaultRepresentation()
    { return toInfixRepresentation(); }

    /** with a null assigner, variables are named X0, X1, ... in order of appearance;
      otherwise the names come from the given assigner **/
    @Override
    public String toInfixRepresentation()
    { return toInfixRepresentation(null); }

    @Override
    public String toInfixRepresentation(UnboundIdAssigner names)
    {
      StringBuffer stringa=new StringBuffer();
      {
          // Each branch is visited before, between and after its children, producing for example
          // "(a->X0)" for a bound a and one unbound variable.
          FSNIterator k=myNet().multiorderIterator(true,true,true);
          FormulaSyntaxNet n;
          String s;
          Map a=null;
          // Without an assigner, numbering is local to this call and follows the order of
          // appearance; an assigner passed in is cast to UnboundIdAssignerImpl.
          if (names==null) a=new HashMap();
          int currentmissingnames=0;


          while(k.hasNext()) {
            n=k.nextFSN();

            if (n.isBranch()) {
              if (k.preorder()) stringa.append('(');
              if (k.inorder()) stringa.append("->");
              if (k.postorder()) stringa.append(')');

            } else if (n.isBound()) {
              stringa.append(n.id());

            } else if (n.isUnboundOrForward()) {
              if (names!=null) {
                s="X"+((UnboundIdAssignerImpl)names).getIdFor(n);
              } else {
                s=(String)a.get(n);
                if (s==null) {
                  s="X"+(currentmissingnames++);
                  a.put(n,s);
                }
              }
              stringa.append(s);


            } else
              throw new RuntimeException("Huh? What's this node?");
          } // out of while: end of representation
      }

      return stringa.toString();
    }


    @Override
    public String toPrefixRepresentation()
    { return toPrefixRepresentation(null); }
    @Override
    public String toPrefixRepresentation(UnboundIdAssigner names)
    { return toPrePostfixRepresentation(names, myNet().preorderIterator()); }


    @Override
    public String toPostfixRepresentation()
    { return toPostfixRepresentation(null); }
    @Override
    public String toPostfixRepresentation(UnboundIdAssigner names)
    { return toPrePostfixRepresentation(names, myNet().postorderIterator()); }


    /**
     * Branches print as "->" and each leaf in parentheses, so with a postorder iterator a branch
     * of a and one variable gives "(a)(X0)->".
     */
    protected String toPrePostfixRepresentation(UnboundIdAssigner names, FSNIterator k)
    {
      StringBuffer stringa=new StringBuffer();

      {
          FormulaSyntaxNet n;
          String s;
          Map a=null;
          if (names==null) a=new HashMap();
          int currentmissingnames=0;


          while(k.hasNext()) {
            n=k.nextFSN();

            if (n.isBranch()) {
              stringa.append("->");
            } else if (n.isBound()) {
              stringa.append("("+n.id()+")");

            } else if (n.isUnboundOrForward()) {
              if (names!=null) {
                s="X"+((UnboundIdAssignerImpl)names).getIdFor(n);
              } else {
                s=(String)a.get(n);
                if (s==null) {
                  s="X"+(currentmissingnames++);
                  a.put(n,s);
                }
              }
              stringa.append("("+s+")");


            } else
              throw new RuntimeException("Huh? What's this node?");
          } // out of while: end of representation
      }

      return stringa.toString();
    }

  }


}

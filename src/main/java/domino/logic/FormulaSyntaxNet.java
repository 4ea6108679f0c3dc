package domino.logic;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

/**
 * formulas are represented as FSNs, or Formula Syntax Nets.  These are used
 * instead of trees because formulas in this system may have common
 * subexpressions and uninstantiated expressions (to be filled in later).
 *
 * A node of the net is one of four kinds.
 * A bound node is a leaf with an id().
 * An unbound node is a leaf whose expression is not known yet.
 * A branch node has two children, left() and right().
 * A forward node links to one or more nodes that it is equal to.
 * Every node keeps the nodes linking to it in backwards().
 */
public class FormulaSyntaxNet {
  public static class InvariantViolation extends RuntimeException {
    public InvariantViolation () { super(); }
    public InvariantViolation (String s) { super(s); }
  } //end of InvariantViolation class
  
  private List forwards_=null; //holds ForwardConnections
  private List backwards_=new LinkedList(); //holds parent nodes
  private FormulaSyntaxNet left_=null;
  private FormulaSyntaxNet right_=null;
  private String id_=null;
  private Object owner_; //user of this FSN (who created it)
  
  /**
   * uid is unique within the process. The synchronized counter keeps ids distinct across threads,
   * and they increase in creation order.
   */
  private final long uid_
  =newUID();
  
  private static long uidsource_=0;
  
  private static synchronized long newUID (){
    return uidsource_++;
  }
  
  //modification counters, used to detect concurrent modification
  private int forwardsDirty_=0;
  private int backwardsDirty_=0;
  
  int dirtyNumberForwards(){
    return forwardsDirty_;
  }
  int dirtyNumberBackwards(){
    return backwardsDirty_;
  }
  
  public Object owner(){
    return owner_;
  }
  
  /**
   * Exactly one of these holds: a non-empty forwards list, an id, both children, or none of them
   * (unbound). Every node must have an owner.
   */
  public void checkInvariant () {
    if (forwards_!=null){
      if (forwards_.isEmpty() ||
      left_!=null || right_!=null || id_!=null)
        throw new InvariantViolation("1");
    }else{
      if (id_!=null){
        if (left_!=null || right_!=null || forwards_!=null)
          throw new InvariantViolation("2");
      }else
        if (left_!=null || right_!=null){
          if (! (left_!=null && right_!=null && forwards_==null && id_==null))
            throw new InvariantViolation("3");
        }
    }
    if (owner_==null)
      throw new InvariantViolation("4");
    
    try{
      if (isForward()){
        //no child may be this node, and every child must list
        //this node exactly once among its parents
        
        FSNIterator i=forwards();
        while (i.hasNext()){
          FormulaSyntaxNet child=(FormulaSyntaxNet)i.next();
          // A forward to itself is rejected, as is a child that lists this node zero times or more
          // than once as a parent.
          if (child==this) throw new InvariantViolation("11");
          FSNIterator j=child.backwards();
          int has=0;
          while (j.hasNext()){
            if (j.next()==this) has++;
          }
          if (has!=1)
            throw new InvariantViolation("10-"+has);
        }
      }else if (isBranch()){
        //exactly two values in backwards should represent me
        int has=0;
        // The left and right children are each scanned. For a branch such as (X1->X1), the one
        // parent entry is counted twice, giving 2.
        for (int idx=0; idx<2; idx++){
          FormulaSyntaxNet child;
          if (idx==0) child=left();
          else child=right();
          FSNIterator j=child.backwards();
          while (j.hasNext()){
            FormulaSyntaxNet next=(FormulaSyntaxNet)j.next();
            if (next==this) has++;
          }
        }
        if (has!=2)
          throw new InvariantViolation("6-"+has);
      }
      
      //every parent must link to this node exactly once
      FSNIterator i=backwards();
      while (i.hasNext()){
        int has=0;
        FormulaSyntaxNet next=i.nextFSN();
        if (next.isBranch()){
          if (next.left()==this || next.right()==this) has++;
        }else{
          for (FSNIterator j=next.forwards(); j.hasNext();){
            if (j.nextFSN()==this) has++;
          }
        }
        if (has!=1)
          throw new InvariantViolation("7-"+has);
      }
      
      if (isForward()){
        //every unbound or forward child must forward to the same set of nodes
        //as this one, each set counting the node itself
        Collection thisfwds=new HashSet();
        for (FSNIterator fi=forwards(); fi.hasNext();){
          thisfwds.add(new Long(fi.nextFSN().uid()));
        }
        // Both sets include their own node. So mutually forwarding nodes A->{B} and B->{A} compare
        // as {A,B} on both sides.
        thisfwds.add(new Long(uid()));
        for (FSNIterator fi=forwards(); fi.hasNext();){
          FormulaSyntaxNet current=fi.nextFSN();
          if (!current.isUnboundOrForward())
            continue;
          Set nodefwds=new HashSet();
          for (FSNIterator fj=current.forwards(); fj.hasNext();){
            nodefwds.add(new Long(fj.nextFSN().uid()));
          }
          nodefwds.add(new Long(current.uid()));
          if (!nodefwds.equals(thisfwds))
            throw new InvariantViolation("8");
        }
      }
    }catch(InvariantViolation e){
      throw e;
    }catch(Exception e){
      // Any other failure met while walking the net, such as a wrong node type, is reported as an
      // unexpected RuntimeException.
      throw new RuntimeException("unexpected exception in FormulaSyntaxNet.checkInvariant(): "+e);
    }
  }
  
  //compares this node with itself, which walks through its forwards.
  public void checkForwardConsistency (){
    if (!isEquivalent(this, this))
      throw new RuntimeException("non-equivalent forward connections detected");
  }
  
  public static boolean isEquivalent(FormulaSyntaxNet a, FormulaSyntaxNet b){
    return isEquivalent(a,b, new HaveVisitedPair());
  }
  
  protected static boolean isEquivalent(FormulaSyntaxNet a, FormulaSyntaxNet b, HaveVisitedPair hvp){
    if (hvp.includesUnordered(a,b))
      return true;
      
      // The operands are swapped so that a bound or branch node, if there is one, is in a. The
      // checks below then only need one arrangement.
      if (b.isBoundOrBranch()){ //for simplicity below -- so that need to check inside one situation
        //forward or unbound is considered lower precedence
        FormulaSyntaxNet tmp=a;
        a=b;
        b=tmp;
      }
      
      if (a.isBoundOrBranch()){
        if (b.isBoundOrBranch()){ //both are bound or branches; just check content. (keep recursion detection out of it)
          if (a.isBound()!=b.isBound()) return false;
          if (a.isBound() && !a.id().equals(b.id())) return false;
          // Children are compared with fresh visited sets. Shared subexpressions must be compared
          // again and not treated as already equal.
          if (a.isBranch() &&
          ! ( (isEquivalent(a.left(), b.left(), new HaveVisitedPair()) ) &&
          (isEquivalent(a.right(), b.right(), new HaveVisitedPair()) )
          ) ) return false;
        }else{ //something that can be forward
          hvp.addUnordered(a,b);
          boolean foundAtLeastOne=false;
          for (FSNIterator i=b.forwards(); i.hasNext();){
            FormulaSyntaxNet c=i.nextFSN();
            if (!c.isUnboundOrForward()) foundAtLeastOne=true;
            if (! isEquivalent(a, c, hvp)) return false; //a must be equivalent to all forwards
          }
          // A forward whose children are all unbound or forward gives no content, so it is not
          // equivalent to a bound or branch node.
          if (!foundAtLeastOne) return false;
        }
      }else if (a.isUnboundOrForward()){
        hvp.addUnordered(a,b);
        // The operands are swapped so that, if either is a forward, it is in a. b is then either
        // unbound or also a forward.
        if (b.isForward()){
          FormulaSyntaxNet tmp=a;
          a=b;
          b=tmp;
        }
        if (b.isUnbound()){
          // An unbound node is only equivalent to itself. An unbound node and a forward never
          // match here.
          if (a!=b) return false;
        }else{ //both are forwards
          {
            //both must have at least one forward.
            FSNIterator ia=a.forwards();
            FSNIterator ib=b.forwards();
            if ( ! (ia.hasNext() && ib.hasNext()) ) return false;
          }
          
          //a must be equivalent to every one of b's children
          for (FSNIterator ib=b.forwards(); ib.hasNext();){
            if (!isEquivalent(a, ib.nextFSN(), hvp)) return false;
          }
          
          //every one of a's children must be equivalent to b and to all of b's children
          for (FSNIterator ia=a.forwards(); ia.hasNext();){
            FormulaSyntaxNet c=ia.nextFSN();
            if (!isEquivalent(c, b, hvp)) return false;
            FSNIterator ib=b.forwards();
            
            while (ib.hasNext()){
              if (!isEquivalent(c, ib.nextFSN(), hvp)) return false;
            }
          }
        }
      }
      
      return true;
  }
  
  public boolean isForward (){
    return forwards_!=null;
  }
  
  public boolean isBranch (){
    return left_!=null;
  }
  
  public boolean isUnbound (){
    return !isBranch() && !isBound() && !isForward();
  }
  
  public boolean isUnboundOrForward (){
    return isUnbound() || isForward();
  }
  
  public boolean isBoundOrBranch (){
    return isBound() || isBranch();
  }
  
  public boolean isBound() {
    return id_!=null;
  }
  
  protected boolean addForwardUnsafe(FormulaSyntaxNet n){
    // Adding a forward turns an unbound node into a forward. A duplicate target returns false and
    // changes nothing. The target records this node among its parents.
    if (!isUnboundOrForward()) throw new IllegalNodeTypeException();
    if (isUnbound()){
      forwards_=new Vector();
    }
    
    //check to see if a forward already exists to this node.
    for (FSNIterator i=forwards(); i.hasNext();){
      if (n==i.nextFSN()) return false; //exists? no need to add
    }
    
    ForwardConnection fc=new ForwardConnection(this,n);
    forwardsDirty_++;
    forwards_.add(fc); //add the forward connection
    n.backwardsDirty_++;
    n.backwards_.add(this); //register this node as a parent of n
    return true;
  }
  
  //return true if the connection existed and now does not.
  protected boolean removeForwardUnsafe(FormulaSyntaxNet n){
    if (!isUnboundOrForward()) throw new IllegalNodeTypeException();
    // An unbound node has no forwards, so there is nothing to remove.
    if (isUnbound()) return false;
    
    for (FConnIterator i=forwardConns(); i.hasNext();){
      if (n==i.nextFConn().to()){
        i.remove();
        return true;
      }
    }
    return false;
  }
  
  /**
   * The iterator must be over this node's own forwards list. When the last forward goes, the node
   * becomes unbound again, so invariant 1 never sees an empty list.
   */
  protected void removeForwardUnsafe(Iterator i, FormulaSyntaxNet child){
    i.remove();
    forwardsDirty_++;
    if (forwards_.isEmpty())
      forwards_=null;
    child.backwardsDirty_++;
    child.backwards_.remove(this);
  }
  
  /** note this is different from isEquivalent because it means any path, not
  * all paths.
  * a path that reaches src only through forward parents does not count.
  */
  public boolean isDescendantOf(FormulaSyntaxNet src){
    return isDescendantOf(src, new HashSet(), true) >0;
  }

  //return 0 if not, -1 if is but only through forward edges, and 1 otherwise.
  protected int isDescendantOf(FormulaSyntaxNet src, Collection visited, boolean onlyThroughForward){
    // Reaching src only through forward parents yields -1, which isDescendantOf(src) treats as not
    // a descendant.
    if (this==src)
      return onlyThroughForward ? -1 : 1;
    
    if (visited.contains(this))
      return 0;
    visited.add(this);
    int found=0;
    
    for (FSNIterator i=backwards(); i.hasNext();){
      FormulaSyntaxNet current=i.nextFSN();
      // onlyThroughForward stays true only while every parent on the path is a forward. So
      // reaching src through a branch yields 1.
      int res=current.isDescendantOf(src, visited,
      onlyThroughForward && current.isForward());
      // A path through a branch decides the result. A path through forwards only is kept while
      // the other paths are checked.
      if (res>0) return res;
      if (res<0) found=res;
    }
    // Forward targets are followed too, so a path can run through nodes this one is equal to.
    if (isForward()){
      for (FSNIterator i=forwards(); i.hasNext();){
        int res=i.nextFSN().isDescendantOf(src, visited,
        onlyThroughForward);
        if (res>0) return res;
        if (res<0) found=res;
      }
    }
    return found;
  }
  
  //links 'a' and 'b' with forwards so that they become equivalent.
  //throws ConflictingBindException if they can't be unified or if the result would
  //contain a branch inside itself; all links made are undone in that case.
  public static void unify(FormulaSyntaxNet a, FormulaSyntaxNet b){
    {
      ConflictingBindException problem=null;
      List links=new Vector();
      try{
        unify(a,b,links,new HaveVisitedPair());
        //a branch met again while it is still on the traversal path means a cycle
        Collection seenAlready=new HashSet();
        // Pre- and post-order stops let a branch be pushed onto seenAlready on entry and taken off
        // on exit. A branch met again while still on the path means the net contains itself. For
        // example, unifying X0 with (X0->A) fails here.
        for (FSNIterator i=a.multiorderIterator(true, false, true); i.hasNext();){
          FormulaSyntaxNet current=i.nextFSN();
          if (current.isBranch()){
            if (i.preorder()){
              Long idobj=new Long(current.uid());
              if (seenAlready.contains(idobj))
                throw new ConflictingBindException();
              seenAlready.add(idobj);
            }else{ //remove when not on call stack
              seenAlready.remove(new Long(current.uid()));
            }
          }
        }
      }catch(ConflictingBindException e){
        problem=e;
        // Links were recorded as (from, to) pairs, so each step takes two entries: the source
        // node, then the target whose forward is removed.
        for (Iterator i=links.iterator(); i.hasNext();){
          ((FormulaSyntaxNet)i.next()).removeForwardUnsafe((FormulaSyntaxNet)i.next());
        }
      }
      if (problem!=null){
        throw problem;
      }
    }
    
  }
  
  //new links are recorded in 'links' as (from, to) pairs so they can be undone
  protected static void unify(FormulaSyntaxNet a, FormulaSyntaxNet b, List links, HaveVisitedPair visited){
    
    // A pair already being unified higher up the recursion is skipped. This ends cycles of forward
    // links.
    if (a==b || visited.includesUnordered(a,b)) return;
    // The operands are swapped so that a bound or branch node, if there is one, is always in a.
    if (b.isBoundOrBranch()){
      FormulaSyntaxNet tmp=a;
      a=b;
      b=tmp;
    }
    //forward or unbound is considered lower precedence
    if (a.isBoundOrBranch()){
      if (b.isBoundOrBranch()){ //both are bound or branches; just check content. (keep recursion detection out of it)
        if (a.isBound()!=b.isBound()) throw new ConflictingBindException();
        if (a.isBound() && !a.id().equals(b.id())) throw new ConflictingBindException();
        if (a.isBranch()){
          // Children get a fresh visited set. The visited pairs only stop loops through forward
          // links, not repeated subexpressions.
          unify(a.left(), b.left(), links, new HaveVisitedPair());
          unify(a.right(), b.right(), links, new HaveVisitedPair());
        }
        return;
      }else{
        visited.addUnordered(a,b);
        // addForwardUnsafe returns false when b already forwards to a. In that case nothing was
        // added and nothing has to be undone.
        if (b.addForwardUnsafe(a)){
          links.add(b);
          links.add(a);
          //then unify 'a' with everything that 'b' forwards to
          FormulaSyntaxNet[] temps=new FormulaSyntaxNet[b.forwards_.size()];
          {
            FSNIterator i=b.forwards();
            int idx=0;
            while (i.hasNext())
              temps[idx++]=i.nextFSN();
            // The forwards of b are copied first because the recursive unify calls can add
            // forwards to b, which would break a live iterator. They are then unified in reverse
            // order.
            for (idx--; idx>=0; idx--){
              unify(a, temps[idx], links, visited);
            }
          }
          return;
        }
      }
    }else if (a.isUnboundOrForward()){
      visited.addUnordered(a,b);
      // Two unbound or forward nodes are linked in both directions. Each link that is new is
      // recorded as a pair in links; a link b->a that was already there stays on undo.
      if (a.addForwardUnsafe(b)){
        links.add(a);
        links.add(b);
        if (b.addForwardUnsafe(a)){
          links.add(b);
          links.add(a);
        }
        
        //link each of a, b to the other's children, and link the unbound or
        //forward children to both sides
        List aForwards=new Vector();
        List bForwards=new Vector();
        FormulaSyntaxNet[] sides=new FormulaSyntaxNet[]{a,b};
        {
          FSNIterator ca=a.forwards();
          while (ca.hasNext()){
            FormulaSyntaxNet va=ca.nextFSN();
            if (va==b) continue;
            aForwards.add(va);
          }
          FSNIterator cb=b.forwards();
          while (cb.hasNext()){
            FormulaSyntaxNet vb=cb.nextFSN();
            if (vb==a) continue;
            bForwards.add(vb);
          }
        }
        
        for (int me=0; me<2; me++){
          // On pass me=0, a takes b's other forwards (bForwards). On pass me=1, b takes a's
          // (aForwards). Each child that can forward also gets linked back to that side and to
          // every child of the opposite side.
          for (Iterator it=(new List[]{bForwards,aForwards})[me].iterator(); it.hasNext();){
            FormulaSyntaxNet va=(FormulaSyntaxNet)it.next();
            if (sides[me].addForwardUnsafe(va)){
              links.add(sides[me]);
              links.add(va);
            }
            // Bound and branch children never hold forwards. They are only linked to, and are
            // unified pairwise below instead.
            if (!va.isUnboundOrForward()) continue;
            
            if (va.addForwardUnsafe(sides[me])){
              links.add(va);
              links.add(sides[me]);
            }
            for (Iterator itb2=(new List[]{aForwards,bForwards})[me].iterator(); itb2.hasNext();){
              FormulaSyntaxNet vb=(FormulaSyntaxNet)itb2.next();
              if (va.addForwardUnsafe(vb)){
                links.add(va);
                links.add(vb);
              }
            }
          }
        }
        // Every bound or branch child of a is unified with every bound or branch child of b. A
        // fresh visited set is used, since structure is compared by content, not through forward
        // cycles.
        for (Iterator ito=aForwards.iterator(); ito.hasNext();){
          FormulaSyntaxNet vail=(FormulaSyntaxNet)ito.next();
          if (vail.isUnboundOrForward()) continue;
          for (Iterator itw=bForwards.iterator(); itw.hasNext();){
            FormulaSyntaxNet vbil=(FormulaSyntaxNet)itw.next();
            if (vbil.isUnboundOrForward()) continue;
            unify(vail, vbil, links, new HaveVisitedPair());
          }
        }
        
      }
    }
    return;
  }
  
  
  public static FormulaSyntaxNet extractByOwner(FormulaSyntaxNet base, Collection owners){
    //removes all forward links between nodes whose owner is in "owners" and nodes whose owner isn't
    if (! owners.contains(base.owner())){
      // If base's owner is not in owners, nothing is changed and null is returned.
      return null;
    }else{
      splitByOwner(base, owners, new HashSet());
      return base;
    }
  }
  
  protected static void splitByOwner(FormulaSyntaxNet current, Collection owners, Collection seenAlready){
    //remove forwards from parents whose owner isn't in owners
    if (seenAlready.contains(current)) return;
    if (! owners.contains(current.owner())) return;
    seenAlready.add(current);
    // Parents are collected first because removing forwards changes this node's parent list while
    // it is being iterated.
    List removeList=new Vector();
    Iterator i=current.backwards();
    for (; i.hasNext();){
      FormulaSyntaxNet fsn=(FormulaSyntaxNet)i.next();
      if (!fsn.isForward()) continue;
      if (!owners.contains(fsn.owner())){
        removeList.add(fsn);
      }
    }
    for (i=removeList.iterator(); i.hasNext();){
      FormulaSyntaxNet fsn=(FormulaSyntaxNet)i.next();
      fsn.removeForwardUnsafe(current);
    }
    
    if (current.isBranch()){
      splitByOwner(current.left(), owners, seenAlready);
      splitByOwner(current.right(), owners, seenAlready);
    }else if (current.isForward()){
      FConnIterator j=current.forwardConns();
      while (j.hasNext()){
        ForwardConnection fc=(ForwardConnection) j.next();
        // Forwards to nodes with an outside owner are cut. Nodes outside owners stop the recursion
        // in splitByOwner.
        if (!owners.contains(fc.to().owner())) j.remove();
      }
      i=current.forwards();
      while (i.hasNext()){
        splitByOwner((FormulaSyntaxNet)i.next(), owners, seenAlready);
      }
    }
    // Parents are walked as well, so every owned node connected to base is split.
    i=current.backwards();
    while (i.hasNext()){
      splitByOwner((FormulaSyntaxNet)i.next(), owners, seenAlready);
    }
  }
  
  public static void removeAllForwards(FormulaSyntaxNet fsn){
    Stack stack=new Stack();
    Set seen=new HashSet();
    stack.add(fsn);
    removeAllForwards(stack, seen);
  }
  
  protected static void removeAllForwards(Stack stack, Collection visited){
    while (!stack.isEmpty()){
      FormulaSyntaxNet current=(FormulaSyntaxNet)stack.pop();
      // Only branches are marked visited. A forward revisited has already had all its forwards
      // removed, so it adds nothing.
      if (visited.contains(current)) continue;
      for (FSNIterator i=current.backwards(); i.hasNext();){
        // Parents are pushed too, so the whole connected net is cleared, not just what lies below
        // fsn.
        stack.add(i.nextFSN());
      }
      if (current.isBranch()){
        visited.add(current);
        stack.add(current.left());
        stack.add(current.right());
      }else if (current.isForward()){
        for (FConnIterator i=current.forwardConns(); i.hasNext();){
          stack.add(i.nextFConn().to());
          // Removing through the iterator also takes this node out of the target's parent list.
          i.remove();
        }
      }
    }
  }
  
  //adds all FSN's reachable from this FSN to the collection, directly or indirectly.
  //clears the collection 'into' before adding.
  public void getAllReachableNodes(Collection into){
    into.clear();
    getAllReachableNodesNoClear(into);
  }
  
  protected void getAllReachableNodesNoClear(Collection into){
    // The membership check stops both shared subexpressions and forward cycles. Parents are
    // followed, so the result is the whole connected net.
    if (into.contains(this)) return;
    into.add(this);
    if (isBranch()){
      left().getAllReachableNodesNoClear(into);
      right().getAllReachableNodesNoClear(into);
    }else if (isForward()){
      FSNIterator i=forwards();
      while (i.hasNext()){
        i.nextFSN().getAllReachableNodesNoClear(into);
      }
    }
    FSNIterator i=backwards();
    while (i.hasNext()){
      i.nextFSN().getAllReachableNodesNoClear(into);
    }
  }
  
  /**
   * Identity equality, with Object's hashCode, makes hash sets of nodes identity sets.
   */
  public boolean equals(Object o){
    return this==o;
  }
  
  public FormulaSyntaxNet left(){
    if (!isBranch()) throw new IllegalNodeTypeException();
    return left_;
  }
  public FormulaSyntaxNet right(){
    if (!isBranch()) throw new IllegalNodeTypeException();
    return right_;
  }
  public long uid(){
    return uid_;
  }
  public String id(){ //symbol of a bound leaf
    if (!isBound()) throw new IllegalNodeTypeException();
    return id_;
  }
  
  public FSNIterator forwards(){
    return new FSNIteratorFromFConnIterator(forwardConns());
  }
  
  public FSNIterator backwards (){
    return new FSNIteratorFromIterator(backwards_.iterator());
  }
  
  public FSNIterator preorderIterator(){
    return new FSNMultiorderIterator(this,
    true, false, false);
  }
  
  public FSNIterator inorderIterator(){
    return new FSNMultiorderIterator(this,
    false, true, false);
  }
  
  public FSNIterator postorderIterator(){
    return new FSNMultiorderIterator(this,
    false, false, true);
  }
  
  /**
  * returns the nodes of the FSN depth first.  the FSN is not a tree, so shared
  * subexpressions are returned each time they are reached.  forwards are followed
  * until a node that is not a forward is found.
  * the flags choose whether a branch is returned before its left child, between
  * its children and after its right child.
  */
  public FSNIterator multiorderIterator(
  boolean stopPreOrder,
  boolean stopInOrder,
  boolean stopPostOrder
  ){
    return new FSNMultiorderIterator(this,
    stopPreOrder,
    stopInOrder,
    stopPostOrder);
  }
  
  protected FConnIterator forwardConns(){
    if (!isUnboundOrForward()) throw new IllegalNodeTypeException();
    if (isUnbound())
      return new EmptyFConnIterator();
      return new FConnIteratorForFSN(this);
  }
  
  public static FormulaSyntaxNet newLeaf(Object owner, String symbol){
    return new FormulaSyntaxNet(symbol,null,null, owner);
  }
  
  public static FormulaSyntaxNet newBranch(Object owner, FormulaSyntaxNet l, FormulaSyntaxNet r){
    FormulaSyntaxNet fsn=new FormulaSyntaxNet(
    (String)null,
    l,r,
    owner);
    l.backwardsDirty_++;
    l.backwards_.add(fsn);
    // When both children are the same node, the parent is recorded only once. checkInvariant
    // visits that child for both left and right and still counts 2.
    if (l!=r){
      r.backwardsDirty_++;
      r.backwards_.add(fsn);
    }
    return fsn;
  }
  
  /**
  * displays the formula in infix form, such as ((A->B)->C).
  * Unbound and forward nodes are named X0-Xn in the order in which they appear (not by id)
  */
  public String toInfixFormulaString() {
    //uses the multiorder iterator for a depth first traversal;
    //branches print '(' before, "->" between and ')' after their children.
    
    StringBuffer buffer = new StringBuffer();
    // All three stops are used so a branch can print '(' before, "->" between and ')' after its
    // children.
    FSNIterator iter=multiorderIterator(true, true, true);
    Map unKnowns=new HashMap();
    int counter=0;
    while (iter.hasNext()){
      FormulaSyntaxNet node = iter.nextFSN();
      if (node.isBranch()){
        if (iter.preorder()) buffer.append('(');
        if (iter.inorder()) buffer.append("->");
        if (iter.postorder()) buffer.append(')');
      }else if (node.isBound()){
        buffer.append(node.id());
      }else if (node.isUnboundOrForward()){
        // Names are kept per uid. A node reached twice, such as a shared X in (X0->X0), prints the
        // same name.
        String nodeStr=(String)unKnowns.get(new Long(node.uid()));
        if (nodeStr==null){
          nodeStr="X"+(counter++);
          unKnowns.put(new Long(node.uid()), nodeStr);
        }
        buffer.append(nodeStr);
      }else{
        throw new RuntimeException("Huh? What's this node?");
      }
    }
    return buffer.toString();
  }
  
  //parses a formula such as ((A->B)->C); names of the form X followed by digits
  //become unbound nodes, all other names become bound leaves.
  public static FormulaSyntaxNet newFromInfixFormulaString(Object owner, String infixStr){
    return newFromInfixFormulaString(owner, infixStr, new HashMap());
  }
  
  protected static FormulaSyntaxNet newFromInfixFormulaString(Object owner, String infixStr, Map templatenodes){
    if (infixStr==null) throw new IllegalArgumentException();
    Stack stack=new Stack();
    Stack stackarrowdepths=new Stack(); //depths of the arrows not yet turned into branches
    boolean error=false;
    boolean pushnode=false;
    boolean popnode=false;
    int idx=0;
    // The state after ')' forbids a following name, and the state after '(' or "->" forbids ')' or
    // a further "->".
    int charsread=0; //0: nothing read, 1: reading a name, 2: after ')'
    int depth=0;
    int nextarrow=-1;
    StringBuffer nameBuffer=new StringBuffer();
    while (idx<infixStr.length()){
      char c=infixStr.charAt(idx);
      if (c=='('){
        depth++;
        if (charsread!=0){
          error=true;
          break;
        }
      }else if (c==')'){
        if (charsread==0){
          error=true;
          break; //have to have something after the start paren.
        }
        if (charsread==1) pushnode=true;
        // A ')' at the depth of the pending arrow completes that branch.
        if (depth==nextarrow) popnode=true;
        depth--;
        if (depth<0){
          error=true;
          break;
        }
        charsread=2;
      }else if (infixStr.regionMatches(idx, "->", 0, 2)){
        if (charsread==0){
          error=true;
          break;
        }else if (nextarrow==depth){
          error=true;
          break;
        }
        if (charsread==1) pushnode=true;
        charsread=0;
        nextarrow=depth;
        stackarrowdepths.push(new Integer(depth));
        // The extra increment skips the '>' of "->".
        idx++;
      }else{
        if (charsread==2){
          error=true;
          break; //failure... error
        }
        charsread=1;
        nameBuffer.append(infixStr.charAt(idx));
      }
      idx++;
      if (idx==infixStr.length()) {
        if (depth!=0){
          error=true;
          break; //panic: parentheses missing from one or more parentheses
        }
        if (charsread==1) pushnode=true;
        // At the end, the stack must hold one node per open arrow plus one, less one if a final
        // name is still pending. For "A->B": A is stacked, B is pending, with one arrow, so
        // 1-1+1=1.
        int expectedsize=1;
        if (pushnode) expectedsize--;
        if (!stackarrowdepths.isEmpty()){
          expectedsize+=stackarrowdepths.size();
          popnode=true;
        }
        if (stack.size()!=expectedsize){
          error=true;
          break;
        }
      }
      if (pushnode){
        String leaf=nameBuffer.toString();
        nameBuffer.delete(0, nameBuffer.length());
        FormulaSyntaxNet fsnLeaf=(FormulaSyntaxNet)templatenodes.get(leaf);
        if (fsnLeaf==null){
          boolean generateAnon=true; do{ //for flow control -- can 'break' to stop generation
            // Only an X followed by one or more digits, such as "X12", becomes unbound. A plain
            // "X" or "Xa" becomes a bound leaf.
            if ( !(leaf.charAt(0)=='X' && leaf.length()>=2) ){
              generateAnon=false; break;
            }
            for (int j=1; j<leaf.length(); j++){
              if (!Character.isDigit(leaf.charAt(j))){
                generateAnon=false; break;
              }
            }
          }while (false);
          if (generateAnon){
            fsnLeaf=FormulaSyntaxNet.newLeaf(owner, null);
          }else{
            fsnLeaf=FormulaSyntaxNet.newLeaf(owner, leaf);
          }
          // Names are cached so the same name returns the same node. In (X1->X1) both sides are
          // one node.
          templatenodes.put(leaf, fsnLeaf);
        }
        stack.push(fsnLeaf);
        pushnode=false;
      }
      while(popnode){
        FormulaSyntaxNet r=(FormulaSyntaxNet)stack.pop();
        FormulaSyntaxNet l=(FormulaSyntaxNet)stack.pop();
        stack.push( FormulaSyntaxNet.newBranch(owner, l,r) );
        stackarrowdepths.pop();
        if (stackarrowdepths.isEmpty()) nextarrow=-1; else nextarrow=((Integer)stackarrowdepths.peek()).intValue();
        // Once the input is used up, branches keep being built while arrows remain. Before that,
        // one ')' completes one branch.
        popnode=(idx==infixStr.length());
        if (popnode) popnode=!stackarrowdepths.isEmpty();
      }
    }
    if (error){
      // The message marks where parsing stopped, splitting the input at idx.
      throw new IllegalArgumentException(infixStr.substring(0, idx)+" ERROR=>"+infixStr.substring(idx));
    }
    // Empty input never enters the loop, so it is caught here.
    if (stack.isEmpty()) throw new IllegalArgumentException("empty expression");
    return (FormulaSyntaxNet)stack.pop();
  }
  
  /**
  * parses several formulas sharing one map of names, so that equal names
  * in different formulas become the same node.
  */
  public static FormulaSyntaxNet[] newFromInfixFormulaStrings(Object owner, String[] exprs){
    // A null or empty array, or any null entry, is rejected before parsing.
    if (exprs==null || exprs.length==0) throw new IllegalArgumentException();
    
    // Sharing one map means X1 in two formulas is the same node. A bound name such as A is shared
    // as well.
    Map templatemap=new HashMap();
    FormulaSyntaxNet[] fsns=new FormulaSyntaxNet[exprs.length];
    for (int i=0; i<fsns.length; i++){
      if (exprs[i]==null) throw new IllegalArgumentException();
      fsns[i]=FormulaSyntaxNet.newFromInfixFormulaString(owner, exprs[i], templatemap);
    }
    return fsns;
  }
  
  private FormulaSyntaxNet(String id,
  FormulaSyntaxNet l, FormulaSyntaxNet r, Object owner){
    id_=id;
    left_=l;
    right_=r;
    owner_=owner;
  }
  
  public interface FConnIterator extends java.util.Iterator{
    public abstract boolean hasNext ();
    public abstract Object next ();
    public abstract ForwardConnection nextFConn ();
    public abstract void remove ();
  }
  
  protected static class FConnIteratorForFSN implements FConnIterator{
    private Iterator myIterator_;
    private FormulaSyntaxNet myFSN_;
    private ForwardConnection current=null;
    public FConnIteratorForFSN(FormulaSyntaxNet myFSN){
      myFSN_=myFSN;
      myIterator_=myFSN_.forwards_.iterator();
    }
    public boolean hasNext (){
      return myIterator_.hasNext();
    }
    public ForwardConnection nextFConn (){
      current=(ForwardConnection) myIterator_.next();
      return current;
    }
    public Object next (){
      return nextFConn();
    }
    public void remove (){
      myFSN_.removeForwardUnsafe(myIterator_, current.to());
    }
  } //end of fcnn iterator
  
  public class EmptyFConnIterator implements FConnIterator{
    public boolean hasNext (){return false;}
    public Object next (){throw new NoSuchElementException();}
    public ForwardConnection nextFConn (){throw new NoSuchElementException();}
    public void remove (){throw new IllegalStateException();}
  } //end of fcnn iterator
  
  /** set of unordered pairs of objects, compared by identity.
  */
  protected static class HaveVisitedPair{
    private HashSet visited_=new HashSet();
    public boolean includesUnordered(Object o1, Object o2){
      return visited_.contains(new Pair(o1, o2));
    }
    public void addUnordered(Object o1, Object o2){
      visited_.add(new Pair(o1,o2));
    }
    public void clear(){
      visited_.clear();
    }
    protected static class Pair{
      private Object o1_;
      private Object o2_;
      public Pair(Object o1, Object o2){
        o1_=o1;
        o2_=o2;
      }
      public boolean equals(Object o){
        try{
          Pair p=(Pair)o;
          // Equality is by identity and ignores order. A non-Pair argument gives false.
          return (o1_==p.o1_ && o2_==p.o2_) || (o2_==p.o1_ && o1_==p.o2_);
        }catch (Exception e){
        }
        return false;
      }
      /**
       * XOR is symmetric, so (a,b) and (b,a) hash alike, as equals requires.
       */
      public int hashCode(){return o1_.hashCode() ^ o2_.hashCode();}
    }//end of pair
  }//end of havevisitedpair
  
  protected static class ForwardConnection{
    private FormulaSyntaxNet from_;
    private FormulaSyntaxNet to_;
    public FormulaSyntaxNet to(){
      return to_;
    }
    public FormulaSyntaxNet from(){
      return from_;
    }
    public ForwardConnection(FormulaSyntaxNet from, FormulaSyntaxNet to){
      from_=from;
      to_=to;
    }
  }
  
  protected static class FSNIteratorFromFConnIterator implements FSNIterator{
    private FConnIterator myFConnIterator_;
    public FSNIteratorFromFConnIterator(FConnIterator myFConnIterator){
      myFConnIterator_=myFConnIterator;
    }
    public boolean hasNext (){
      return myFConnIterator_.hasNext();
    }
    public FormulaSyntaxNet nextFSN (){
      return myFConnIterator_.nextFConn().to();
    }
    public Object next(){return nextFSN();}
    public void remove (){
      throw new UnsupportedOperationException();
    }
    public boolean inorder (){return true;}
    public boolean preorder (){return true;}
    public boolean postorder (){return true;}
  }//end of fsnIteratorFromFConnIterator
  
  protected static class FSNIteratorFromIterator implements FSNIterator{
    private Iterator myIterator_;
    public FSNIteratorFromIterator(Iterator myIterator){
      myIterator_=myIterator;
    }
    public boolean hasNext (){
      return myIterator_.hasNext();
    }
    public FormulaSyntaxNet nextFSN (){
      return (FormulaSyntaxNet)myIterator_.next();
    }
    public Object next(){return nextFSN();}
    public void remove (){
      throw new UnsupportedOperationException();
    }
    public boolean inorder (){return true;}
    public boolean preorder (){return true;}
    public boolean postorder (){return true;}
  }
  
  public static class FSNMultiorderIterator implements FSNIterator{
    private Stack branchStack_=new Stack();
    private int order_=0;
    private boolean preorderStop_;
    private boolean postorderStop_;
    private boolean inorderStop_;
    
    public FSNMultiorderIterator(FormulaSyntaxNet node,
    boolean preorderStop, boolean inorderStop, boolean postorderStop
    ){
      preorderStop_=preorderStop;
      inorderStop_=inorderStop;
      postorderStop_=postorderStop;
      // A null start node gives an iterator that is empty from the start.
      if (node!=null) branchStack_.push(new stackElem(node,0,0));
    }
    public boolean hasNext (){
      return !branchStack_.isEmpty();
    }
    
    public FormulaSyntaxNet nextFSN (){
      
      FormulaSyntaxNet current=null;
      while (true){
        if (!hasNext()) throw new java.util.NoSuchElementException();
        stackElem se=(stackElem)branchStack_.pop();
        current=se.node;
        if (current.isBranch()){
          if (se.order==0){
            // The branch's forwards counter is saved on first visit. A change by the time it is
            // popped again raises ConcurrentModificationException.
            branchStack_.push(new stackElem(current, 1,
            current.dirtyNumberForwards()));
            branchStack_.push(new stackElem(current.left(),0,0));
            order_=0;
            if (!preorderStop_){
              continue;
            }
            break;
          }else if (se.dirtyNumber!=current.dirtyNumberForwards()){
            throw new ConcurrentModificationException();
          }else if (se.order==1){
            // The after-right entry is pushed only when post-order stops are wanted. Otherwise the
            // branch is finished once its right child is queued.
            if (postorderStop_)
              branchStack_.push(new stackElem(current, 2,
              se.dirtyNumber));
            branchStack_.push(new stackElem(current.right(), 0, 0));
            
            order_=1;
            if (!inorderStop_) continue;
            break;
          }else{
            order_=2;
            break;
          }
          
        }else if (current.isForward()){
          //follow the forwards to a node that isn't a forward;
          //if there is none, the forward with the smallest uid is returned
          FormulaSyntaxNet firstbranch=current;
          long minuid=current.uid();
          for (FSNIterator i=current.forwards(); i.hasNext();){
            FormulaSyntaxNet fsn=i.nextFSN();
            if (!fsn.isForward()){
              current=fsn;
              break;
            }
            if (fsn.uid() < minuid){
              firstbranch=fsn;
              minuid=fsn.uid();
            }
          }
          // Every forward reached leads only to forwards. The one with the smallest uid among this
          // node and its direct forwards is returned, so a node's name does not depend on list
          // order.
          if (current.isForward()){
            current=firstbranch;
            // Order 3 marks a leaf-like result, for which preorder(), inorder() and postorder()
            // all return true.
            order_=3;
            break;
          }
          // The non-forward target is pushed as a fresh element, so a branch reached through a
          // forward is walked like any other.
          branchStack_.push(new stackElem(current,0,0));
          continue;
        }
        order_=3;
        break;
      }
      
      return current;
    }
    
    public boolean preorder (){
      return order_==0 || order_==3;
    }
    public boolean postorder (){
      return order_==2 || order_==3;
    }
    public boolean inorder (){
      return order_==1 || order_==3;
    }
    public Object next(){return nextFSN();}
    public void remove (){
      throw new UnsupportedOperationException(); //can't remove from mid-way...
    }
    private class stackElem{
      public int order; //0: before the left child, 1: between the children, 2: after the right child
      public FormulaSyntaxNet node;
      public int dirtyNumber;
      public stackElem(
      FormulaSyntaxNet node, int order, int dirtyNumber){
        this.node=node;
        this.order=order;
        this.dirtyNumber=dirtyNumber;
      }
    } //end stackElem
  }//end multiorder iterator
  
  public static void main(String Args[]){
  }
}

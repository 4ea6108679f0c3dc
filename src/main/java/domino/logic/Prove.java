package domino.logic;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;

public class Prove
{
	////////////////////////
	// Configuration Data //
	////////////////////////

	public static final boolean eliminateRedundancy = true;
	// if true, then only the min(T,P) trees of a set of isomorphic trees are in the agenda at any time

	public static final boolean verbose = false;

	public static final boolean simplifyProof = true;
	// if true, then enable the proof simplification code (by various performed transformations,
	// the proof tree may need to be cleaned up before completion)

	/////////////////////////
	// Actual Program Code //
	/////////////////////////

	protected static DeductionRule[] rules =           // the last few rules must make a complete set!!
		{ new CloseRule(), new PERule(), new TNDRule(), new MPRule() };

	// weights for the difficulty rating of a proof
	public static final int BONUS_SQUARE_DISTANCE_TO_PROVIDER = 1;
	public static final int X_ARROW_Y_NOT_CONNECTED_TO_SIMPLIFIER = 10;
	public static final int SIMPLIFIER_BASE = 1;
	public static final int REDNESS_INDUCER_BASE = 10;
	public static final int REDNESS_INDUCER_WITHOUT_BONUS_IN_SAME_BRANCH = 20;
	public static final int COMPLEXIFIER_BASE = 5;
	public static final int COMPLEXIFIER_CONNECTION_WITH_NO_BONUS = 10;

	/////////////////////
	// Deduction Rules //
	/////////////////////

	protected interface DeductionRule
	{
		int requiredBonusSquares();

		DominoTree applyTo( DominoTree tree, int leaf, Vector params );

		String name( String s );
	}

	protected static class CloseRule implements DeductionRule
	{
		public CloseRule() {}

		public int requiredBonusSquares()
		{
			return 1;
		}

		public DominoTree applyTo( DominoTree tree, int leaf, Vector params )
		{
			// params holds the index of the bonus square used to close the leaf
			try
			{
				// params holds exactly one Integer, which is the index of the bonus square.
				return tree.useBonusSquare(leaf,((Integer)params.get(0)).intValue());
			}
			catch ( SquareDoesNotExistException e )
			{
				throw e;
			}
			catch ( IllegalNodeTypeException e )
			{
				throw e;
			}
			catch ( ConflictingBindException e )
			{
				throw e;
			}
			catch ( IllegalArgumentException e )
			{
				// Any other argument error is reported as a failed binding, so the search treats
				// it as a rejected attempt.
				throw new ConflictingBindException();
			}
		}

		public String name( String s )
		{
			return "["+s+"]";
		}
	}

	protected static class DominoTreeRule implements DeductionRule
	{
		protected DominoTree myTree_;

		public DominoTreeRule( DominoTree tree )
		{
			init(tree);
		}

		protected DominoTreeRule() {}

		protected void init( DominoTree tree )
		{
			myTree_ = tree.cloneDT();
		}

		public int requiredBonusSquares()
		{
			return 0;
		}

		public DominoTree applyTo( DominoTree tree, int leaf, Vector params )
		{
			// Applied as a clone so the rule template stays unchanged.
			DominoTree ruleTree = myTree_.cloneDT();
			ruleTree.attachTo(tree,leaf);
			return ruleTree;
		}

		public String name( String s )
		{
			// DominoTreeRule itself is never placed in rules; the subclasses provide the names.
			throw new UnsupportedOperationException("Can only be called for derived classes");
		}
	}

	protected static class TNDRule extends DominoTreeRule
	{
		public TNDRule()
		{
			init(FormulaDominoTree.newFromInfix("X0",new String[]{"_|_"},new String[]{"X0->_|_"}));
		}

		public String name( String s )
		{
			return "TND applied to "+s;
		}
	}

	protected static class PERule extends DominoTreeRule
	{
		public PERule()
		{
			init(FormulaDominoTree.newFromInfix("X0->X1",new String[]{"X1"},new String[]{"X0"}));
		}

		public String name( String s )
		{
			return "->Introduction applied to "+s;
		}
	}

	protected static class MPRule extends DominoTreeRule
	{
		public MPRule()
		{
			init(FormulaDominoTree.newFromInfix("X1",new String[]{"X0->X1","X0"},null));
		}

		public String name( String s )
		{
			return "->Eliminiation applied to "+s;
		}
	}

	protected static class ComboRule1 extends DominoTreeRule
	{
		public ComboRule1()
		{
			init(FormulaDominoTree.newFromInfix("X0",new String[]{"_|_"},new String[]{"X0->_|_"}));
			// The MP tree is attached at connection 0 of the TND tree, and the bonus square then
			// closes one of its leaves.
			FormulaDominoTree.newFromInfix("X1",new String[]{"X0->X1","X0"},null).attachTo(myTree_,0);
			myTree_.useBonusSquare(0,0);
		}

		public String name( String s )
		{
			return "Combo1 applied to "+s;
		}
	}

	protected static class ComboRule2 extends DominoTreeRule
	{
		public ComboRule2()
		{
			init(FormulaDominoTree.newFromInfix("X0->X1",new String[]{"X1"},new String[]{"X0"}));
			FormulaDominoTree.newFromInfix("X1",new String[]{"X0->X1","X0"},null).attachTo(myTree_,0);
			myTree_.useBonusSquare(1,0);
		}

		public String name( String s )
		{
			return "Combo2 applied to "+s;
		}
	}

	//////////////////////////////////////////////////////////
	// Proof Simplification (Detect obviously useless steps //
	//    and pull them up their respective parent nodes)   //
	//////////////////////////////////////////////////////////

	protected static class BonusDescriptor
	{
		// the bonus square is the new bonus square 'newBonusForSubtreeIndex' of the subtree connection
		// 'subtree' of 'bonusProvider'; it is to be used at subtree connection 'bonusParentIndex' of 'bonusParent'

		public FormulaDominoTree bonusParent;
		public int bonusParentIndex;

		public FormulaDominoTree bonusProvider;
		public int subtree;
		public int newBonusForSubtreeIndex;

		public BonusDescriptor( FormulaDominoTree parent, int parentIndex, FormulaDominoTree provider, int subtreeIndex,
		                        int newBonusIndex )
		{
			bonusParent = parent;
			bonusParentIndex = parentIndex;

			bonusProvider = provider;
			subtree = subtreeIndex;
			newBonusForSubtreeIndex = newBonusIndex;
		}
	}

	protected static void returnAndFixNeededBonusesFromAbove
		( FormulaDominoTree tree, Collection neededBonuses, FormulaDominoTree.UnboundIdAssigner uidAssigner, HashMap possibleBonusProviders )
	{
		// collect the formulas of all leaves whose bonus squares are not provided within the tree;
		// leaves whose bonus square is provided within the tree are bound to that bonus square

		if ( tree == null ) return;

		if ( tree.numberOfSubtreeConnections()==0 )
		{
			// leaf tree, we have a use for necessary open bonus squares
			String bs = ((FormulaDominoSquare)tree.rootSquare()).toInfixRepresentation(uidAssigner);
			BonusDescriptor bd = (BonusDescriptor)possibleBonusProviders.get(bs);

			if ( bd == null )
			{
				// no parent has the necessary bonus, we have to request it from above
				neededBonuses.add(bs);
			}
			else
			{
				// join bonuses
				DominoTree parent = tree.parent();
				int subtree = tree.parentSubtreeIndex();
				tree.detachFromParent();
				// The leaf is replaced by a use of the bonus square provided within the tree.
				parent.useBonusSquare(subtree,bd.bonusProvider,bd.subtree,bd.newBonusForSubtreeIndex);
			}
		}
		else
		{
			// non-leaf tree, we may contain leaves with bonus squares we can provide at our branching points
			HashMap bonusProviders;
			for ( int i=0; i<tree.numberOfSubtreeConnections(); i++ )
			{
				// Each subtree starts from a fresh copy, so bonus squares offered to one
				// connection are not seen by its siblings.
				bonusProviders = new HashMap(possibleBonusProviders);
				for ( int j=0; j<tree.numberOfNewBonusSquaresForSubtreeConnection(i); j++ )
				{
					bonusProviders.put( ((FormulaDominoSquare)tree.newBonusSquareForSubtreeConnection(i,j)).toInfixRepresentation(uidAssigner),
					                    new BonusDescriptor(null,-1,tree,i,j) );
				}
				returnAndFixNeededBonusesFromAbove( (FormulaDominoTree)tree.subtree(i), neededBonuses, uidAssigner, bonusProviders );
			}
		}
	}

	protected static void getAndFixBonusDescriptors
		( FormulaDominoTree tree, Map bonusDescriptors, Collection bonusesForTree, FormulaDominoTree.UnboundIdAssigner uidAssigner )
	{
		// collect descriptors of the bonus squares the leaves of the tree take from the given providers

		if ( tree == null ) return;

		if ( tree.numberOfSubtreeConnections()==0 )
		{
			// leaf tree, we may want to use the necessary open bonus squares for it
			BonusDescriptor bd = (BonusDescriptor)bonusDescriptors.get( ((FormulaDominoSquare)tree.rootSquare()).
			                                                                                        toInfixRepresentation(uidAssigner) );
			if ( bd != null )
			{
				bonusesForTree.add( new BonusDescriptor( (FormulaDominoTree)tree.parent(),
													 tree.parentSubtreeIndex(),
													 bd.bonusProvider,
													 bd.subtree,
													 bd.newBonusForSubtreeIndex ) );
			}
		}
		else
		{
			// non-leaf tree, we recurse
			for ( int i=0; i<tree.numberOfSubtreeConnections(); i++ )
			{
				getAndFixBonusDescriptors( (FormulaDominoTree)tree.subtree(i), bonusDescriptors, bonusesForTree, uidAssigner );
			}
		}
	}

	protected static boolean pullUpBranches( FormulaDominoTree tree, FormulaDominoTree.UnboundIdAssigner uidAssigner )
	{
		if ( tree == null ) return false;

		// if the root formula of the tree already occurs at a subtree connection further up (not above
		// the deepest ancestor providing a bonus square the tree needs), move the tree there and return true

		HashSet fullyNeededBonuses = new HashSet();
		// This call already rebinds leaves to bonus squares that are provided within the tree.
		returnAndFixNeededBonusesFromAbove( tree, fullyNeededBonuses, uidAssigner, new HashMap() );
		// fullyNeededBonuses now holds the bonus squares the tree needs from its ancestors

		LinkedList path = new LinkedList();
		DominoTree current = tree, lowestBranching = null;
		while ( current.parent()!=null )
		{
			path.addFirst(new Integer(current.parentSubtreeIndex()));
			current = current.parent();
		}

		// find the ancestors providing the needed bonus squares, lowestBranching ends up as the deepest one
		HashMap possibleBonusProviders = new HashMap();
		Iterator pathEnum = path.iterator();
		int i;
		while ( current!=tree )
		{
			i = ((Integer)pathEnum.next()).intValue();
			for ( int j=0; j<current.numberOfNewBonusSquaresForSubtreeConnection(i); j++ )
			{
				String bs = ((FormulaDominoSquare)current.newBonusSquareForSubtreeConnection(i,j)).toInfixRepresentation(uidAssigner);

				if ( fullyNeededBonuses.contains(bs) )
				{
					// Each needed formula is removed once found, so it is bound to its uppermost
					// provider on the path.
					possibleBonusProviders.put( bs, new BonusDescriptor(null,-1,(FormulaDominoTree)current,i,j) );
					lowestBranching = current;
					fullyNeededBonuses.remove(bs);
				}
			}

			current = current.subtree(i);
		}

		// check if we can move the tree up in the hierarchy
		String leafSquare = ((FormulaDominoSquare)tree.rootSquare()).toInfixRepresentation(uidAssigner);
		DominoTree fromBranchContainer = null;
		int fromBranchIndex = -1;
		while ( current.parent()!=null )
		{
			i = current.parentSubtreeIndex();
			current = current.parent();
			if ( leafSquare.equals(((FormulaDominoSquare)current.subtreeConnectionSquare(i)).toInfixRepresentation(uidAssigner)) )
			{
				fromBranchContainer = current;
				fromBranchIndex = i;
			}
			// Moving above the deepest provider would cut the tree off from a bonus square it
			// needs.
			if ( current==lowestBranching ) break;
		}

		// A move only happens when a higher connection with the same formula was found. If tree is
		// the root, both sides are null.
		if ( fromBranchContainer!=tree.parent() ) // we can move
		{
			Collection intactBonuses = new Vector();
			getAndFixBonusDescriptors( tree, possibleBonusProviders, intactBonuses, uidAssigner );

			// do it
			DominoTree oldParent = tree.parent();
			// The branch at the target connection is dropped and the tree takes its place.
			fromBranchContainer.subtree(fromBranchIndex).detachFromParent();
			tree.detachFromParent();
			// A leaf tree is not reattached; the remaining bonus descriptors re-close the
			// connections that are left empty.
			if ( tree.numberOfSubtreeConnections()>0 )
				tree.attachToSubtreeConnection(fromBranchContainer,fromBranchIndex);

			// fix bonus squares
			Iterator iter = intactBonuses.iterator();
			while ( iter.hasNext() )
			{
				BonusDescriptor bd = (BonusDescriptor)iter.next();
				if ( bd.bonusParent==oldParent )
				{
					bd.bonusParent = (FormulaDominoTree)fromBranchContainer;
					bd.bonusParentIndex = fromBranchIndex;
				}
				// Only connections that are still empty are re-closed with the recorded bonus
				// square.
				if ( bd.bonusParent.subtree(bd.bonusParentIndex)==null )
					bd.bonusParent.useBonusSquare(bd.bonusParentIndex,bd.bonusProvider,bd.subtree,bd.newBonusForSubtreeIndex);
			}

			return true;
		}
		else
		{
			// recurse!
			for ( i=0; i<tree.numberOfSubtreeConnections(); i++ )
			{
				// Stops after the first move, because moving changes the structure being
				// traversed.
				if ( pullUpBranches( (FormulaDominoTree)tree.subtree(i), uidAssigner ) ) return true;
			}
		}
		return false;
	}

	protected static void simplifyProof( FormulaDominoTree tree )
	{
		FormulaDominoTree root = tree;
		while ( root.parent()!=null ) root = (FormulaDominoTree)root.parent();
		FormulaDominoTree.UnboundIdAssigner uids = FormulaDominoTree.UnboundIdAssigner.newAssigner();
		while ( pullUpBranches(root,uids) );
		// Simplification must keep the proof closed.
		if ( root.numberOfOpenLeaves()>0 ) throw new RuntimeException("Oops! I broke the proof :-(");
	}

	////////////////////////////////////////////////////////////////////////////////////////
	// Internal Data Structures for Redundant Tree Elimination (Single Tautology Solving) //
	////////////////////////////////////////////////////////////////////////////////////////

	protected static class SubCon
	{
		public FormulaDominoTree tree;
		public int index;

		public SubCon( FormulaDominoTree t, int i )
		{
			tree = t;
			index = i;
		}
	}

	protected static class BranchStringTree
	{
		public String[] branch;
		public HashSet[] bonus;

		public BranchStringTree( FormulaDominoTree tree )
		{
			int n = tree.numberOfOpenLeaves();
			branch = new String[n];
			bonus = new HashSet[n];
			int count = 0;
			FormulaDominoTree.UnboundIdAssigner uids = FormulaDominoTree.UnboundIdAssigner.newAssigner();
			for ( int i=0; i<tree.numberOfLeaves(); i++ )
			{
				if ( tree.isOpenLeaf(i) )
				{
					branch[count] = ((FormulaDominoSquare)tree.leafSquare(i)).toInfixRepresentation(uids);
					bonus[count] = new HashSet();
					for ( int j=0; j<tree.numberOfBonusSquares(i); j++ )
						bonus[count].add( ((FormulaDominoSquare)tree.bonusSquare(i,j)).toInfixRepresentation(uids) );
					count++;
				}
			}
		}

		protected boolean hasBranchWorseThan( String branchFormula, HashSet branchBonus )
		{
			for ( int i=0; i<branch.length; i++ )
			{
				// A branch of this tree is "worse" when it has the same formula and the given
				// bonus set already contains all of its bonus squares.
				if ( branch[i].equals(branchFormula) && branchBonus.containsAll(bonus[i]) ) return true;
			}
			return false;
		}

		public int compareTo( BranchStringTree obj )
		{
			boolean comparable1 = true;
			for ( int i=0; i<branch.length; i++ )
			{
				if (!obj.hasBranchWorseThan(branch[i],bonus[i]))
				{
					comparable1 = false;
					break;
				}
			}
			boolean comparable2 = true;
			for ( int i=0; i<obj.branch.length; i++ )
			{
				if (!hasBranchWorseThan(obj.branch[i],obj.bonus[i]))
				{
					comparable2 = false;
					break;
				}
			}
			// Returns a negative value if this tree is preferred. comparable1 means every open
			// branch of this tree also occurs in obj with no more bonus squares than this tree has
			// there, so this tree is at least as easy. If both directions hold, the tree with
			// fewer open branches is preferred; on equal counts this tree wins (-1). If neither
			// holds the result is 0, meaning the trees are not comparable.
			return (comparable1 || comparable2) ? ((comparable1==comparable2) ? ((obj.branch.length<branch.length)?1:-1) : (comparable1?-1:1)) : 0;
		}
	}

	protected static void addMappings( BranchStringTree bt, FormulaDominoTree tree, HashMap treesByBranch )
	{
		// map every distinct open branch of the tree to the list of trees containing it
		for ( int i=0; i<bt.branch.length; i++ )
		{
			String s = bt.branch[i];
			boolean duplicate = false;
			for ( int j=0; j<i; j++ )
			{
				if ( s.equals(bt.branch[j]) )
				{
					duplicate = true;
					break;
				}
			}
			if ( duplicate ) continue;

			Vector trees = (Vector)treesByBranch.get(s);
			if ( trees==null )
			{
				trees = new Vector(1);
				treesByBranch.put(s,trees);
			}
			trees.add(tree);
		}
	}

	protected static void removeMappings( BranchStringTree bt, FormulaDominoTree tree, HashMap treesByBranch )
	{
		for ( int i=0; i<bt.branch.length; i++ )
		{
			String s = bt.branch[i];
			boolean duplicate = false;
			for ( int j=0; j<i; j++ )
			{
				if ( s.equals(bt.branch[j]) )
				{
					duplicate = true;
					break;
				}
			}
			if ( duplicate ) continue;

			Vector trees = (Vector)treesByBranch.get(s);
			// Mappings must have been added by addMappings for this exact tree; duplicate branch
			// strings are skipped just as they were on insertion.
			if ( trees==null || !trees.remove(tree) ) throw new RuntimeException("mapping not found");
			if ( trees.isEmpty() ) treesByBranch.remove(s);
		}
	}

	protected static void eliminateRedundantTrees( BranchStringTree bt, HashMap treesByBranch, Collection agenda )
	{
		// remove the agenda trees containing all open branches of bt which bt is preferred to

		Vector[] candidates = new Vector[bt.branch.length];
		for ( int i=0; i<bt.branch.length; i++ )
		{
			Vector trees = (Vector)treesByBranch.get(bt.branch[i]);
			// A branch missing from the map means no agenda tree contains all branches of bt, so
			// nothing can be eliminated.
			if ( trees==null ) return;

			// keep the lists sorted by size, smallest first
			int pos = i-1;
			while ( pos>=0 && candidates[pos].size()>trees.size() ) pos--;
			pos++;
			if ( i-pos>0 ) System.arraycopy(candidates,pos,candidates,pos+1,i-pos);
			candidates[pos] = trees;
		}

		// intersect the smallest list with all others
		candidates[0] = new Vector(candidates[0]);
		int i = 0;
		while ( i<candidates[0].size() )
		{
			FormulaDominoTree tree = (FormulaDominoTree)candidates[0].get(i);
			boolean inAll = true;
			for ( int j=1; j<candidates.length && inAll; j++ )
			{
				inAll = false;
				for ( int k=0; k<candidates[j].size(); k++ )
				{
					if ( tree==candidates[j].get(k) )
					{
						inAll = true;
						break;
					}
				}
			}
			if ( inAll ) i++;
			else
			{
				candidates[0].remove(i);
				// An empty intersection means there are no candidates left.
				if ( candidates[0].isEmpty() ) return;
			}
		}

		for ( int j=0; j<candidates[0].size(); j++ )
		{
			FormulaDominoTree tree = (FormulaDominoTree)candidates[0].get(j);
			BranchStringTree other = new BranchStringTree(tree);
			if ( bt.compareTo(other)<0 )
			{
				removeMappings(other,tree,treesByBranch);
				// Every tree in treesByBranch must also be in the agenda; a mismatch means the two
				// structures have diverged.
				if ( !agenda.remove(tree) ) throw new RuntimeException("phantom object");
			}
		}
	}

	protected static void getOpenSubtreeConnections( DominoTree tree, Vector openCons )
	{
		for ( int i=0; i<tree.numberOfSubtreeConnections(); i++ )
		{
			DominoTree sub = tree.subtree(i);
			if ( sub==null ) openCons.add(new SubCon((FormulaDominoTree)tree,i));
			else getOpenSubtreeConnections(sub,openCons);
		}
	}

	public static boolean noProgress( FormulaDominoTree tree )
	{
		// a rule application makes no progress if an open subtree connection repeats the formula of a
		// connection further up and all its new bonus squares are already available from above
		if ( tree.numberOfSubtreeConnections()==0 )
		{
			// A leaf comes from a closing. The parent is checked instead, and a parent with no
			// open leaves left counts as progress.
			tree = (FormulaDominoTree)tree.parent();
			if ( tree.numberOfOpenLeaves()==0 ) return false;
		}

		DominoTree current = tree;
		LinkedList path = new LinkedList();
		while ( current.parent()!=null )
		{
			path.addFirst(new Integer(current.parentSubtreeIndex()));
			current = current.parent();
		}

		FormulaDominoTree.UnboundIdAssigner uids = FormulaDominoTree.UnboundIdAssigner.newAssigner();
		DominoTree lastProvider = null;
		HashSet bonusesAbove = new HashSet();
		Iterator pathEnum = path.iterator();
		while ( current!=tree )
		{
			int i = ((Integer)pathEnum.next()).intValue();
			int before = bonusesAbove.size();
			for ( int j=0; j<current.numberOfNewBonusSquaresForSubtreeConnection(i); j++ )
				bonusesAbove.add( ((FormulaDominoSquare)current.newBonusSquareForSubtreeConnection(i,j)).toInfixRepresentation(uids) );
			// lastProvider ends as the deepest ancestor that added a new bonus square; a repeated
			// formula above it is not redundant.
			if ( bonusesAbove.size()>before ) lastProvider = current;
			current = current.subtree(i);
		}

		for ( int i=0; i<tree.numberOfSubtreeConnections(); i++ )
		{
			// Connections whose subtree is already closed are not considered.
			if ( tree.subtree(i)!=null && tree.subtree(i).numberOfOpenLeaves()==0 ) continue;

			boolean allKnown = true;
			for ( int j=0; j<tree.numberOfNewBonusSquaresForSubtreeConnection(i); j++ )
			{
				if ( !bonusesAbove.contains(((FormulaDominoSquare)tree.newBonusSquareForSubtreeConnection(i,j)).toInfixRepresentation(uids)) )
				{
					allKnown = false;
					break;
				}
			}
			// A connection that brings in a new bonus square can make progress even if its formula
			// repeats.
			if ( !allKnown ) continue;

			String s = ((FormulaDominoSquare)tree.subtreeConnectionSquare(i)).toInfixRepresentation(uids);
			DominoTree ancestor = tree;
			while ( ancestor.parent()!=null )
			{
				int j = ancestor.parentSubtreeIndex();
				ancestor = ancestor.parent();
				if ( s.equals(((FormulaDominoSquare)ancestor.subtreeConnectionSquare(j)).toInfixRepresentation(uids)) ) return true;
				if ( ancestor==lastProvider ) break;
			}
		}
		return false;
	}

	public static int maxSubconParentheses( FormulaDominoTree tree )
	{
		// maximum parenthesis nesting depth over the unfinished subtree connections
		if ( tree.numberOfSubtreeConnections()==0 )
		{
			tree = (FormulaDominoTree)tree.parent();
			if ( tree.numberOfOpenLeaves()==0 ) return 0;
		}

		int max = 0;
		for ( int i=0; i<tree.numberOfSubtreeConnections(); i++ )
		{
			if ( tree.subtree(i)==null || tree.subtree(i).numberOfOpenLeaves()!=0 )
			{
				int level = 0;
				// Counts nesting depth, not the number of parentheses. Example: "((a->b)->c)"
				// gives 2.
				String s = ((FormulaDominoSquare)tree.subtreeConnectionSquare(i)).toInfixRepresentation();
				for ( int k=0; k<s.length(); k++ )
				{
					char c = s.charAt(k);
					if ( c=='(' )
					{
						level++;
						if ( level>max ) max = level;
					}
					else if ( c==')' ) level--;
				}
			}
		}
		return max;
	}

	///////////////////////////////////////////////////////
	// MAIN METHOD (searches a proof of the tautology) //
	///////////////////////////////////////////////////////

	public static void main( String[] args )
	{
		if ( args.length!=1 )
		{
			System.err.println("USAGE: Prove <tautology>");
			System.exit(1);
		}

		// this version works only for conservative, isolated rules
		for ( int i=1; i<rules.length; i++ ) if ( rules[i].requiredBonusSquares()!=0 ) throw new RuntimeException("currently not supported!");
		if ( rules[0].requiredBonusSquares()!=1 ) throw new RuntimeException("currently not supported!");

		String f = args[0];
		// Wrapping makes the whole formula a parenthesised subformula, and it also counts toward
		// maxParen.
		f = "("+f+")";
		System.out.println("Proving "+f);

		// for filtering the rule applications
		HashSet subformulas = new HashSet();
		Stack st = new Stack();
		int maxParen = 0;
		int currParen = 0;
		for ( int i=0; i<f.length(); i++ )
		{
			char c = f.charAt(i);
			if ( c=='(' )
			{
				currParen++;
				if (currParen>maxParen) maxParen=currParen;
				st.push(new Integer(i));
			}
			else if ( c==')' )
			{
				currParen--;
				String subf = f.substring(((Integer)st.pop()).intValue(),i+1);
				subformulas.add(subf);
				// The negated form of each subformula is also allowed, since TNDRule introduces
				// X0->_|_ bonus squares.
				subformulas.add("("+subf+"->_|_)");
			}
			else if ( Character.isLetterOrDigit(c) || c=='|' || c=='_' )
			{
				int j = i+1;
				while ( j<f.length() && (Character.isLetterOrDigit(f.charAt(j)) || f.charAt(j)=='|' || f.charAt(j)=='_') ) j++;
				String subf = f.substring(i,j);
				subformulas.add(subf);
				subformulas.add("("+subf+"->_|_)");
				// Skips the rest of the atom so it is recorded once.
				i = j-1;
			}
		}

		FormulaDominoTree proof = FormulaDominoTree.newFromInfix(f,new String[]{f},null);
		Vector vec0 = new Vector(0), vec1 = new Vector(1);
		try
		{
			DeductionRule rule = new PERule();
			while ( true ) rule.applyTo(proof,0,vec0);
		}
		catch ( ConflictingBindException e )
		{
			class FDTComparator implements Comparator
			{
				protected int maxDepth( DominoTree t )
				{
					if ( t==null ) return 0;
					int m = 0;
					for ( int i=0; i<t.numberOfSubtreeConnections(); i++ )
					{
						int md = maxDepth(t.subtree(i)); if ( md>m ) m = md;
					}
					return m+1;
				}

				public int compare( Object obj1, Object obj2 )
				{
					FormulaDominoTree tree1 = (FormulaDominoTree)obj1, tree2 = (FormulaDominoTree)obj2;

					if ( tree1.numberOfOpenLeaves()<tree2.numberOfOpenLeaves() ) return -1;
					if ( tree1.numberOfOpenLeaves()>tree2.numberOfOpenLeaves() ) return 1;

					int n1 = maxDepth(tree1), n2 = maxDepth(tree2);
					if ( n1<n2 ) return -1;
					if ( n1>n2 ) return 1;

					if ( tree1.numberOfLeaves()<tree2.numberOfLeaves() ) return -1;
					if ( tree1.numberOfLeaves()>tree2.numberOfLeaves() ) return 1;

					if ( tree1==tree2 ) return 0;

					n1=0; n2=0;
					for ( int i=0; i<tree1.numberOfLeaves(); i++ ) n1+=tree1.numberOfBonusSquares(i);
					for ( int i=0; i<tree2.numberOfLeaves(); i++ ) n2+=tree2.numberOfBonusSquares(i);
					// At equal shape, more bonus squares sorts first because they give more ways
					// to close leaves.
					if ( n1>n2 ) return -1;
					if ( n1<n2 ) return 1;

					n1=tree1.hashCode(); n2=tree2.hashCode();
					if ( n1<n2 ) return -1;
					if ( n1>n2 ) return 1;

					// Distinct trees never compare as 0, so the TreeSet keeps trees that tie on
					// every key, even on hash code. Their root nodes' uids order them the same way
					// from both sides, so remove() finds them; only the identity check above
					// yields 0.
					return ( tree1.root_.uid()<tree2.root_.uid() ) ? -1 : 1;
				}
			}

			SortedSet agenda = new TreeSet(new FDTComparator());
			HashMap treesByBranch = new HashMap();
			agenda.add(proof);
			addMappings(new BranchStringTree(proof),proof,treesByBranch);
			FormulaDominoTree tree;
			while (true)
			{
				if ( agenda.size()==0 )
				{
					System.err.println("Cannot prove formula! Maybe it's not a tautology?");
					System.exit(1);
				}

				tree = (FormulaDominoTree)agenda.first();
				// Removed from the agenda and from treesByBranch before elimination, so the tree is
				// never compared with itself.
				agenda.remove(tree);
				BranchStringTree bt = new BranchStringTree(tree);
				removeMappings(bt,tree,treesByBranch);
				if (Prove.eliminateRedundancy) eliminateRedundantTrees(bt,treesByBranch,agenda);

				Vector sub = new Vector();
				getOpenSubtreeConnections(tree,sub);
				int[] attempts = new int[sub.size()];
				for ( int j=0; j<attempts.length; j++ )
				{
					SubCon sc = (SubCon)sub.get(j);
					// One closing attempt per bonus square of the leaf, plus one attempt for each
					// of the other rules. Example: 2 bonus squares and 4 rules give 5 attempts;
					// i=0,1 close with square i, and i=2..4 use rules[1..3].
					attempts[j] = rules.length-1+sc.tree.numberOfBonusSquares(sc.tree.leafIndexForSubtreeConnection(sc.index));
				}

				for ( int j=0; j<attempts.length; j++ )
				{
					SubCon sc = (SubCon)sub.get(j);
					for ( int i=0; i<attempts[j]; i++ )
					{
						try
						{
							DominoTree subtree;
							// Attempts below the bonus-square count are closings with rules[0];
							// the rest map onto rules[1] onwards.
							if ( i<attempts[j]-(rules.length-1) )
							{
								String p = ((FormulaDominoSquare)sc.tree.subtreeConnectionSquare(sc.index)).toPrefixRepresentation();
								// closing is only tried if some ')' is not preceded by a digit
								boolean ok = false;
								int find=p.indexOf(')');
								while (find>=0)
								{
									// Closing is skipped when every ')' in the prefix form follows
									// a digit; a ConflictingBindException then just moves on to
									// the next attempt.
									if (!Character.isDigit(p.charAt(find-1)))
									{
										ok = true; break;
									}
									find = p.indexOf(')',find+1);
								}

								if (!ok) throw new ConflictingBindException();
								vec1.clear();
								vec1.add(new Integer(i));
								subtree = rules[0].applyTo(sc.tree,sc.tree.leafIndexForSubtreeConnection(sc.index),vec1);
							}
							else
							{
								// With i at its first non-closing value this yields rules[1].
								DeductionRule rule = rules[i-(attempts[j]-(rules.length-1))+1];
								subtree = rule.applyTo(sc.tree,sc.tree.leafIndexForSubtreeConnection(sc.index),vec0);
								// check the subformulas used
								for ( int k=0; k<subtree.numberOfNewBonusSquaresForSubtreeConnection(0); k++ )
								{
									// Rule applications that introduce a bonus square which is not
									// a subformula of the goal, or its negation, are discarded.
									if (!subformulas.contains(((FormulaDominoSquare)subtree.newBonusSquareForSubtreeConnection(0,k)).
									                                                                        toInfixRepresentation()))
									{
										subtree.detachFromParent();
										throw new ConflictingBindException();
									}
								}
							}
							// Every rejected application must be detached first, because sc.tree
							// is reused for the next attempt.
							if ( noProgress((FormulaDominoTree)subtree) )
							{
								subtree.detachFromParent();
								throw new ConflictingBindException();
							}
							// Connections nested deeper than the goal formula cannot help, so they
							// are pruned.
							if (maxSubconParentheses((FormulaDominoTree)subtree)>maxParen)
							{
								subtree.detachFromParent();
								throw new ConflictingBindException();
							}
							// tree now includes the subtree just attached, so zero open leaves
							// means a complete proof.
							if ( tree.numberOfOpenLeaves()==0 )
							{
								if (simplifyProof) Prove.simplifyProof(tree);
								String[] diagram = ProofFormatter.naturalDeductionDiagram(tree);
								for ( int k=0; k<diagram.length; k++ )
								{
									System.out.println(diagram[k]);
								}
								System.out.println("Difficulty: "+difficulty(tree));
								System.out.println();
								return;
							}
							// The clone captures tree with the new subtree attached. Detaching
							// afterwards restores tree for the remaining attempts at this and
							// other connections.
							FormulaDominoTree newtree = (FormulaDominoTree)tree.cloneDT();
							bt = new BranchStringTree(newtree);
							if (eliminateRedundancy) eliminateRedundantTrees(bt,treesByBranch,agenda);
							addMappings(bt,newtree,treesByBranch);
							agenda.add(newtree);
							subtree.detachFromParent();
						}
						catch ( ConflictingBindException e2 ) {}
					}
				}
			}
		}
	}

	protected static int difficulty( FormulaDominoTree tree )
	{
		return difficulty(tree,FormulaDominoTree.UnboundIdAssigner.newAssigner());
	}

	protected static int difficulty( FormulaDominoTree tree, FormulaDominoTree.UnboundIdAssigner uids )
	{
		if ( tree==null ) return 0;
		int sum = 0;

		String p = ((FormulaDominoSquare)tree.rootSquare()).toPrefixRepresentation(uids);

		if ( tree.numberOfSubtreeConnections()==0 )
		{
			// distance to assumption is important

			DominoTree ancestor = tree;
			int dist = 0;
			while (true)
			{
				int j = ancestor.parentSubtreeIndex();
				ancestor = ancestor.parent();
				dist++;
				boolean found = false;
				for ( int k=0; k<ancestor.numberOfNewBonusSquaresForSubtreeConnection(j); k++ )
				{
					if ( ((FormulaDominoSquare)ancestor.newBonusSquareForSubtreeConnection(j,k)).toPrefixRepresentation(uids).equals(p) )
					{
						found = true;
						break;
					}
				}
				// The loop goes up until a provider of the leaf formula is found; for each level
				// it climbs, the weight is added once.
				if (found) { sum += dist*BONUS_SQUARE_DISTANCE_TO_PROVIDER; break; }
			}
		}
		else
		{
			int e = 0; // 0=complexifier, 1=redness inducer, 2=simplifier, 3=no new bonus square

			if ( tree.numberOfSubtreeConnections()==1 ) // can be simplifier or redness inducer
			{
				if ( tree.numberOfNewBonusSquaresForSubtreeConnection(0)==0 ) e = 3;
				else
				{
					String q = ((FormulaDominoSquare)tree.newBonusSquareForSubtreeConnection(0,0)).toPrefixRepresentation(uids);
					// A single connection to _|_ whose new bonus square is the negation of the
					// root formula.
					if ( ((FormulaDominoSquare)tree.subtreeConnectionSquare(0)).toPrefixRepresentation(uids).equals("(_|_)") &&
		  		         q.equals("->"+p+"(_|_)") ) e = 1; // redness inducer
					else e = 2; // simplifier
				}
			}

			// implications not derived by a simplifier are punished
			if ( e!=2 && tree.parent()!=null && p.startsWith("->") ) sum+=X_ARROW_Y_NOT_CONNECTED_TO_SIMPLIFIER;

			if ( e==0 )
			{
				sum+=COMPLEXIFIER_BASE;
				for ( int i=0; i<tree.numberOfSubtreeConnections(); i++ )
					if ( tree.subtree(i)!=null && tree.subtree(i).numberOfSubtreeConnections()>0 ) sum+=COMPLEXIFIER_CONNECTION_WITH_NO_BONUS;
			}

			if ( e==2 ) sum+=SIMPLIFIER_BASE;

			if ( e==1 )
			{
				sum+=REDNESS_INDUCER_BASE;

				// is there somewhere a branch removal (direct or indirect)?
				boolean found = false;
				DominoTree ancestor = tree;
				mainLoop:
				while ( ancestor.parent()!=null )
				{
					int j = ancestor.parentSubtreeIndex();
					ancestor = ancestor.parent();
					for ( int k=0; k<ancestor.numberOfNewBonusSquaresForSubtreeConnection(j); k++ )
					{
						String q = ((FormulaDominoSquare)ancestor.newBonusSquareForSubtreeConnection(j,k)).toPrefixRepresentation(uids);
						// The bonus square ends in "(_|_)", so it is a negation that allows a
						// branch to be removed.
						if ( q.length()>=5 && q.lastIndexOf("(_|_)")==q.length()-5 )
						{
							found = true;
							break mainLoop;
						}
					}
				}
				if ( !found ) sum+=REDNESS_INDUCER_WITHOUT_BONUS_IN_SAME_BRANCH;
			}
		}

		for ( int i=0; i<tree.numberOfSubtreeConnections(); i++ )
		{
			sum+=difficulty((FormulaDominoTree)tree.subtree(i),uids);
		}

		return sum;
	}
}

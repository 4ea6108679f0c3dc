package domino.logic;

import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

public class TautologyGenerator {
    private static final boolean debugRules = false;
    
    /**
     * Templates built once per instance; each use goes through cloneDT, so attaching trees never
     * changes these objects.
     */
    protected DominoTree tndTile = createTNDTile();
    protected DominoTree peTile = createPETile();
    protected DominoTree mpTile = createMPTile();
    
    protected Random myRandom;
    
    protected static DominoTree createTNDTile() {
    	// TND tile: root X0 over one leaf _|_, with X0->_|_ in the third array; a tree is placed
    	// under leaf 0.
    	return FormulaDominoTree.newFromInfix(
    			"X0",
    			new String[] { "_|_" },
    			new String[] { "X0->_|_" });
    }
    
    protected static DominoTree createPETile() {
    	return FormulaDominoTree.newFromInfix(
    			"X0->X1",
    			new String[] { "X1" },
    			new String[] { "X0" });
    }
    
    protected static DominoTree createMPTile() {
        // ->E tile: root X1 over leaf 0 X0 and leaf 1 X0->X1, with no third array;
        // randomTautologyProof fills leaf 1 first.
        return FormulaDominoTree.newFromInfix(
    			"X1",
    			new String[] { "X0", "X0->X1" },
    			null);
    }
    
    public TautologyGenerator()
    {
        // The seed mixes Math.random with the clock; for repeatable runs pass a seeded Random to
        // the other constructor, as main does.
        this(new Random(
        	(long) (Math.random() * Long.MAX_VALUE) * System.currentTimeMillis()));
    }
    
    public TautologyGenerator(Random rand)
    {
        myRandom = rand;
    }
    
    /**
     * Returns the indices of the given weights in a random order, where
     * entries with larger weights tend to come first.
     **/
    public Vector randomPick(List numbers) {
        // Null or empty input throws IllegalArgumentException, as does any weight below 1.0E-7,
        // zero and negatives included.
        if ((numbers != null) && (!numbers.isEmpty())) {
            Vector answer = new Vector(numbers.size());
            // A copy, so marking taken entries with -1 leaves the caller's list unchanged.
            Vector remainingWeights = new Vector(numbers);
            
            /*
             * Make the numbers sum*normalizationfactor to 1:
             */
            double normalizationfactor = 0;
            for (Iterator i = remainingWeights.iterator(); i.hasNext(); ) {
                double d = ((Double)(i.next())).doubleValue();
                if (d < 1.0E-7) {
                    throw new IllegalArgumentException();
                }
                normalizationfactor += d;
            }
            
            
            /*
             * Brute force: one pass over the remaining entries per pick.
             */
            for (int i = 0; i < remainingWeights.size(); ++i) {
                // Each pick draws its own choice in the range [0,1) and takes the first remaining
                // entry whose running share reaches it, using the sum over the remaining weights.
                double choice = myRandom.nextDouble();
                double segment_limit = 0;
                
                for (int j = 0; j < remainingWeights.size(); ++j) {
                    double d = ((Double)(remainingWeights.get(j))).doubleValue();
                    
                    // Taken entries hold -1 and are skipped, adding nothing to the running share.
                    if (d < 0) {
                        continue;
                    }
                    
                    // Example: weights 1 and 3 sum to 4, giving running shares 0.25 and 1.0; a
                    // choice of 0.6 passes 0.25 and takes index 1, the sum drops to 1, and the
                    // next pick reaches index 0 with share 1.0.
                    segment_limit += d / normalizationfactor;
                    
                    /*
                     * Did we hit it?
                     */
                    if (!(choice > segment_limit)) {
                        /*
                         * Found it; mark it as used.
                         */
                        remainingWeights.set(j, new Double(-1));
                        // Removing the taken weight keeps the shares of the remaining entries
                        // summing to 1 in the next pick.
                        normalizationfactor -= d;
                        answer.add(new Integer(j));
                        break;
                    }
                }
            }

            return answer;
        } else {
            throw new IllegalArgumentException();
        }
    }
    
    /**
     * Returns ordered pairs of distinct indices, flattened into one Vector,
     * in a random order weighted by the given weights.
     **/
    public Vector randomPairPick(Vector weights) {
        // At least two weights are needed, since each pair holds two distinct indices.
        if ((weights == null) || (weights.size() < 2)) {
            throw new IllegalArgumentException();
        }

        /*
         * Make the numbers sum=1:
         */
        int size = weights.size();
        double normalizationfactor = 0;
        for (Iterator i = weights.iterator(); i.hasNext(); ) {
            double d = ((Double)(i.next())).doubleValue();
            if (d < 1.0E-7) {
                throw new IllegalArgumentException();
            }
            normalizationfactor += d;
        }
        
        // All size*(size-1) ordered pairs with x != y, listed by x then y, each weighted by the
        // product of the two normalized weights.
        Vector pairWeights = new Vector(size*(size-1));
        int x,y;
        double pairWeight;
        
        for (x = 0; x < size; ++x) {
            for (y = 0; y < size; ++y) {
                if (y != x) {
                    pairWeight =
                    	(((Double)(weights.get(x))).doubleValue() / (normalizationfactor)) *
                    	(((Double)(weights.get(y))).doubleValue() / (normalizationfactor));
                    pairWeights.add(new Double(pairWeight));
                }
            }
        }
        
        Vector picked = randomPick(pairWeights);
        
        Vector pairs = new Vector(2*size*(size-1));
        
        for (Iterator i = picked.iterator(); i.hasNext(); ) {
            int listindex = ((Integer)(i.next())).intValue();
            int x1,x2;
            // Decoding the list index: with size 3, index 3 gives x1 = 1 and x2 = 1; since x2 >=
            // x1 it steps over the skipped diagonal to 2, giving the pair (1, 2) in the order
            // built above.
            x1 = listindex / (size-1);
            x2 = listindex % (size-1);
            if (x2 >= x1) {
                ++x2;
            }
            // Each pick adds two Integers, so callers read the result two at a time.
            pairs.add(new Integer(x1));
            pairs.add(new Integer(x2));
        }
        
        return pairs;
    }
    
    /**
     * Builds a random proof of a tautology, starting from numVars trivial
     * trees and combining them with TND, ->I, ->E and bonus square steps,
     * chosen according to the four given weights.  If bind is true, the
     * unbound variables are named A, B, ..., Z, AA, ...
     **/
    public FormulaDominoTree randomTautologyProof(int numVars, Vector weights,
        	boolean bind) {
        // Exactly four weights, in the order TND, ->I, ->E, bonus square, matching switch cases 0
        // to 3 below.
        if ((weights == null) || (weights.size() != 4) || (numVars <= 0)) {
            throw new IllegalArgumentException();
        }

        int res, j, k;
        
		/*
		 * Create a bunch of trivial trees:
		 */
		Vector seaoftrees = new Vector(numVars);

		// Each trivial tree has the same formula X0 as root and as its only leaf.
		for (res = 0; res < numVars; ++res) {
			seaoftrees.add(
					FormulaDominoTree.newFromInfix(
						      "X0",
						      new String[] { "X0" },
						      null));
		}
		
		do {
		    /*
		     * Done once a single tree without open leaves remains:
		     */
		    if ((seaoftrees.size() <= 1) && (((DominoTree)(seaoftrees.get(0))).numberOfOpenLeaves() <= 0)) {
		        break;
		    }
		    /*
		     * Equal weights for all trees:
		     */
		    Vector treeWeights = new Vector();
		    // Equal weights make randomPick return the trees in a uniformly shuffled order.
		    for (res = 0; res < seaoftrees.size(); ++res) {
		        treeWeights.add(new Double(1));
		    }
		    
		    boolean applied = false;
		    
		    /*
		     * Try the rules in a random order until one applies:
		     */
		    for (Iterator i = randomPick(weights).iterator();
		    		!applied && i.hasNext(); ) {
		        Iterator myTheChosenOne;
		        
		        // res is reused here as the rule number drawn from the four weights.
		        switch ((res = ((Integer)i.next()).intValue())) {
		        
		        case 0: /* TND */
		        case 1: /* PE  */
		            DominoTree tile = (
		            		(res == 0 ?
		            				tndTile :
		            				peTile).cloneDT());
		            
		            myTheChosenOne = randomPick(treeWeights).iterator();
		            
		            while (myTheChosenOne.hasNext()) {
		                int x = ((Integer)(myTheChosenOne.next())).intValue();
		                
		                DominoTree tree = (DominoTree)(seaoftrees.get(x));
		                
		                try {
		                    // The tree goes under the tile's leaf 0; on success the tile takes the
		                    // tree's slot in the pool, and on a bind conflict the next tree is
		                    // tried.
		                    tree.attachTo(tile, 0);
		                    
		                    seaoftrees.set(x,tile);
		                    applied = true;
		                    break;
		                } catch (ConflictingBindException e) {
		                }
		            }
		            
		            break;
		        case 2: /* MP  */
		            // ->E joins two distinct trees, so it is skipped while the pool has only one.
		            if (treeWeights.size() < 2) {
		                break;
		            }
		            
		            tile = mpTile.cloneDT();
		            
		            for (myTheChosenOne = randomPairPick(treeWeights).iterator();
		                    myTheChosenOne.hasNext(); ) {
		                
		                // 1) Choose the two attachees:
		                int x = ((Integer)(myTheChosenOne.next())).intValue();
		                // randomPairPick yields pairs flattened, so two next() calls read one
		                // pair.
		                int y = ((Integer)(myTheChosenOne.next())).intValue();
		                
		                DominoTree tree = (DominoTree)(seaoftrees.get(x));
		                DominoTree tree2 = (DominoTree)(seaoftrees.get(y));
		                
		                // 2) Attach:
		                
		                try {
		                    // Attach first child:
		                    tree.attachTo(tile, 1);
		                    
		                    // If the second attach fails, the first is undone with
		                    // detachFromParent, freeing leaf 1 of the reused tile and returning
		                    // the first tree to its place for the next pair.
		                    try {
		                        // Attach second child:
		                        tree2.attachTo(tile, 0);
		                        
				        // Success!
		                        seaoftrees.set(x, tile);
		                        // The merged tile keeps slot x and the pool shrinks by one;
		                        // setting x before removing y means the shift of later entries
		                        // cannot disturb it.
		                        seaoftrees.remove(y);
		                        applied = true;
		                        break;
		                    } catch (ConflictingBindException e) {
		                        /*
		                         * Undo previous attach and try again:
		                         */
		                        
		                        tree.detachFromParent();
		                    }
		                } catch (ConflictingBindException e) {
		                }
		            }
		            
		            break;
		        // Tries trees, then their open leaves, then each leaf's bonus squares, each in
		        // random order, stopping at the first useBonusSquare that does not throw.
		        case 3: /* BS  */
		            for (myTheChosenOne = randomPick(treeWeights).iterator();
		                    myTheChosenOne.hasNext(); ) {
		                int x = ((Integer)(myTheChosenOne.next())).intValue();
		                
		                DominoTree tree = (DominoTree)(seaoftrees.get(x));
		                
		                int openleaves = tree.numberOfOpenLeaves();
		                
		                // Trees without open leaves have nothing to close and are skipped.
		                if (openleaves == 0) {
		                    continue;
		                }
		                
		                Vector subtrees = new Vector();
		                for (j = 0; j < openleaves; ++j) {
		                    subtrees.add(new Double(1));
		                }
		                
		                for (Iterator j2 = randomPick(subtrees).iterator();
		                        j2.hasNext(); ) {
		                    // Converts an open-leaf position into the index among all leaves,
		                    // which numberOfBonusSquares and useBonusSquare take.
		                    k = tree.indexOfOpenLeaf(((Integer)(j2.next())).intValue());
		                    
                    /*
                     * Check if there is a bonus square for this leaf:
                     */
		                    int bonusSquares = tree.numberOfBonusSquares(k);
                    
		                    if (bonusSquares == 0) {
		                        continue;
		                    }
                    
		                    Vector bonuses = new Vector();
		                    for (int m = 0; m < bonusSquares; ++m) {
		                        bonuses.add(new Double(1));
		                    }
                    
		                    for (Iterator l = randomPick(bonuses).iterator();
		                            l.hasNext(); ) {
		                        int bonus = ((Integer)(l.next())).intValue();
		                        
		                        try {
		                            // The returned tree is not stored; the pool keeps the same
		                            // tree object at index x.
		                            tree.useBonusSquare(k, bonus);
		                            applied = true;
		                            break;
		                        } catch (ConflictingBindException e) {
                            /*
                             * In case of conflict, try another bonus square...
                             */
		                        }
		                    }
		                    
		                    if (applied) {
		                        break;
		                    }
           
		                }
		                
		                // These checks carry a success out through the nested loops so that no
		                // further squares or trees are tried.
		                if (applied) {
		                    break;
		                }
		            }
		            
		            // When no bonus square applied, control falls through to default, which only
		            // leaves the switch.
		            if (applied) {
		                break;
		            }
		        
		        default:
		            break;
		        }
		    }
		    
		    // No rule worked on any tree or pair in this round, so the loop cannot make progress.
		    if (!applied) {
		        throw new RuntimeException("Can't find applicable rule");
		    }
		} while (true);
		
		// After the loop the pool holds exactly one tree, the finished proof.
		FormulaDominoTree proof = (FormulaDominoTree)(seaoftrees.get(0));
		
		if (bind) {
            try {
                // Variable names run from startchar to endchar
                byte[] endchar = "Z".getBytes("ISO8859_1");
                byte[] startchar = "A".getBytes("ISO8859_1");
                    
                    byte[] buf = new byte[1];
                    // buf holds the next name to hand out, starting with A.
                    buf[0] = startchar[0];


		int nRoot = proof.numberOfUnboundVariablesInRoot();
                    // One name for each unbound variable in the root and the leaves together, so
                    // root and leaf names all differ.
                    int nLeaves = nRoot + proof.numberOfUnboundVariablesInLeaves();
                    String[] variables = new String[nLeaves];
                    
                    for (j = 0; j < nLeaves; ++j) {
                        variables[j] = new String(buf,"ISO8859_1");

                        /*
                         * Increment buf:
                         */
                        for (k = 0, res = 1; k < buf.length; ++k) {
                            // buf[0] is incremented first, like the lowest digit; a byte at Z
                            // wraps to A and carries on. After Z every byte wraps, so the name
                            // grows to AA, then BA follows.
                            if (buf[k] < endchar[0]) {
                                ++buf[k];
                                res = 0; // no carry left
                                break;
                            } else {
                                buf[k] = startchar[0];
                            }
                        }
                        
                        // res still 1 means the carry passed every byte, so buf grows by one byte
                        // set to A.
                        if (res != 0) {
                            byte[] newbuf = new byte[buf.length+1];
                            System.arraycopy(buf,0,newbuf,0,buf.length);
                            buf = newbuf;
                            buf[buf.length-1] = startchar[0];
                        }
                    }
                    
                    // The root takes its names from the start of the array; the leaves get names
                    // from index nRoot on.
                    proof.bindUnboundVariablesInRoot(variables);
                    
                    int nLeaves2 = proof.numberOfUnboundVariablesInLeaves();
                    String[] variables2 = new String[nLeaves2];
                    System.arraycopy(variables, nRoot, variables2, 0, nLeaves2);
                    
                    proof.bindUnboundVariablesInLeaves(variables2);
                    
		} catch (Exception e) {
		    // Checked exceptions, such as UnsupportedEncodingException from getBytes or new
		    // String, surface as a RuntimeException.
		    throw new RuntimeException("Unexpected exception: " +
                					       e.toString());
                }
		}
		
		return proof;
    }

	public static void main(String[] args)
	{
		// Five arguments: numVars, then the weights for TND, ->I, ->E and bonus square, in the
		// order randomTautologyProof expects.
		if (args.length != 5) {
			System.err.println("USAGE: numVars TND ->I ->E []");
			System.exit(1);
		}
		// The seed goes to stderr so a given output can be reproduced by seeding a Random with it.
		long seed = new Random().nextLong();
		System.err.println("Random seed: " + seed);
		Random random = new Random(seed);
		TautologyGenerator generator = new TautologyGenerator(random);
		Vector weights = new Vector();
		weights.add(new Double(Double.parseDouble(args[1])));
		weights.add(new Double(Double.parseDouble(args[2])));
		weights.add(new Double(Double.parseDouble(args[3])));
		weights.add(new Double(Double.parseDouble(args[4])));
		FormulaDominoTree p = generator.randomTautologyProof(Integer.parseInt(args[0]), weights, true);
		// The proof is printed one diagram line at a time, conclusion last.
		String[] diagram = ProofFormatter.naturalDeductionDiagram(p);
		for (int i = 0; i < diagram.length; i++) {
			System.out.println(diagram[i]);
		}
		System.out.println();
	}
}

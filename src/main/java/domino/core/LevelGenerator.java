package domino.core;

import domino.logic.ConflictingBindException;
import domino.logic.DominoTree;
import domino.logic.FormulaDominoSquare;
import domino.logic.FormulaDominoTree;
import domino.logic.ProofFormatter;

import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/** Generates Logik Domino levels using random puzzle construction.
* Caveat: If you modify the domino logic of the Prop Logik game to
* contain something other than PL (classical propositional logic),
* be sure to modify this Generator's rules.
*/
public class LevelGenerator {

	private final static boolean debugRules = false;

	// Limit number of nested parentheses
	private final static int MAX_PAREN_DEPTH = 7;

	// Limit the number of vacuous --> introductions
	private final static int MAX_UNNECESSARY_ARROW_INTROS = 2;

	// TND tile and ->I tile
	protected DominoTree tndTile = createTNDTile();
	protected DominoTree peTile = createPETile();

	// MP tile
	protected DominoTree mpTile = createMPTile();

	protected Random myRandom;

	protected static DominoTree createTNDTile() {
	    return FormulaDominoTree.newFromInfix("X0",
	                                          new String[] {"_|_"},
	                                          new String[] {"X0->_|_"});
	}
	protected static DominoTree createPETile() {
	    return FormulaDominoTree.newFromInfix("X0->X1",
	                                          new String[] {"X1"},
	                                          new String[]{"X0"});
	}
	protected static DominoTree createMPTile() {
	    return FormulaDominoTree.newFromInfix("X1",
                                              new String[] {"X0", "X0->X1"},
                                              null);
	}

	/** Creates a new LevelGenerator with an internal Random generator
	 * seeded by Math.random() and the current time.
	*/
	public LevelGenerator() {
		myRandom = new Random((long) (Math.random() * Long.MAX_VALUE) * System.currentTimeMillis());
	}

	/** Creates a new LevelGenerator with a user-specified Random number generator.  Note: Each random call on this object causes this random number generator to be advanced.
	*/
	public LevelGenerator(Random rand) {
		myRandom = rand;
	}

	/** Randomly orders indices from a list of weights:
	*  Given a list of real numbers w_0, w_1, .., w_{n-1}, this method randomly
	*  selects indices from 0 to n-1, where the probability of picking i is
	*  w_i / (\sum_{j=0}^{n-1} w_j)
	* @param weights cannot be null or empty
	* @return a Vector of randomly chosen indices (w/o repetition)
	*/
	public Vector randomPick(List /*Double*/ weights) {
		if (weights==null || weights.isEmpty()) {
			throw new IllegalArgumentException();
		}
		Vector outw = new Vector(weights.size());
		Vector inw = new Vector(weights);
		// Ensure all weights are positive
		double total=0;
		for(Double d : (Vector<Double>) inw) {
			// Weights that are zero or negative are rejected, because a negative value is the
			// "used" marker and a zero weight could never be chosen.
			if (d < 1e-7) throw new IllegalArgumentException();
			total += d;
		}
		// Iterate repeatedly through inw, picking one remaining index per pass
		for(int k=0; k < inw.size(); k++) {
			// Pick a number for this pass...
			double rnum = myRandom.nextDouble();
			double cumul = 0;
			for(int i=0; i < inw.size(); i++) {
				double wgt = ((Double) inw.get(i)).doubleValue();
				if (wgt < 0) continue;
				cumul += wgt/total;
				if (rnum > cumul) continue;
				// Got it!  Here is index for this weight
				// Now mark the entry as used
				inw.set(i, new Double(-1));
				total -= wgt;
				outw.add(new Integer(i));
				break;
			}
		}
		return outw;
	}


	/** Randomly chooses multiple indices from a list of relative weights, in pairs.
	 *
	 * @param weights  a Vector of positive weights, with at least two entries.
	 * @return an even-sized Vector containing ordered pairs of distinct indices.
	 */
	public Vector randomPairPick(Vector weights) {
		if (weights==null || weights.size() < 2) throw new IllegalArgumentException();
		int N = weights.size();
		double total=0;
		for(Double d: (Vector<Double>) weights) {
			if (d.doubleValue() < 1e-7) throw new IllegalArgumentException();
			total += d.doubleValue();
		}
		Vector allWgts = new Vector(N * (N-1));
		// Calculate the weights "w_i * w_j", where i != j, all i's, over all j's.
		for(int i=0; i < N; i++) {
			for (int j=0; j < N; j++) {
				if (j==i) continue;
				double wgt = (((Double) weights.get(i)).doubleValue() / total)
							* (((Double) weights.get(j)).doubleValue() / total);
				allWgts.add(new Double(wgt));
			}
		}
		// Do a random pick, weighted according to the weights
		Vector selected = randomPick(allWgts);
		// Turn each picked index back into its pair
		Vector output = new Vector(2*N*(N-1));
		for(Integer v : (Vector<Integer>) selected) {
			int val = v.intValue();
			// Decode the flat index into the pair (i, j), skipping the diagonal i == j
			int i = val/(N-1);
			int j = val%(N-1);
			if (j >= i) { j++; }
			output.add(new Integer(i));
			output.add(new Integer(j));
		}
		return output;
	}


	/**
	 * Generates a proof of a propositional logic tautology, using randomly chosen proof rules.
	 * @param numOpenLeaves  number of subtrees to start the proof tree with; &ge; 1
	 * @param distribWeights  relative weights (selection probabilities)
	 *                        of the operations
	 *                        [ TND, ->I, ->E, bonus square ]
	 * @param bindVariables  whether to bind the remaining unbound variables to names A, B, C, ...
	 * @return a FormulaDominoTree representing a completed proof tree without open leaves.
	 */
	public FormulaDominoTree randomTautologyProof(int numOpenLeaves, Vector distribWeights,
																								boolean bindVariables) {
		// Assertions
		if (distribWeights==null || distribWeights.size() != 4 || numOpenLeaves <= 0) {
			throw new IllegalArgumentException();
		}
		int[] leavesToOp = new int[numOpenLeaves];  // Operation last performed on this subtree
		for(int i=0; i<numOpenLeaves; i++) { leavesToOp[i] = -1; }

		// Initial set of trivial trees
		Vector leavesAndTips = new Vector(numOpenLeaves);
		for(int i=0; i < numOpenLeaves; i++) {
			leavesAndTips.add(FormulaDominoTree.newFromInfix("X0",
													  new String[]{"X0"}, null));
		}

		// Loop until there's only a single subtree without open leaves (the complete proof tree)
		outer: while (true) {
			// The loop stops only when one subtree remains and it has no open leaves. If no
			// operation applies, an exception is thrown below, so the loop cannot spin forever.
			if (leavesAndTips.size() <= 1 &&
				((DominoTree) leavesAndTips.get(0)).numberOfOpenLeaves() <= 0) break;
			// Uniform weights for picking among the subtrees
			Vector wgt = new Vector(leavesAndTips.size());
			for(int i=0; i < leavesAndTips.size(); i++)	wgt.add(new Double(1));
			// Try the operations in random order until one succeeds
			boolean success = false;
			// The operations are tried in weighted random order without repetition, so each of the
			// four operations is attempted at most once per pass.
			inner: for(Integer wgtd : (Vector<Integer>) randomPick(distribWeights)) {
				int chosenOp = wgtd.intValue();
				if (chosenOp < 2) {
					// TND or ->I
					// First, clone the tile
					DominoTree tile = (chosenOp == 0) ? tndTile.cloneDT() : peTile.cloneDT();

					// Try the subtrees in random order
					subtrees: for(Integer  iv : (Vector<Integer>) randomPick(wgt)) {
						int i = iv.intValue();
						// TND is only applied on top of an ->E step
						if (chosenOp == 0 && leavesToOp[i] != 2) continue subtrees;
						DominoTree lt = (DominoTree) leavesAndTips.get(i);
						try {
							lt.attachTo(tile, 0);
							leavesAndTips.set(i, tile);
							leavesToOp[i] = chosenOp;
							success = true;
							break subtrees;  // Don't search for more than one tree
						} catch (ConflictingBindException cbe) { }
					}
				} else if (chosenOp == 2 && leavesAndTips.size() >= 2) {
					// MP elimination
					// Clone the pre-configured MP tile (preserves binding information)
					DominoTree tile = mpTile.cloneDT();
					pairs: for(Iterator indit = randomPairPick(wgt).iterator();
								indit.hasNext(); ) {
						int i = ((Integer) indit.next()).intValue();
						int j = ((Integer) indit.next()).intValue();
						DominoTree iDT = ((DominoTree) leavesAndTips.get(i));
						DominoTree jDT = ((DominoTree) leavesAndTips.get(j));
						try {
							iDT.attachTo(tile, 1);
							try {
								jDT.attachTo(tile, 0);
								leavesAndTips.set(i, tile);
								leavesToOp[i] = chosenOp;
								success = true;
								// Remove the subtree that was merged in
								leavesAndTips.remove(j);
								// Shift left so leavesToOp stays aligned with leavesAndTips
								for(int k=j+1; k < leavesToOp.length; k++) {
									leavesToOp[k-1] = leavesToOp[k];
								}
								break pairs;  // One success is enough
							} catch (ConflictingBindException cbe) {
								// The first attach succeeded, so it is undone before the next pair
								// is tried. Otherwise iDT would stay hooked to a discarded MP
								// tile.
								iDT.detachFromParent();
							}
						} catch (ConflictingBindException cbe) { }
					}
				} else if (chosenOp == 3) {
					// Use a bonus square at an open leaf
					dts: for(Integer ivInt : (Vector<Integer>) randomPick(wgt)) {	 // Use wgt because it's already the right size
						int iv = ivInt.intValue();
						DominoTree dt = (DominoTree) leavesAndTips.get(iv);
						// If there are no open leaves, there's nothing to apply it to
						int oleaves = dt.numberOfOpenLeaves();
						if (oleaves==0) {
							continue dts;
						}
						Vector olW = new Vector(oleaves);
						for(int i=0; i<oleaves; i++) { olW.add(new Double(1)); }
						olv: for(Integer ol_index : (Vector<Integer>) randomPick(olW)) {
							int leaf_i = dt.indexOfOpenLeaf(ol_index.intValue());
							int numBonusSquares = dt.numberOfBonusSquares(leaf_i);
							if (numBonusSquares==0) {
								continue olv;
							}
							// Uniform weights over the bonus squares
							Vector pW = new Vector(numBonusSquares);
							for(int i=0; i < numBonusSquares; i++) pW.add(new Double(1));
							// Choose a bonus square at random, but take the first good one
							bonusSquares: for(Integer bonusIndex : (Vector<Integer>) randomPick(pW)) {
								try {
								    dt.useBonusSquare(leaf_i, bonusIndex);
								    leavesToOp[iv] = chosenOp;
								    success = true;
								    // This exits the whole operation loop straight away. success
								    // is already set, so the outer loop carries on with the next
								    // step.
								    break inner;  // This is a good dt.
								} catch (ConflictingBindException cbe) {
									// Use next bonus square instead
									continue bonusSquares;
								}
							} // bonusSquares : for ...
							// couldn't do anything with this leaf...
							continue olv;
						} // ol_index
					} // dts
				}  // chosenOp==3
				if (success) {
					break inner;
				}
			} // inner
			if (!success) {
				throw new RuntimeException("Can't find applicable rule");
			}
		} // outer
		// Now return the one and only subtree!
		FormulaDominoTree proof = (FormulaDominoTree) leavesAndTips.get(0);

		// Bind the unbound variables to uppercase Latin names, if chosen
		final String lastLatinUppercaseLetter = "Z";
		final String firstLatinUppercaseLetter = "A";
		if (bindVariables) {
			// Emulate count from "A" to "CBA" with A, B, C representing capital Roman letters
			try {
				byte[] lastLetter = lastLatinUppercaseLetter.getBytes("ISO8859_1");
				byte[] firstLetter = firstLatinUppercaseLetter.getBytes("ISO8859_1");
				byte[] uName = new byte[] {firstLetter[0]};

				// Handle names from the root and the leaves
				// Separately so they bind independently
				// This handles the root
				int uR = proof.numberOfUnboundVariablesInRoot();
				// This handles the leaves
				int uV = uR + proof.numberOfUnboundVariablesInLeaves();
				// Create a string list of distinct names of length uV
				String[] variables = new String[uV];
				// Count up from A to Z as appropriate
				for(int i=0; i < uV; i++) {
					variables[i] = new String(uName, "ISO8859_1");
					// Increment
					int carry=1;
					for(int j=0; j < uName.length; j++) {
						if (uName[j] < lastLetter[0]) {
							// Don't carry
							uName[j]++;
							carry=0;
							break;
						} else {
							uName[j] = firstLetter[0];
						}
					}
					// A carry left over means every digit wrapped around to A, so one more "A"
					// digit is added at the high end.
					if (carry != 0) {
						// Grow the array for the additional digit
						byte[] tmp = new byte[uName.length+1];
						System.arraycopy(uName, 0, tmp, 0, uName.length);
						uName = tmp;
						uName[uName.length-1] = firstLetter[0];
					}
				}
				// Bind the names to the DT
				proof.bindUnboundVariablesInRoot(variables);
				int k = proof.numberOfUnboundVariablesInLeaves();
				String[] leafVariables = new String[k];
				System.arraycopy(variables, uR, leafVariables, 0, leafVariables.length);
				proof.bindUnboundVariablesInLeaves(leafVariables);
			} catch (Exception e) { throw new RuntimeException("Unexpected exception: " + e.toString()); }
		}
		return proof;
	}

	/**
	 * Cuts the subformula around position index out of its enclosing binary formula,
	 * keeping the other operand.  Returns null if no such enclosing formula is found.
	 */
	protected static String eliminateTruth(String formula, int index) {
		while (true) {
			// search to the left for the unmatched '('
			int i = index;
			int parencount = 0;
			while (parencount >= 0) {
				if (--i < 0) return null;
				if (formula.charAt(i) == '(') --parencount;
				else if (formula.charAt(i) == ')') ++parencount;
			}
			// search to the right for the unmatched ')'
			int j = index;
			parencount = 0;
			while (parencount <= 0) {
				if (++j >= formula.length()) return null;
				if (formula.charAt(j) == '(') --parencount;
				else if (formula.charAt(j) == ')') ++parencount;
			}

			// The span is widened outward past matching pairs of parentheses that wrap the same
			// subformula.
			while (formula.charAt(i) == '(' && formula.charAt(j) == ')') {  // while there are matching parens
				i--;
				j++;
				if (i<0 || j>=formula.length()) return null;  // if the parens hit or go past the end of formula, fail
			}

			// A character other than ')' here is taken to start a two-character connector such as
			// "->", so the right operand begins at j+2.
			if (formula.charAt(j)!=')') {  // followed by a binary connector
				// search for end of the segment following the connector
				parencount = 0;
				int k = j+2;
				while(parencount<=0) {
					++k;
					if (formula.charAt(k)=='(')
					    --parencount;
					else if (formula.charAt(k)==')') ++parencount;
				}  // k points to the end of the segment to concat

				return formula.substring(0, i) + formula.substring(j+2, k) + formula.substring(k+1);
			}
			// Otherwise continue outward from the enclosing formula
			index = i;
		}
	}

	public static void main(String[] args) {
		if (args.length!=5 && args.length!=1) {
			System.err.println("USAGE: numVars TND ->I ->E []");
			System.err.println("  or   numVars");
			System.exit(1);
		}
		Random r = new Random();
		// The seed is drawn before the generator is built, so it can be printed and the level
		// reproduced.
		long seed = r.nextLong();
		if (args.length==1) {
			String tmp=args[0];
			args = new String[5];
			args[0] = tmp;
			// Each missing weight is a whole number from 1 to 5, because 4*[0,1) is rounded and
			// then 1 is added.
			for(int i=1; i<=4; i++) { args[i] = "" + (Math.round(4*r.nextDouble())+1); }
		}
			System.err.println("Random seed: " + seed + "  Params: " + args[0]+" "+args[1]+" "+args[2]+" "+args[3]+" "+args[4]);
		Random rng = new Random(seed);
		LevelGenerator lg = new LevelGenerator(rng);
		Vector relWgt = new Vector();
		relWgt.add(new Double(Double.parseDouble(args[1])));
		relWgt.add(new Double(Double.parseDouble(args[2])));
		relWgt.add(new Double(Double.parseDouble(args[3])));
		relWgt.add(new Double(Double.parseDouble(args[4])));
		FormulaDominoTree ft = lg.randomTautologyProof(Integer.parseInt(args[0]), relWgt, true);
		FormulaDominoSquare fds = (FormulaDominoSquare) ft.rootSquare();
		String infixLevel = fds.toInfixRepresentation();
		String postfixLevel = fds.toPostfixRepresentation();
		// Reject levels with too many vacuous ->I steps at the top of the proof
		FormulaDominoTree ftclone = (FormulaDominoTree) ft.cloneDT();
		int unnecessaryArrowIntros = 0;
		// This walks down single-child chains from the root, stopping at a _|_ connection. A step
		// that leaves the open-leaf count unchanged counts as a vacuous ->I.
		while (ftclone.numberOfSubtreeConnections() == 1
				&& !((FormulaDominoSquare) ftclone.subtreeConnectionSquare(0)).toPrefixRepresentation().equals("(_|_)")) {
			int soloLeavesBefore = ftclone.numberOfOpenLeaves();
			ftclone = (FormulaDominoTree) ftclone.subtree(0);
			ftclone.detachFromParent();
			int soloLeavesAfter = ftclone.numberOfOpenLeaves();
			if (soloLeavesBefore == soloLeavesAfter) {
				unnecessaryArrowIntros++;
			}
			if (unnecessaryArrowIntros > MAX_UNNECESSARY_ARROW_INTROS) {
				System.err.println("Rejecting ->I: " + infixLevel);
				System.exit(1);
			}
		}
		// Levels whose postfix form ends in three nested implications are rejected.
		if (postfixLevel.endsWith("->->->")) {
			System.err.println("Rejecting ->->->: " + infixLevel);
			System.exit(1);
		}
		// Reject formulas nested deeper than MAX_PAREN_DEPTH.
		int parenCount = 0;
		for(int i=0; i < infixLevel.length(); i++) {
			if (infixLevel.charAt(i) == '(') {
				parenCount++;
				if (parenCount > MAX_PAREN_DEPTH) {
					System.err.println("Rejecting (()): " + infixLevel);
					System.exit(1);
				}
			} else if (infixLevel.charAt(i) == ')') {
				parenCount--;
			}
		}

		// If we got here, level may be interesting. Let's examine it.
		String[] lines = ProofFormatter.naturalDeductionDiagram(ft);
		for(int i=0; i<lines.length; i++) {
			System.out.println(lines[i]);
		}
		System.out.println();
		System.out.println(args[0]+","+args[1]+","+args[2]+","+args[3]+","+args[4]+","+seed + ": " + infixLevel);
	}

}

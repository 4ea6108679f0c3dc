/*
 * Draws a FormulaDominoTree as a natural deduction diagram made of plain text lines.
 * naturalDeductionDiagramD walks the tree recursively and builds a matching Diagram tree: a
 * FormulaDiagram for a single formula, and for an inner node a SeparatedDiagram holding the node's
 * formula under a SeparatorDiagram, which sets the subdiagrams side by side above a dashed bar.
 * Widths are worked out bottom-up through length() and minLength(), and the bar also reads its
 * parent's width through parent_, so every parent link must be set before any width is asked for.
 * toStringArray emits a diagram's subdiagram lines first and its own line last.
 */
package domino.logic;

/**
 * Provides formatting functionality for printing inference trees.
 **/

public class ProofFormatter {
    /**
     * Blank columns between neighbouring subdiagrams in a row; the bar width counts the same gap
     * between them.
     */
    static final int SPACING = 4;
    
    /**
     * Returns a String[] of a natural deduction diagram for a
     * {@link FormulaDominoTree} input, one line of text for each String,
     * with the conclusion on the last line.
     * 
     * Trees without subtree connections are shown bracketed, as are the
     * bonus squares that follow a separator bar.  Formulas are given in
     * infix representation.
     * 
     * @param tree a tree to be drawn
     * @return a diagrammatic representation of the proof in an array of 
     * Strings.
     * @throws NullPointerException if the tree is null.
     **/
    public static String[] naturalDeductionDiagram(FormulaDominoTree tree)
    { 
	// A fresh assigner is made on each call, so names for unbound identifiers are chosen anew for
	// each diagram.
	return
	naturalDeductionDiagramD(
		tree,
		FormulaDominoTree.UnboundIdAssigner.newAssigner()).
	toStringArray();
    }
    
    /**
     * @throws NullPointerException if the tree is null.
     **/
    public static String[] naturalDeductionDiagram(
	    FormulaDominoTree tree,
	    FormulaDominoTree.UnboundIdAssigner assigner)
    { 
	// Passing in the caller's assigner lets several diagrams draw their unbound names from one
	// assigner.
	return
	naturalDeductionDiagramD(tree, assigner).
	toStringArray();
    }
    
    protected static Diagram naturalDeductionDiagramD(
	    FormulaDominoTree tree,
	    FormulaDominoTree.UnboundIdAssigner a)
    {
	FormulaDominoSquare root = (FormulaDominoSquare)tree.rootSquare();
	int nconnections = tree.numberOfSubtreeConnections();
	// The same assigner is handed down to every square in the recursion, so all formulas in one
	// diagram get their names from it.
	String formula = root.toInfixRepresentation(a);

	// A tree with no subtree connections becomes a single bracketed line with no bar above it.
	if (nconnections == 0) {
	    return new FormulaDiagram("[" + formula + "]");
	} else {
	    Diagram[] subdiagrams = new Diagram[nconnections];
	    String[][] separators = new String[nconnections][];
	    for (int i = 0; i < nconnections; i++) {
		FormulaDominoTree subtree =
		    		(FormulaDominoTree)tree.subtree(i);

		// An empty subtree connection is drawn as its own square's formula, without brackets,
		// which sets it apart from a bracketed closed tree.
		if (subtree == null) {
		    FormulaDominoSquare sq =
		    	(FormulaDominoSquare)tree.subtreeConnectionSquare(i);
		    subdiagrams[i] = new FormulaDiagram(
			sq.toInfixRepresentation(a));
		} else {
		    subdiagrams[i] = naturalDeductionDiagramD(subtree, a);
		}

		// Bonus squares are gathered per connection; SeparatorDiagram can only draw them when
		// every connection yields the same list.
		int nbonus =
			tree.numberOfNewBonusSquaresForSubtreeConnection(i);
		separators[i] = new String[nbonus];
		for (int j = 0; j < nbonus; j++) {
		    FormulaDominoSquare bonusRoot =
			(FormulaDominoSquare)
		    	tree.newBonusSquareForSubtreeConnection(
			i, j);
		    separators[i][j] =
			"[" + bonusRoot.toInfixRepresentation(a) + "]";
		}
	    }
	    return new SeparatedDiagram(formula,
					new SeparatorDiagram(subdiagrams,
							     separators));
	}
    }

    /**
     * A row of subdiagrams over a dashed bar, with the bonus strings written straight after the
     * bar's last dash.
     */
    protected static class SeparatorDiagram extends Diagram {
	private Diagram[] subdiagrams_;
	private int nsubs_;
	/**
	 * True when each connection's bonus strings equal the first connection's, in the same order;
	 * length() and myLine() throw when it is false.
	 */
	private boolean allHaveSameBonus_;
	private String[][] bonusStrings_;
	/**
	 * -1 marks a width not yet computed; the inputs are fixed once constructed, so a computed
	 * value is kept.
	 */
	private int lengthcache = -1;
	private int separatorbarminlengthcache = -1;

	public SeparatorDiagram(Diagram[] subdiagrams,
				String[][] bonusStrings)
			{
	    subdiagrams_ = subdiagrams;
	    nsubs_ = subdiagrams.length;
	    bonusStrings_ = bonusStrings;

	    allHaveSameBonus_ = true;
	    for (int i = 1; i < nsubs_; i++) {
		// Each list is compared with the first; a differing size or any differing string clears
		// the flag.
		if (bonusStrings[0].length != bonusStrings[i].length) {
		    allHaveSameBonus_ = false;
		    break;
		}
		for (int j = 0; j < bonusStrings[0].length; j++) {
		    if (!bonusStrings[0][j].equals(bonusStrings[i][j])) {
			allHaveSameBonus_ = false;
			break;
		    }
		}
	    }

	    // The bar width reads parent_, so the subdiagrams, which may be SeparatedDiagrams with
	    // bars of their own, need this link before widths are computed.
	    for (int i = 0; i < nsubs_; i++) {
		subdiagrams[i].setParent(this);
	    }
	}

	protected int separatorBarMinLength()
	{
	    if (separatorbarminlengthcache < 0) {
		int amount = 0;
		for (int i = 0; i < nsubs_; i++) {
		    amount += subdiagrams_[i].length() + SPACING;
		}
		amount -= SPACING;
		// The bar is widened to the formula below it: subdiagrams 5 and 7 wide give 5+4+7 = 16,
		// and a 20 character formula raises that to 20.
		int minamount = parent_.minLength();
		if (minamount > amount) {
		    amount = minamount;
		}
		separatorbarminlengthcache = amount;
	    }
	    return separatorbarminlengthcache;
	}

	protected int length() {
	    if (lengthcache < 0) {
		// The full width is the bar plus the total length of the bonus strings that follow it.
		int amount = separatorBarMinLength();
		if (allHaveSameBonus_) {
		    for (int i = 0; i < bonusStrings_[0].length; i++) {
			amount += bonusStrings_[0][i].length();
		    }
		    lengthcache = amount;
		} else {
		    throw new RuntimeException("not implemented");
		}
	    }
	    return lengthcache;
	}

	protected int minLength()
	{
	    return length();	    // trivial minimization method
	}

	protected String myLine()
	{
	    if (allHaveSameBonus_) {
		int length = separatorBarMinLength();
		StringBuffer buffer = new StringBuffer(length);
		while (length-- > 0) {
		    buffer.append('-');
		}
		for (int j = 0; j < bonusStrings_[0].length; j++) {
		    buffer.append(bonusStrings_[0][j]);
		}
		return buffer.toString();
	    } else {
		throw new RuntimeException("not implemented");
	    }
	}

	protected String[] subdiagramToStringArray()
	{
	    String[][] p = new String[nsubs_][]; // cache to inhibit duplicate
						 // calls
	    int[] width = new int[nsubs_];
						  
	    for (int i = 0; i < nsubs_; i++) {
		p[i] = subdiagrams_[i].toStringArray();
		width[i] = subdiagrams_[i].length() + SPACING;
	    }
	    // The last column gets no trailing gap, so the columns add up to the unwidened bar length.
	    width[nsubs_ - 1] -= SPACING;
	    int length = p[0].length;
	    for (int i = 1; i < nsubs_; i++) {
		if (p[i].length > length) {
		    length = p[i].length;
		}
	    }

	    // subdiagrams are aligned at their bottom lines
	    String[] result = new String[length];
	    for (int k = 0; k < length; k++) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < nsubs_; i++) {
		    int thiswidth = width[i];
		    // Bottom alignment: if the tallest subdiagram has 3 lines and another has 1, seek for
		    // the short one is -2, -1, 0 at k = 0, 1, 2, so it only appears on the last row and
		    // gets blanks above.
		    int seek = k + p[i].length - length;
		    if (seek >= 0) {
			String frag = p[i][seek];
			buffer.append(frag);
			thiswidth -= frag.length();
		    }
		    // Pads the fragment out to its column width; a fragment already at or beyond that
		    // width gets no padding.
		    while (thiswidth-- > 0) {
			buffer.append(' ');
		    }
		}
		result[k] = buffer.toString();
	    }
	    return result;
	}
    }

    protected static class SeparatedDiagram extends Diagram {
	private String formula_;
	private Diagram separator_;
	private int lengthcache = -1;

	public SeparatedDiagram(String formula, Diagram separator) {
	    formula_ = formula;
	    separator_ = separator;
	    separator.setParent(this);
	}

	protected int minLength() {
	    return formula_.length();
	}

	protected int length() {
	    if (lengthcache < 0) {
		int amount = separator_.length();
		// The width is whichever is larger, the bar block above or the formula line.
		if (amount > minLength()) {
		    lengthcache = amount;
		} else {
		    lengthcache = minLength();
		}
	    }
	    return lengthcache;
	}

	protected String myLine() {
	    return formula_;
	}

	protected String[] subdiagramToStringArray() {
	    return separator_.toStringArray();
	}
    }

    protected static class FormulaDiagram extends Diagram {
	private String formula_;

	public FormulaDiagram(String formula) {
	    formula_ = formula;
	}
	
	protected String myLine() {
	    return formula_;
	}

	protected int minLength() {
	    return formula_.length();
	}

	protected int length() {
	    return formula_.length();
	}

	protected String[] subdiagramToStringArray() {
	    return new String[0];
	}
    }

    protected static abstract class Diagram {
	protected Diagram parent_ = null;

	protected abstract String[] subdiagramToStringArray();
	protected abstract String myLine();

	protected abstract int length();
	protected abstract int minLength();

	protected void setParent(Diagram diag)
	{
	    parent_ = diag;
	}

	public String[] toStringArray()
	{
	    String[] sub = subdiagramToStringArray();
	    String[] result = new String[sub.length + 1];
	    if (sub.length > 0) {
		System.arraycopy(sub, 0, result, 0, sub.length);
	    }
	    // Placing myLine after the subdiagram lines puts each diagram's own formula on its bottom
	    // row, directly under the bar.
	    result[sub.length] = myLine();
	    return result;
	}
    }
}

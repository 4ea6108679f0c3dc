package domino.ui;

import domino.logic.DominoSquare;
import domino.logic.FormulaDominoSquare;
import domino.logic.FormulaDominoTree;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JSeparator;

/**
 * The toolbox: the producers of new tiles, one per kind.
 * A producer's string representation is
 * <code>Name: root,leaf1,...,leafN,[bonus1],...</code> with infix formulas;
 * <code>X</code> plus digits is a variable shared among the formulas of a line.
 * The Boring Elongator is always there, at index
 * <code>min(boringElongatorIndex, numberOfProducers() - 1)</code>.
 */
public class TileProducerManager {

	private List producers_ = new ArrayList();
	private int boringElongatorIndex_;
	private Producer boringElongator_;
	private Producer active_ = null;
	private Producer extra_ = null;

	/**
	 * @param boringElongatorIndex where the Boring Elongator stands at most.
	 * @param boringElongator its string representation.
	 */
	public TileProducerManager(int boringElongatorIndex, String boringElongator) {
		boringElongatorIndex_ = boringElongatorIndex;
		boringElongator_ = Producer.parse(boringElongator);
		producers_.add(boringElongator_);
	}

	/**
	 * A copy of m, with copies of its producers.
	 */
	public TileProducerManager(TileProducerManager m) {
		boringElongatorIndex_ = m.boringElongatorIndex_;
		Iterator iter = m.producers_.iterator();
		while (iter.hasNext()) {
			Producer p = (Producer) iter.next();
			Producer copy = new Producer(p);
			producers_.add(copy);
			if (p == m.boringElongator_) boringElongator_ = copy;
			if (p == m.active_) active_ = copy;
		}
		if (m.extra_ != null) extra_ = new Producer(m.extra_);
	}

	/**
	 * Appends the producer that s represents.
	 * @throws IllegalArgumentException quoting s if s is not a tile.
	 */
	public void addProducerForStringRepresentation(String s) {
		producers_.add(Producer.parse(s));
		placeBoringElongator();
	}

	/**
	 * Removes every producer but the Boring Elongator.
	 */
	public void removeAllProducers() {
		producers_.clear();
		producers_.add(boringElongator_);
		if (active_ != boringElongator_) active_ = null;
	}

	/**
	 * Removes the disabled producers, never the Boring Elongator.
	 */
	public void removeDisabledProducers() {
		Iterator iter = producers_.iterator();
		while (iter.hasNext()) {
			Producer p = (Producer) iter.next();
			if (!p.enabled && p != boringElongator_) iter.remove();
		}
		placeBoringElongator();
	}

	public int numberOfProducers() {
		return producers_.size();
	}

	public String getStringRepresentationForProducer(int i) {
		return ((Producer) producers_.get(i)).toString();
	}

	String getNameForProducer(int i) {
		return ((Producer) producers_.get(i)).name;
	}

	boolean isProducerEnabled(int i) {
		return ((Producer) producers_.get(i)).enabled;
	}

	/**
	 * Makes producer i the active one, if it is enabled.
	 */
	void activateProducer(int i) {
		Producer p = (Producer) producers_.get(i);
		if (p.enabled) active_ = p;
	}

	/**
	 * Makes the first enabled producer the active one (none if none is enabled).
	 */
	public void activateFirstEnabledProducer() {
		active_ = null;
		Iterator iter = producers_.iterator();
		while (active_ == null && iter.hasNext()) {
			Producer p = (Producer) iter.next();
			if (p.enabled) active_ = p;
		}
	}

	/**
	 * A new tree of the active producer's kind, or null if none is active.
	 */
	FormulaDominoTree newTreeFromActiveProducer() {
		return active_ == null ? null : active_.newTree();
	}

	/**
	 * Replaces the items after the menu's last separator by one check box per
	 * producer; unchecking one disables it.
	 */
	public void updateMenu(JMenu menu) {
		int last = -1;
		for (int i = 0; i < menu.getMenuComponentCount(); i++) {
			if (menu.getMenuComponent(i) instanceof JSeparator) last = i;
		}
		while (menu.getMenuComponentCount() > last + 1) menu.remove(last + 1);
		Iterator iter = producers_.iterator();
		while (iter.hasNext()) {
			final Producer p = (Producer) iter.next();
			final JCheckBoxMenuItem item = new JCheckBoxMenuItem(p.name, p.enabled);
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					p.enabled = item.isSelected();
					if (active_ == null || !active_.enabled) activateFirstEnabledProducer();
				}
			});
			menu.add(item);
		}
	}

	/**
	 * Makes the tile the player constructed the extra producer: its root
	 * formula, its open leaves and the bonus squares available at every one
	 * of them, written with one assigner.
	 */
	void setExtraProducer(FormulaDominoTree tree) {
		FormulaDominoTree.UnboundIdAssigner a = FormulaDominoTree.UnboundIdAssigner.newAssigner();
		String root = infix(tree.rootSquare(), a);
		List leaves = new ArrayList();
		List bonus = null;
		for (int i = 0; i < tree.numberOfLeaves(); i++) {
			if (!tree.isOpenLeaf(i)) continue;
			leaves.add(infix(tree.leafSquare(i), a));
			List here = new ArrayList();
			for (int j = 0; j < tree.numberOfBonusSquares(i); j++) {
				here.add(infix(tree.bonusSquare(i, j), a));
			}
			if (bonus == null) bonus = here;
			else bonus.retainAll(here);
		}
		extra_ = new Producer(null, root, leaves,
		                      bonus == null ? new ArrayList() : bonus);
	}

	/**
	 * Makes the extra producer a regular producer with the given name,
	 * appended at the end, when it has an open leaf.
	 */
	public void extraProducerToRegularProducerIfPossible(String name) {
		if (extra_ == null || extra_.leaves.length == 0) return;
		extra_.name = name;
		producers_.add(extra_);
		extra_ = null;
		placeBoringElongator();
	}

	private static String infix(DominoSquare square, FormulaDominoTree.UnboundIdAssigner a) {
		return ((FormulaDominoSquare) square).toInfixRepresentation(a);
	}

	private void placeBoringElongator() {
		producers_.remove(boringElongator_);
		producers_.add(Math.min(boringElongatorIndex_, producers_.size()), boringElongator_);
	}

	/**
	 * Makes new tiles of one kind.
	 */
	private static class Producer {
		String name;
		String root;
		String[] leaves;
		String[] bonus;
		boolean enabled = true;

		Producer(String name, String root, List leaves, List bonus) {
			this.name = name;
			this.root = root;
			this.leaves = (String[]) leaves.toArray(new String[0]);
			this.bonus = (String[]) bonus.toArray(new String[0]);
		}

		Producer(Producer p) {
			this(p.name, p.root, Arrays.asList(p.leaves), Arrays.asList(p.bonus));
			enabled = p.enabled;
		}

		static Producer parse(String s) {
			int colon = s.lastIndexOf(':');
			List formulas = new ArrayList();
			List bonus = new ArrayList();
			String[] parts = s.substring(colon + 1).split(",", -1);
			for (int i = 0; i < parts.length; i++) {
				String f = parts[i].trim();
				if (f.startsWith("[") && f.endsWith("]")) bonus.add(f.substring(1, f.length() - 1).trim());
				else formulas.add(f);
			}
			if (colon < 0 || formulas.size() < 2) throw new IllegalArgumentException("Not a tile: \"" + s + "\"");
			Producer p = new Producer(s.substring(0, colon).trim(), (String) formulas.remove(0), formulas, bonus);
			try {
				p.newTree();
			} catch (RuntimeException e) {
				throw new IllegalArgumentException("Not a tile: \"" + s + "\"");
			}
			return p;
		}

		FormulaDominoTree newTree() {
			return FormulaDominoTree.newFromInfix(root, leaves, bonus);
		}

		public String toString() {
			StringBuffer s = new StringBuffer(name + ": " + root);
			for (int i = 0; i < leaves.length; i++) s.append(',').append(leaves[i]);
			for (int i = 0; i < bonus.length; i++) s.append(",[").append(bonus[i]).append(']');
			return s.toString();
		}
	}
}

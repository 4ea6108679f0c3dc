/*
 * Lets tests act on the Swing game from the test thread and read back what it shows. Actions go to
 * the event thread through later, which posts them without waiting, and idle then lets the queue
 * drain. Dialogs and popups are found afterwards by polling showing windows and the menu
 * selection, then answered the same way. Components are found by depth-first search on type or
 * button text, and a world cell becomes a screen point by sampling the pane's pixels. Rows renders
 * the world as text in the row shape that TileRulesTest.layout gives a single tile.
 */
package domino.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Drives the game window as a user does: menus, dialogs, the mouse on the
 * world, and what the world shows.
 */
class Ui {

    /** Starts the game as main does and returns its window. */
    static JFrame startGame() throws Exception {
        // Frames that already exist are remembered so the new window can be told apart from them.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        SwingUtilities.invokeAndWait(() -> UITest.main(new String[0]));
        idle();
        // The first showing frame not in the earlier list, cast to JFrame.
        for (Frame f : Frame.getFrames()) if (!before.contains(f) && f.isShowing()) return (JFrame) f;
        throw new AssertionError("no game window");
    }

    static void closeAllPopups() throws Exception {
        // Posted without waiting, then followed by idle.
        later(() -> MenuSelectionManager.defaultManager().clearSelectedPath());
    }

    static void closeAll() throws Exception {
        // Both steps run in one event-thread task, with popups cleared before the windows are
        // disposed.
        SwingUtilities.invokeAndWait(() -> {
            MenuSelectionManager.defaultManager().clearSelectedPath();
            for (Window w : Window.getWindows()) w.dispose();
        });
    }

    /** Waits until the event queue has run what is in it. */
    static void idle() throws Exception {
        // invokeAndWait returns only after everything queued before its empty task has run. The
        // later rounds also run events that those handlers posted in turn.
        for (int i = 0; i < 3; i++) SwingUtilities.invokeAndWait(() -> { });
    }

    static void later(Runnable r) throws Exception {
        // invokeLater returns at once, so if the task opens a modal dialog, which blocks inside
        // the task until answered, the test thread stays free to answer it. idle still returns,
        // because a modal dialog keeps dispatching events.
        SwingUtilities.invokeLater(r);
        idle();
    }

    static JIsoWorld world(RootPaneContainer game) {
        // The game window's content pane must be the world, or the cast fails.
        return (JIsoWorld) game.getContentPane();
    }

    static JMenuItem menuItem(RootPaneContainer frame, String menu, String item) {
        JMenu m = menu(frame, menu);
        // Matches exact text among the menu's direct items and gives null when absent, whereas a
        // missing menu throws.
        for (Component c : m.getMenuComponents()) {
            if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(item)) return (JMenuItem) c;
        }
        return null;
    }

    static JMenu menu(RootPaneContainer frame, String menu) {
        JMenuBar bar = frame.getRootPane().getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++) {
            if (bar.getMenu(i).getText().equals(menu)) return bar.getMenu(i);
        }
        throw new AssertionError("no menu " + menu);
    }

    /** Chooses a menu item; the dialogs it opens are answered afterwards. */
    static void click(RootPaneContainer frame, String menu, String item) throws Exception {
        JMenuItem i = menuItem(frame, menu, item);
        assertNotNull(menu + " > " + item, i);
        later(i::doClick);
    }

    /** The names of the check boxes after the Tile menu's last separator. */
    static List<String> tileKinds(RootPaneContainer game) {
        List<String> kinds = new ArrayList<>();
        for (Component c : menu(game, "Tile").getMenuComponents()) {
            // Each separator empties the list, so only the items after the last one remain; every
            // other component is taken to be a menu item.
            if (c instanceof JSeparator) kinds.clear();
            else kinds.add(((JMenuItem) c).getText());
        }
        return kinds;
    }

    static <T extends Component> T find(Container in, Class<T> type) {
        // Depth first: a component is tested before its children, the first match in child order
        // wins, and null means none.
        for (Component c : in.getComponents()) {
            if (type.isInstance(c)) return type.cast(c);
            if (c instanceof Container) {
                T t = find((Container) c, type);
                if (t != null) return t;
            }
        }
        return null;
    }

    static AbstractButton button(Container in, String text) {
        for (Component c : in.getComponents()) {
            // Exact, case-sensitive text, searched in the same order as find.
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) return (AbstractButton) c;
            if (c instanceof Container) {
                AbstractButton b = button((Container) c, text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** The showing dialog that holds a component of the given type, waited for. */
    static <T extends Component> T waitFor(Class<T> type) throws Exception {
        // Up to 200 rounds of idle plus a 50 ms sleep, about ten seconds, before failing.
        for (int i = 0; i < 200; i++) {
            idle();
            for (Window w : Window.getWindows()) {
                // Only showing dialogs are searched, in Window.getWindows order, so when two are
                // open the first that holds the type wins.
                if (w instanceof JDialog && w.isShowing()) {
                    T t = find(w, type);
                    if (t != null) return t;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog with a " + type.getSimpleName());
    }

    /** Answers the showing option pane: types input if any, then presses a button; returns its message. */
    static String answer(String button, String input) throws Exception {
        JOptionPane pane = waitFor(JOptionPane.class);
        // String.valueOf gives text even for a message that is not a string, or is null.
        String message = String.valueOf(pane.getMessage());
        // The pane's first text field, present only when the pane asks for input.
        if (input != null) find(pane, JTextField.class).setText(input);
        AbstractButton b = button(pane, button);
        assertNotNull(button + " in " + message, b);
        // Clicked through later, so a dialog the button opens can be answered next.
        later(b::doClick);
        return message;
    }

    /** Waits for a condition that the event queue makes true. */
    static void until(java.util.function.BooleanSupplier condition) throws Exception {
        // Checked before each wait, for up to 200 rounds of idle and 25 ms, about five seconds;
        // the assertion then reports the last value.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    static boolean dialogShowing() throws Exception {
        // Idles first, so a dialog opened by a queued task counts.
        idle();
        for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing()) return true;
        return false;
    }

    /** Picks a file in the showing file chooser. */
    static void chooseFile(java.io.File f) throws Exception {
        JFileChooser chooser = waitFor(JFileChooser.class);
        // Selection and approval share one task, so the chooser closes with f chosen.
        later(() -> {
            chooser.setSelectedFile(f);
            chooser.approveSelection();
        });
    }

    static JFrame frame(String title) throws Exception {
        idle();
        // Matches the exact title among showing frames and gives null when none matches.
        for (Frame f : Frame.getFrames()) if (f.isShowing() && f.getTitle().equals(title)) return (JFrame) f;
        return null;
    }

    /** File > Show Proof, read from the proof window. */
    static String proof(RootPaneContainer game) throws Exception {
        click(game, "File", "Show Proof");
        // Carriage returns are dropped so expected texts can use line feeds alone.
        return find(frame("Proof"), JEditorPane.class).getText().replace("\r", "");
    }

    /** The middle of the points of the content pane that show cell l. */
    static Point pointOf(JIsoWorld world, IsoLocation l) {
        JLayeredPane pane = world.getContentPane();
        long x = 0, y = 0, n = 0;
        // Every second pixel in each direction is sampled, so a cell under two pixels across can
        // be missed.
        for (int px = 0; px < pane.getWidth(); px += 2) {
            for (int py = 0; py < pane.getHeight(); py += 2) {
                if (world.locationAt(new Point(px, py)).equals(l)) {
                    // Sums are kept in long and averaged below: points (10,20) and (12,22) give
                    // (11,21).
                    x += px;
                    y += py;
                    n++;
                }
            }
        }
        // No sampled point maps to l when the cell lies outside the pane's visible area.
        if (n == 0) fail("cell " + l + " not shown");
        return new Point((int) (x / n), (int) (y / n));
    }

    static void mouse(JIsoWorld world, int id, IsoLocation l, int button) throws Exception {
        JLayeredPane pane = world.getContentPane();
        Point p = pointOf(world, l);
        // Only BUTTON3 gets its own mask; any other button is sent with the BUTTON1 mask.
        int modifiers = button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
        // Dispatched straight to the pane with a click count of 1 and no popup trigger, at the
        // point pointOf found on the test thread.
        later(() -> pane.dispatchEvent(new MouseEvent(pane, id, System.currentTimeMillis(), modifiers,
                                                      p.x, p.y, 1, false, button)));
    }

    static void press(JIsoWorld world, IsoLocation l, int button) throws Exception {
        // A press and a release at one point; no MOUSE_CLICKED event is sent.
        mouse(world, MouseEvent.MOUSE_PRESSED, l, button);
        mouse(world, MouseEvent.MOUSE_RELEASED, l, button);
    }

    static void drag(JIsoWorld world, IsoLocation from, IsoLocation to) throws Exception {
        mouse(world, MouseEvent.MOUSE_PRESSED, from, MouseEvent.BUTTON1);
        // One drag step at the midpoint, each axis rounded toward zero: from (0,0) to (3,5) it
        // passes (1,2), which must also be shown.
        mouse(world, MouseEvent.MOUSE_DRAGGED, new IsoLocation((from.x + to.x) / 2, (from.y + to.y) / 2, 0), MouseEvent.BUTTON1);
        mouse(world, MouseEvent.MOUSE_DRAGGED, to, MouseEvent.BUTTON1);
        mouse(world, MouseEvent.MOUSE_RELEASED, to, MouseEvent.BUTTON1);
    }

    /** The items of the showing popup menu. */
    static List<String> popup() throws Exception {
        List<String> items = new ArrayList<>();
        // The selected path's first element must be the popup, and each of its sub-elements a menu
        // item.
        for (MenuElement e : ((JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0]).getSubElements()) {
            items.add(((JMenuItem) e).getText());
        }
        return items;
    }

    static void choose(String item) throws Exception {
        for (MenuElement e : ((JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0]).getSubElements()) {
            if (((JMenuItem) e).getText().equals(item)) {
                // Clicked through later, so whatever the item opens can be answered next.
                later(((JMenuItem) e)::doClick);
                return;
            }
        }
        // Lists the items shown when none matches.
        fail("no " + item + " in " + popup());
    }

    /** The cell each block shows, by its top face. */
    static IsoLocation cellOf(JIsoWorld world, JIsoBlock b) {
        Rectangle r = b.getBounds();
        // The horizontal middle, and vertically the middle of the height less an eighth of the
        // square size: height 40 and square size 32 give r.y plus 18.
        return world.locationAt(new Point(r.x + r.width / 2, r.y + (r.height - world.getSquareSize() / 8) / 2));
    }

    /** What the world shows, a line per row from the farthest to the nearest. */
    static String rows(JIsoWorld world) {
        Map<IsoLocation, Character> cells = new HashMap<>();
        // Tracks the smallest x of any block, so the leftmost cell lands in column 0.
        int from = Integer.MAX_VALUE;
        for (Component c : world.getContentPane().getComponents()) {
            if (!(c instanceof JIsoBlock)) continue;
            IsoLocation l = cellOf(world, (JIsoBlock) c);
            // One character per cell; a second block on the same cell replaces the first.
            cells.put(l, ((JIsoBlock) c).text_.charAt(0));
            from = Math.min(from, l.x);
        }
        // Rows are keyed by y, smaller first; with no blocks the result is an empty string.
        Map<Integer, StringBuilder> rows = new TreeMap<>();
        for (Map.Entry<IsoLocation, Character> cell : cells.entrySet()) {
            IsoLocation l = cell.getKey();
            StringBuilder row = rows.computeIfAbsent(l.y, y -> new StringBuilder());
            while (row.length() <= l.x - from) row.append(' ');
            row.setCharAt(l.x - from, cell.getValue());
        }
        StringBuilder s = new StringBuilder();
        for (StringBuilder row : rows.values()) s.append(row).append('\n');
        return s.toString();
    }
}

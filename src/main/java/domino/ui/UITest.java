package domino.ui;

import domino.core.LevelManager;
import domino.core.Version;
import domino.logic.ConflictingBindException;
import domino.logic.FormulaDominoTree;
import domino.logic.ProofFormatter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;

import javax.swing.JApplet;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainView;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * The game UI, usable as a JApplet or
 * wrapped in a JFrame.
 *
 * To run as a JApplet, instantiate UITest and call <code>init</code>.
 * To run in a standalone JFrame, simply call <code>main</code>.
 */
public class UITest extends JApplet {

  /**
   * URL of default tiles file.
   */
  private final URL DEFAULT_TILES_URL = getClass().
                   getClassLoader().getResource("domino/core/tiles.tiles");

  /**
   * URL of default levels file.
   */
  private final URL LEVELS_URL = getClass().
                   getClassLoader().getResource("domino/core/levels.txt");

  /**
   * URL of complete game doc.
   */
  private final URL COMPLETE_MANUAL_URL =
          getClass().getClassLoader().getResource("domino/doc/manual.html");

  /**
   * URL of short refernce.
   */
  private final URL SHORT_REFERENCE_MANUAL_URL =
          getClass().getClassLoader().getResource("domino/doc/shortref.html");

  /**
   * URL of short walkthrough.
   */
  private final URL WALKTHROUGH_MANUAL_URL =
          getClass().getClassLoader().getResource("domino/doc/walkthrough.html");

  /**
   * Index of complete manual when accessing {@link #MANUAL_URL}.
   */
  private static final int COMPLETE_MANUAL = 0;

  /**
   * Index of short reference when accessing {@link #MANUAL_URL}.
   */
  private static final int SHORT_REFERENCE_MANUAL = 1;

  /**
   * Index of walkthrough when accessing {@link #MANUAL_URL}.
   */
  private static final int WALKTHROUGH_MANUAL = 2;

  /**
   * URLs of doc.
   * @invar MANUAL_URL.length == 3
   */
  private final URL[]  MANUAL_URL = {COMPLETE_MANUAL_URL, SHORT_REFERENCE_MANUAL_URL, WALKTHROUGH_MANUAL_URL};

  /**
   * Width of world.
   * @invar WORLD_XDIM > 0
   */
  private static final int WORLD_XDIM  = 20;

  /**
   * Depth of world.
   * @invar WORLD_YDIM > 0
   */
  private static final int WORLD_YDIM  = 20;

  /**
   * Initial square size for {@link #myIsoWorld}.
   */
  private static final int WORLD_SQUARESIZE = 32;


  /**
   * Index of the Boring Elongator producer in {@link #myTileProducerManager}.
   */
  private static final int BORING_ELONGATOR_INDEX = 3;

  /**
   * Flag whether the game runs as an applet or standalone application.
   */
  private boolean runningAsApplet = false;

  /**
   * Is this the first time UITest.start() is called after UITest.init()?
   */
  private boolean firstStart;

  /**
   * The visible world.
   */
  private IsoWorld myIsoWorld;

  /**
   * Whatever's necessary to process mouse stuff.
   */
  private MouseEventProcessor myMouseEventProcessor;

  /**
   * The tile holding the formula of the current level.
   */
  private DominoTile startTile;

  /**
   * Chooser for saving the current proof.
   */
  private JFileChooser saveProofChooser;

  /**
   * Chooser for (un)loading tiles.
   */
  private JFileChooser loadSaveTileChooser;

  /**
   * Dimensions of the user's screen.
   */
  private Dimension screenSize;

  /**
   * String representing the current level.
   */
  private String currentLevel;

  /**
   * The level manager we're using.
   */
  private LevelManager myLevelManager;

  /**
   * Manages the "toolbox".
   */
  private TileProducerManager myTileProducerManager;

  /**
   * The parent component for dialogs; the content pane after {@link #doInit}.
   * @invar myRootComponent != null
   */
  private Component myRootComponent;

  /**
   * The root pane container.
   * A JApplet or JFrame.
   * @invar myRootPaneContainer != null
   */
  private RootPaneContainer myRootPaneContainer;

  /**
   * The frame for the proof.
   */
  private JFrame proofFrame = null;

  /**
   * The frame for the manual.
   */
  private JFrame manualFrame = null;

  /**
   * The JEditorPane for the manual.
   */
  private JEditorPane manualEditorPane = null;

  /**
   * The JCheckBoxMenuItem for auto-simplify.
   * @invar autoSimplifyMenuItem != null
   */
  private JCheckBoxMenuItem autoSimplifyMenuItem =
                   new JCheckBoxMenuItem("Auto-Simplify",true);

  /**
   * The menu for the tiles.
   */
  private JMenu tileMenu;

  /**
   * Main method for running as a standalone
   * application.
   *
   * @param args Is simply ignored.
   */
  public static void main(String[] args) {
      JFrame f = new JFrame("Domino");
      f.addWindowListener(new WindowAdapter() {
          public void windowClosing(WindowEvent e) {
              System.exit(0);
          }
      });
      UITest ui = new UITest();
      // doInit requires myRootPaneContainer to be set first. start() runs only after the frame is
      // visible, so its deferred focus call has a shown window.
      ui.myRootPaneContainer = f;
      ui.doInit();
      f.pack();
      f.setVisible(true);
      ui.start();
  }

    /**
     * Part of the applet interface.
     * Executes {@link #doInit}.
     */
  public void init() {
        // Must be set before doInit, which leaves out file choosers, Quit, Load Tiles and Save
        // Tiles in applet mode. Those choosers stay null there.
        runningAsApplet = true;
        myRootPaneContainer = this;
        doInit();
  }

  /**
   * Common initialization for the different ways the UI can be used.
   *
   * @pre myRootPaneContainer != null;
   */
  public void doInit() {
        // Dialog parent until it is replaced, further down, with the content pane set just below.
        myRootComponent = (Component)myRootPaneContainer;

        myIsoWorld = new IsoWorld(WORLD_XDIM,
                                  WORLD_YDIM,
                                  WORLD_XDIM,
                                  WORLD_YDIM,
                                  WORLD_SQUARESIZE,
                                  -0.16,
                                  -0.16);

        myRootPaneContainer.setContentPane(myIsoWorld.graphicalRepresentation());

     try {
        screenSize = Toolkit.getDefaultToolkit().getScreenSize();
     }catch(Exception e){
     /* getScreenSize() may throw, e.g. in a headless environment.
        Fall back to a reasonable default.
     */
       screenSize = new Dimension(640,480);
     }

        // Caps the preferred size at 900x700. An 800x600 screen gives 800x600, and the headless
        // fallback gives 640x480.
        myIsoWorld.graphicalRepresentation().setPreferredSize(new Dimension(Math.min(900,screenSize.width),
                                                                  Math.min(700,screenSize.height)));
        myRootComponent = myRootPaneContainer.getContentPane();
        myTileProducerManager = new TileProducerManager(BORING_ELONGATOR_INDEX,
                                                        "Boring Elongator: X0,X0");

        myLevelManager = new LevelManager(LEVELS_URL);
        currentLevel = myLevelManager.getLevel(0);
        // Used when the level file yields no first level.
        if (currentLevel == null) currentLevel = "((A->_|_)->_|_)->A";
        createStartTileForLevel(currentLevel);
        myIsoWorld.addObject(startTile,new IsoLocation(0,0,0),new IsoShift(0.0,0.0,0.0));
        fixWorldSizeForStartTile();
        myMouseEventProcessor = new MouseEventProcessor(myIsoWorld,
                                                        myTileProducerManager,
                                                        startTile,
                                                        new Victory());
        /* Find the enclosing window so the world can grab focus when it is activated. */
        Container p;
        // Walks up from the content pane to the enclosing window. If there is none, no activation
        // listener is added.
        for (p = (Container)myRootComponent; p != null; p = p.getParent()) {
           if (p instanceof Window) break;
        }
        if (p != null) ((Window)p).addWindowListener(new WindowAdapter() {
                          public void windowActivated(WindowEvent e) {
                                myIsoWorld.graphicalRepresentation().requestFocus();
                          }
                        });


        if (!runningAsApplet) {
        /* File choosers are only set up when not running as an applet. */

          saveProofChooser = new JFileChooser();
          saveProofChooser.setDialogTitle("Save Proof");
          TxtFileFilter filter = new TxtFileFilter(new String[] {".txt",".proof"});
          saveProofChooser.addChoosableFileFilter(filter);
          saveProofChooser.setFileFilter(filter);
          loadSaveTileChooser = new JFileChooser();
          filter = new TxtFileFilter(new String[] {".tiles"});
          loadSaveTileChooser.addChoosableFileFilter(filter);
          loadSaveTileChooser.setFileFilter(filter);
        }

        firstStart = true;

        JMenuBar menuBar = new JMenuBar();
        myRootPaneContainer.getRootPane().setJMenuBar(menuBar);


        JMenu menu = new JMenu("File");
        menu.setMnemonic(KeyEvent.VK_F);
        menuBar.add(menu);

        JMenuItem menuItem = new JMenuItem("Show Proof",KeyEvent.VK_S);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
                                InputEvent.CTRL_MASK));
        menu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                                showProof();
                        }
        });


        if (!runningAsApplet) {
          menuItem = new JMenuItem("Quit",KeyEvent.VK_Q);
          menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q,
                                  InputEvent.CTRL_MASK));
          menu.add(menuItem);
          menuItem.addActionListener(new ActionListener() {
                          public void actionPerformed(ActionEvent e) {
                                  System.exit(0);
                          }
          });
        }

        menu = new JMenu("Level");
        menu.setMnemonic(KeyEvent.VK_L);
        menuBar.add(menu);

        menuItem = new JMenuItem("About",KeyEvent.VK_A);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A,
                                InputEvent.CTRL_MASK));
        menu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                                aboutLevel();
                        }
        });

        menuItem = new JMenuItem("Restart",KeyEvent.VK_R);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R,
                                InputEvent.CTRL_MASK));
        menu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                                restartLevel();
                        }
        });

        menuItem = new JMenuItem("Advance",KeyEvent.VK_D);
        menu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                                nextLevel();
                        }
        });


        menuItem = new JMenuItem("Select New",KeyEvent.VK_N);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N,
                                InputEvent.CTRL_MASK));
        menu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                                newLevel();
                        }
        });


        menu.addSeparator();

        autoSimplifyMenuItem.setMnemonic(KeyEvent.VK_U);
        menu.add(autoSimplifyMenuItem);

        tileMenu = new JMenu("Tile");
        tileMenu.setMnemonic(KeyEvent.VK_T);
        menuBar.add(tileMenu);
        menuItem = new JMenuItem("Add Custom Tile",KeyEvent.VK_A);
        tileMenu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                                addCustomTileToMenu();
                        }
                });

        if (!runningAsApplet) {

        tileMenu.addSeparator();

        menuItem = new JMenuItem("Load Tiles",KeyEvent.VK_L);
        tileMenu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                                loadTiles();
                        }
                });

        menuItem = new JMenuItem("Save Tiles",KeyEvent.VK_S);
        tileMenu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                                saveTiles();
                        }
                });
        }

        tileMenu.addSeparator();
        menuItem = new JMenuItem("Remove Unselected");
        tileMenu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                                myTileProducerManager.removeDisabledProducers();
                                myTileProducerManager.updateMenu(tileMenu);
                        }
        });
        menuItem = new JMenuItem("Restore Default");
        tileMenu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                                loadTiles(DEFAULT_TILES_URL);
                        }
        });

        tileMenu.addSeparator();

        /* Load default tiles. */
        loadTiles(DEFAULT_TILES_URL);


        menu = new JMenu("Help");
        menu.setMnemonic(KeyEvent.VK_H);
        menuBar.add(menu);

        menuItem = new JMenuItem("Short Reference", KeyEvent.VK_S);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        menu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                                showManual(SHORT_REFERENCE_MANUAL);
                        }
        });

        menuItem = new JMenuItem("Walkthrough", KeyEvent.VK_W);
        menu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                                showManual(WALKTHROUGH_MANUAL);
                        }
        });

        menuItem = new JMenuItem("Complete Manual",KeyEvent.VK_M);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1,
                                InputEvent.CTRL_MASK));
        menu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                                showManual(COMPLETE_MANUAL);
                        }
        });

        menuItem = new JMenuItem("About",KeyEvent.VK_A);
        menu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                                aboutGame();
                        }
        });
}

    /**
     * Part of the applet interface.
     */
  public void start() {
          // An applet's start may be called many times, but the initial zoom and focus are applied
          // only on the first call after doInit.
          if (firstStart) {
         /* Deferred, since the frame on which we are embedded
            might not be visible yet and therefore not accept focus.
         */
                SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  focusOnStartTile();
                }
              });
          }
          firstStart = false;
  }

    /**
     * Part of the applet interface.
     */
  public void stop() {
  }

    /**
     * Part of the applet interface.
     */
  public void destroy() {
  }

    /**
     * Set the initial zoom level centred on the viewport,
     * then grab focus.
     */
  protected void focusOnStartTile() {
    Dimension dim = myIsoWorld.graphicalRepresentation().getViewport().getExtentSize();
    // The centre of the visible extent, e.g. (450,350) for a 900x700 viewport. It needs a realized
    // viewport, which is why start defers this call.
    Point center = new Point(dim.width >> 1, dim.height >> 1);
    myIsoWorld.setSquareSize(WORLD_SQUARESIZE,0.5,0.6,center.x,center.y);
    myIsoWorld.graphicalRepresentation().requestFocus();
  }

    /**
     * Show a dialog asking for a new level.
     * If a valid level description is entered,
     * the level is set up and started.
     */
  protected void newLevel() {
        String s;
        while (true) {
                s = JOptionPane.showInputDialog(myRootComponent,
                                                           "Enter a level number (1-" +
                                                           myLevelManager.numberOfLevels() +
                                                           ")\nor an infix formula",
                                                       "Start New Level",
                                                       JOptionPane.QUESTION_MESSAGE);
                if (s == null) return;

                try { // try to interpret as number
                    // User input is 1-based: "3" selects index 2. If getLevel gives null, s keeps
                    // the digits. Digits fail isFormulaSafe, so the dialog is shown again. The
                    // catch also swallows anything getLevel throws.
                    int n = Integer.parseInt(s.trim())-1;
                    String t = myLevelManager.getLevel(n);
                    if (t != null) s = t;
                }     /* If the input is not a number, it is treated as a formula. */
                catch(Exception e) {}

                // The dialog repeats until the input yields a start tile or the user cancels;
                // cancelling leaves currentLevel and the board unchanged.
                if (createStartTileForLevel(s)) break;
        }
        currentLevel = s;
        restartLevelWithoutConfirmation();
  }

    /**
     * Switch to next level in level file.
     */
  protected void nextLevel() {
        // A level not found in the level file (n < 0) continues at index 1. The last level wraps
        // to index 0. If the manager has no levels, getLevel(0) yields null and the current level
        // is replayed.
        int n = myLevelManager.getLevelNumberFor(currentLevel);
        if (n < 0) n = 0;
        n++;
        if (n >= myLevelManager.numberOfLevels()) n = 0;
        String s = myLevelManager.getLevel(n);
        if (s == null) s = currentLevel;
        currentLevel = s;
        restartLevelWithoutConfirmation();
  }

    /**
     * Restart level after confirming the decision
     * with the user.
     */
  protected void restartLevel() {
        if (JOptionPane.showConfirmDialog(myRootComponent,
                                          "Restart level?",
                                          "Restart level?",
                                          JOptionPane.YES_NO_OPTION,
                                          JOptionPane.QUESTION_MESSAGE)
                !=
            JOptionPane.YES_OPTION) return;
        restartLevelWithoutConfirmation();
  }

    /**
     * Adjust the size of the world to {@link #startTile}.
     * Simply adjust for enough room around the tile to
     * place something entirely different.
     */
  protected void fixWorldSizeForStartTile() {
        // Both callers add startTile to the world at the origin before calling this. Bounds start
        // at ±10 and get a further margin of 10, so radius and depth are never below 20. Example:
        // blocks spanning x -3..15 and y -2..4 give bounds x -20..25 and y -20..20, so radius=25
        // and depth=20.
        Iterator i = startTile.blocksIterator();

        IsoLocation upperLeft = new IsoLocation(-10,-10,0);
        IsoLocation lowerRight = new IsoLocation(10,10,0);
        while (i.hasNext()) {
          IsoLocation location = ((IsoBlock)i.next()).getAbsoluteLocation();
          if (location.x < upperLeft.x) upperLeft.x = location.x;
          if (location.x > lowerRight.x) lowerRight.x = location.x;
          if (location.y < upperLeft.y) upperLeft.y = location.y;
          if (location.y > lowerRight.y) lowerRight.y = location.y;
        }
        upperLeft.x -= 10; upperLeft.y -= 10;
        lowerRight.x += 10; lowerRight.y += 10;
        int radius = -upperLeft.x;
        if (radius < lowerRight.x) radius = lowerRight.x;
        int depth = -upperLeft.y;
        if (depth < lowerRight.y) depth = lowerRight.y;
        // The line counts differ per side. Indices 0..3 pair with the minusX, plusX, minusY and
        // plusY dimensions, and each call passes only the difference to the wanted size.
        myIsoWorld.addLines(0,radius - myIsoWorld.minusXDim());
        myIsoWorld.addLines(1,radius - myIsoWorld.plusXDim());
        myIsoWorld.addLines(2,depth  - myIsoWorld.minusYDim());
        myIsoWorld.addLines(3,depth  - myIsoWorld.plusYDim());
  }

    /**
     * Restart current level without confirmation.
     */
  protected void restartLevelWithoutConfirmation() {
        // The tile is built before the world is cleared. Mouse processing is then reset to the new
        // tile, and the world is resized only after the tile has been re-added.
        createStartTileForLevel(currentLevel);
        myIsoWorld.removeAllIsoObjects();
        // Runs after removeAllIsoObjects, so the world no longer holds tiles with old id
        // assignments when the new start tile is added.
        DominoTile.removeIdAssignmentsForAllTiles();
        myIsoWorld.addObject(startTile,new IsoLocation(0,0,0),new IsoShift(0.0,0.0,0.0));
        myMouseEventProcessor.reset(startTile);
        fixWorldSizeForStartTile();
        focusOnStartTile();
  }

    /**
     * Show a dialog with information about
     * the {@link #currentLevel}.
     */
  protected void aboutLevel() {
        // A level number below 0 becomes i == 0 and is shown as a custom level. Index 2 is shown
        // as "Level 3 of N".
        int i = myLevelManager.getLevelNumberFor(currentLevel)+1;
        String s = (i == 0) ? "Custom Level" :
                                         ("Level " + i + " of " + myLevelManager.numberOfLevels());
        s += "\n" + currentLevel;
        JOptionPane.showMessageDialog(myRootComponent, s,
                                      "About this level",
                                      JOptionPane.INFORMATION_MESSAGE);
  }

    /**
     * Show a dialog with information about
     * the game.
     */
  protected void aboutGame() {
        String s = "Domino Version " + Version.VERSION + "\n" +
                   "Copyright (c) 2002,2003 Example Author\n\n" +
                   "Send bug reports and comments to <author@domino.example>\n" +
                   "The most recent version can be found at\n" +
                   "http://www.domino.example/freeware/domino/index.html";
        JOptionPane.showMessageDialog(myRootComponent, s,
                                      "Game Information",
                                      JOptionPane.INFORMATION_MESSAGE);
  }

    /**
     * Ask user for a name and then add a new menu entry
     * to the "Tile" menu for adding the custom tile constructed
     * by the user.
     */
  protected void addCustomTileToMenu() {
         String s = JOptionPane.showInputDialog(myRootComponent,
                                                "Enter a name for the new tile",
                                                "Custom Tile",
                                                JOptionPane.QUESTION_MESSAGE);
         // Cancelling gives null and changes nothing. An empty name is passed on as is.
         if (s == null) return;
         myTileProducerManager.extraProducerToRegularProducerIfPossible(s);
         myTileProducerManager.updateMenu(tileMenu);
  }

    /**
     * Let user select a file and try to set the {@link #myTileProducerManager}
     * based on its contents.
     */
  protected void loadTiles() {
        loadSaveTileChooser.setDialogTitle("Load Tiles");
        if (loadSaveTileChooser.showOpenDialog(myRootComponent)
                ==
            JFileChooser.APPROVE_OPTION) {
                try {
                        // Only reachable outside applet mode, the only case in which
                        // loadSaveTileChooser is created.
                        loadTiles(loadSaveTileChooser.getSelectedFile().toURL());
                } catch (Exception e) {
                        JOptionPane.showMessageDialog(myRootComponent,
                                                      "File error: " + e.getMessage(),
                                                      "File error",
                                                      JOptionPane.ERROR_MESSAGE);
                }
        }
  }

    /**
     * Try to set the {@link #myTileProducerManager}
     * based on the contents of the file
     * specified by <code>url</code>.
     */
  protected void loadTiles(URL url) {
    InputStream stream = null;
    try {
        URLConnection u = url.openConnection();
        u.setDoInput(true);
        u.setDoOutput(false);
        stream = u.getInputStream();

        /* Uses the platform default encoding. */
        BufferedReader r = new BufferedReader(new InputStreamReader(stream));

/* Work on a copy, so the current TileProducerManager stays
   untouched if loading fails.
*/
        TileProducerManager tpm = new TileProducerManager(myTileProducerManager);
        // An empty or blank-only file still produces a manager without producers, and that manager
        // is switched in.
        tpm.removeAllProducers();

        String s = "";
        while ((s = r.readLine()) != null) {
                s = s.trim();
                if (s.equals("")) continue;

                tpm.addProducerForStringRepresentation(s);
        }

        // Closing is done before the switch, so a failing close also leaves the old manager in
        // place.
        stream.close();

/* Everything OK, so now we switch in the new Tile Producer Manager.
   All exceptions must happen before this.
  */
        myTileProducerManager = tpm;
        // The mouse processor holds its own reference to the manager and has to be pointed at the
        // new one; otherwise it would keep using the replaced manager.
        myMouseEventProcessor.setProducerManager(myTileProducerManager);

        /* Now set up the menu and activate everything... */
        myTileProducerManager.updateMenu(tileMenu);
        myTileProducerManager.activateFirstEnabledProducer();

  } catch (Exception e) {
        JOptionPane.showMessageDialog(myRootComponent,
                                      "File error: " + e.getMessage(),
                                      "File error",
                                      JOptionPane.ERROR_MESSAGE);
        try {
           if (stream != null) stream.close();
        } catch (Exception x) {}
  }
  }

    /**
     * Let user select a file and try to write the current
     * {@link #myTileProducerManager}'s tiles to that file.
     */
  protected void saveTiles() {
        loadSaveTileChooser.setDialogTitle("Save Tiles");
        if (loadSaveTileChooser.showSaveDialog(myRootComponent)
                ==
            JFileChooser.APPROVE_OPTION) {
                File f = loadSaveTileChooser.getSelectedFile();
                if (f.exists() &&
                    JOptionPane.showConfirmDialog(myRootComponent,
                                                  f + " exists!\n" +
                                                  "Overwrite?",
                                                  "Overwrite?",
                                                  JOptionPane.YES_NO_OPTION,
                                                  JOptionPane.WARNING_MESSAGE)
                                !=
                    JOptionPane.YES_OPTION) return;
                FileWriter w = null;
                try {
                      w = new FileWriter(f);
                      // Writes indices 0..count-2 except BORING_ELONGATOR_INDEX, then the last
                      // index only if it is above that index. With 6 producers the file gets
                      // 0,1,2,4,5, so the producer at index 3 is never saved.
                      for (int i = 0; i < myTileProducerManager.numberOfProducers()-1; i++) {
                        if (i != BORING_ELONGATOR_INDEX)
                          w.write(myTileProducerManager.getStringRepresentationForProducer(i) + "\n");
                      }
                      /* The last producer is written separately, only if it
                         lies beyond the Boring Elongator.
                      */
                      if (myTileProducerManager.numberOfProducers()-1 > BORING_ELONGATOR_INDEX)
                        w.write(myTileProducerManager.getStringRepresentationForProducer(myTileProducerManager.numberOfProducers()-1) + "\n");

                      w.close();
                } catch (Exception e) {
                        JOptionPane.showMessageDialog(myRootComponent,
                                                      "File error: " + e.getMessage(),
                                                      "File error",
                                                      JOptionPane.ERROR_MESSAGE);
                        // If the FileWriter constructor failed, w is null, and the exception from
                        // close is swallowed here.
                        try {w.close();}catch(Exception x){}
                }
        }
  }

    /**
     * Sets up the {@link #manualFrame} to display the manual.
     *
     * @pre manualFrame == null
     * @pre manualEditorPane == null
     * @post manualFrame != null
     * @post manualEditorPane != null
     */
  protected void prepareManualFrame() {
        manualFrame = new JFrame("Domino Documentation");
        manualFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        Container c = manualFrame.getContentPane();
        JMenuBar menuBar = new JMenuBar();
        manualFrame.getRootPane().setJMenuBar(menuBar);

        JMenu menu = new JMenu("File");
        menu.setMnemonic(KeyEvent.VK_F);
        menuBar.add(menu);
        JMenuItem item = new JMenuItem("Close Window",KeyEvent.VK_C);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W,
                                                     InputEvent.CTRL_MASK));
        menu.add(item);
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
                /* The frame is only hidden, so it can be shown again later. */
                manualFrame.setVisible(false);
          }
        });

        manualEditorPane = new JEditorPane();
        manualEditorPane.setEditable(false);
        manualEditorPane.addHyperlinkListener(new HyperlinkListener() {
                public void hyperlinkUpdate(HyperlinkEvent e) {
                        if (e.getEventType() ==
                            HyperlinkEvent.EventType.ACTIVATED) {
                                try {
                                // A link that fails to load is ignored and the current page stays
                                // shown.
                                manualEditorPane.setPage(e.getURL());
                                } catch (IOException x) {}
                        }
                }
        });

        JScrollPane scrollPane = new JScrollPane(manualEditorPane);
        // Uses screenSize, so this must run after doInit.
        scrollPane.setPreferredSize(new Dimension(Math.min(800,screenSize.width),
                                                Math.min(700,screenSize.height)));
        c.add(scrollPane);
        manualFrame.pack();
        manualEditorPane.revalidate();
  }
    
  /**
   * This is where we show the built in manual.
   *
   * @param which contains the manual to show, i.e.
   *        one of {@link #COMPLETE_MANUAL},
   *               {@link #SHORT_REFERENCE_MANUAL}, or
   *               {@link #WALKTHROUGH_MANUAL}.
   */
  protected void showManual(int which) {
        // The frame and pane are built once and then reused; closing only hides the frame.
        if (manualFrame == null) prepareManualFrame();
        // The frame is made visible before loading, so the wait cursor shows on it while the page
        // loads.
        manualFrame.setVisible(true);

        // Both cursors are saved so they can be restored on the error path as well as on success.
        Cursor manualCursor = manualFrame.getCursor();
        Cursor rootComponentCursor = myRootComponent.getCursor();
        manualFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        myRootComponent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        try {
                // The index must be 0..2. An out-of-range index or a null resource URL fails
                // inside this try and is reported like a load error.
                manualEditorPane.setPage(MANUAL_URL[which]);
        } catch (Exception x) {
                JOptionPane.showMessageDialog(myRootComponent,
                                              "Error: " + x.getMessage(),
                                              "Error",
                                              JOptionPane.ERROR_MESSAGE);
                manualFrame.setVisible(false);
                manualFrame.setCursor(manualCursor);
                myRootComponent.setCursor(rootComponentCursor);
                return;
        }

        manualFrame.setState(Frame.NORMAL);
        manualFrame.toFront();
        manualFrame.requestFocus();
        manualFrame.setCursor(manualCursor);
        myRootComponent.setCursor(rootComponentCursor);
  }

    /**
     * This is where we show the proof.
     */
  protected void showProof() {
        // Only one proof window is kept in proofFrame; a visible one is disposed before a new one
        // is built from the current tree.
        if (proofFrame != null && proofFrame.isShowing()) {
                proofFrame.setVisible(false);
                proofFrame.dispose();
        }
        proofFrame = new JFrame("Proof");
        proofFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        Container c = proofFrame.getContentPane();
        String[] s = ProofFormatter.naturalDeductionDiagram(startTile.rootTree());
        // All lines are joined into s[0], separated by newlines, and the other entries are nulled.
        // An array with one line is shown as is.
        for (int i = 1; i < s.length; ++i) {
          s[0] += "\n" + s[i];
          s[i] = null;
        }
        JEditorPane ep = new JEditorPane("text/plain","");
        // The diagram is laid out in columns. The no-wrap kit and the monospaced font keep its
        // lines from being broken or misaligned.
        ep.setEditorKit(new NoWrapEditorKit());
        ep.setText(s[0]);
        ep.setFont(new Font("Monospaced",Font.PLAIN,ep.getFont().getSize() + 2));
        JScrollPane sp = new JScrollPane(ep);

        JMenuBar menuBar = new JMenuBar();
        proofFrame.getRootPane().setJMenuBar(menuBar);

        JMenu menu = new JMenu("File");
        menu.setMnemonic(KeyEvent.VK_F);
        menuBar.add(menu);

        if (!runningAsApplet) {
          JMenuItem item = new JMenuItem("Save As...",KeyEvent.VK_S);
          item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
                                                       InputEvent.CTRL_MASK));
          menu.add(item);
          item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                  // c and ep are captured by the listeners, so they must stay effectively final.
                  saveJTextComponent(c,ep);
            }
          });
        }

        JMenuItem item = new JMenuItem("Close Window",KeyEvent.VK_C);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W,
                                                     InputEvent.CTRL_MASK));
        menu.add(item);
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
                proofFrame.setVisible(false);
                proofFrame.dispose();
          }
        });

        menu = new JMenu("Edit");
        menu.setMnemonic(KeyEvent.VK_E);
        menuBar.add(menu);

        item = new JMenuItem("Cut",KeyEvent.VK_T);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X,
                                                     InputEvent.CTRL_MASK));
        menu.add(item);
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
                ep.cut();
          }
        });

        item = new JMenuItem("Copy",KeyEvent.VK_C);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
                                                     InputEvent.CTRL_MASK));
        menu.add(item);
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
                ep.copy();
          }
        });

        item = new JMenuItem("Paste",KeyEvent.VK_P);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,
                                                     InputEvent.CTRL_MASK));
        menu.add(item);
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
                ep.paste();
          }
        });

        item = new JMenuItem("Select All",KeyEvent.VK_A);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A,
                                                     InputEvent.CTRL_MASK));
        menu.add(item);
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
                ep.selectAll();
                // The pane may not have focus when the menu is used, and the selection is made
                // visible explicitly so Select All shows.
                ep.getCaret().setSelectionVisible(true);
          }
        });

        c.add(sp);
        proofFrame.pack();
        proofFrame.setVisible(true);
  }

    /**
     * Let user select a file and try to write the contents
     * of <code>t</code> to that file.
     *
     * @param parent The component to center the file dialog on.
     * @param t The text to save. Must not be <code>null</code>.
     *
     */
  protected void saveJTextComponent(Component parent, JTextComponent t) {
        if (saveProofChooser.showSaveDialog(parent)
                ==
            JFileChooser.APPROVE_OPTION) {
                File f = saveProofChooser.getSelectedFile();
                // Declining the overwrite dialog returns without writing anything.
                if (f.exists() &&
                    JOptionPane.showConfirmDialog(parent,
                                                  f + " exists!\n" +
                                                  "Overwrite?",
                                                  "Overwrite?",
                                                  JOptionPane.YES_NO_OPTION,
                                                  JOptionPane.WARNING_MESSAGE)
                                !=
                    JOptionPane.YES_OPTION) return;
                FileWriter w = null;
                try {
                      w = new FileWriter(f);
                      t.write(w);
                      w.close();
                } catch (Exception e) {
                        JOptionPane.showMessageDialog(parent,
                                                      "File error: " + e.getMessage(),
                                                      "File error",
                                                      JOptionPane.ERROR_MESSAGE);
                        try {w.close();}catch(Exception x){}
                }
        }
  }

   /**
    * Checks whether a formula is legal.
    *
    * @param formula An infix formula. Must not be <code>null</code>.
    * @param allowIndexedVars If <code>false</code> legal variables are
    *                         only letters A..Z. If <code>true</code> legal variables are "Xn" where
    *                         n is a number >= 0.
    * @return <code>true</code> iff <code>formula</code> is legal infix notation.
    *
    */
  static boolean isFormulaSafe(String formula, boolean allowIndexedVars) {
      // The whole formula is upcased once here, so lower-case variables pass the A..Z test below
      // and an "x" prefix counts as an indexed "X". Worked example for "(A->B)": skip '(' to n=1;
      // term "A" stops at "->", n becomes 4; term "B" stops at ')'; the trailing ')' is skipped to
      // n=6 and n+=2 ends the loop; the result is true. The empty string never enters the loop and
      // yields false.
      formula = formula.toUpperCase();
      StringBuffer temp = new StringBuffer();
      int n = 0;
      boolean sawAtLeastOneVar = false;
      while (n < formula.length()) {
          /* skip whitespace and opening parentheses */
          while (n < formula.length() &&
                 (Character.isWhitespace(formula.charAt(n)) || formula.charAt(n) == '(')) n++;
          // This clears the buffer for the next term; StringBuffer.delete limits the end index to
          // the current length, so Integer.MAX_VALUE is accepted.
          temp.delete(0,Integer.MAX_VALUE);
          /* extract contents from here on (until ')' or "->") */
          while (n < formula.length() && formula.charAt(n) != ')' &&
                 !formula.regionMatches(n,"->",0,2))
                        temp.append(formula.charAt(n++));
          /* An empty term is illegal. We accept multiple 'bot'. */
          String term = temp.toString().trim();
          // Catches "->" at the start, "A->->B" and "()", whose term is empty after skipping.
          if (term.length() == 0) return false;
          if (term.equals("_|_")) sawAtLeastOneVar = true;
          else {
                  /* Recognize indexed vars if allowed */
                  boolean isIndexedVar = false;
                  // With indexed vars allowed, "X12" is accepted. "X" alone falls through to the
                  // letter check and passes as a plain variable. "X1A" stops at 'A', so m !=
                  // length, and the letter check then rejects the '1'.
                  if (allowIndexedVars && term.charAt(0) == 'X' &&
                                   term.length() > 1) {
                          isIndexedVar = true;
                          int m = 1;
                          while (m < term.length() &&
                                 Character.isDigit(term.charAt(m))) m++;
                          if (m != term.length()) isIndexedVar = false;
                  }
                  /* All chars have to be uppercase letters.
                     The formula has been upcased above.
                  */
                  if (!isIndexedVar) 
                     for (int m = 0; m < term.length(); m++)
                          if (term.charAt(m) < 'A' ||
                              term.charAt(m) > 'Z')
                                return false;
                  sawAtLeastOneVar = true;
          }
          // Each term must be followed by "->", or by nothing but whitespace and ')' up to "->" or
          // the end.
          if (formula.regionMatches(n,"->",0,2)) n += 2;
          else {
                /* only whitespace and closing parentheses may
                   come before the next "->" or the end. */
                 while (n < formula.length() && (Character.isWhitespace(formula.charAt(n)) ||
                                                 formula.charAt(n) == ')')) n++;
                 if (n < formula.length() && !formula.regionMatches(n,"->",0,2)) return false;
                 // At the end of the input this takes n past formula.length(); the outer loop
                 // tests n < length, so it simply stops.
                 n+= 2;
          }
      }
      // False only when no term was seen, i.e. the input was empty or held only whitespace and
      // '('.
      return sawAtLeastOneVar;
  }

     /**
      * Puts text all in uppercase and removes all whitespace characters from
      * <code>s</code>.
      *
      * @param s Must not be <code>null</code>
      *
      * @return a new String that represents the uppercase stripped version of <code>s</code>.
      *
      */
   static String upperCaseNoSpace(String s) {
        StringBuffer strippedInput = new StringBuffer(s.toUpperCase());
        // Walks backwards so deleting a character never shifts an index that is still to be
        // visited.
        for (int i = strippedInput.length()-1; i >= 0; --i)
                if (Character.isWhitespace(strippedInput.charAt(i)))
                        strippedInput.deleteCharAt(i);
        return strippedInput.toString();
   }

   /**
    * Sets up the {@link #startTile} for the level described by
    * <code>description</code>.
    *
    * @param description A String describing a valid level,
    *                    i.e. parseable with {@link #isFormulaSafe}.
    *
    * @return <code>true</code> iff <code>description</code> is parseable
    *         as a valid formula.
    *
    */
  protected boolean createStartTileForLevel(String description) {
        // Level formulas are checked with indexed variables disallowed, so only A..Z and "_|_" can
        // appear. Stripping happens after the check, and the stripped string is what gets parsed.
        if (!isFormulaSafe(description,false)) return false;
        description = upperCaseNoSpace(description);
        FormulaDominoTree t;
        try{ t = FormulaDominoTree.newFromInfix(description,new String[]{description},null);
        } catch (IllegalArgumentException e) {return false;}
        if (autoSimplifyMenuItem.isSelected()) {
           /* Keep attaching copies of the X0->X1 tile until binding conflicts. */
           FormulaDominoTree dt = FormulaDominoTree.newFromInfix("X0->X1",new String[]{"X1"},new String[]{"X0"});
           try {
           // This loop ends only when attachTo throws ConflictingBindException. Each pass attaches
           // a fresh clone, so dt itself is never attached. Any other exception propagates,
           // leaving startTile unchanged.
           for(;;){
              dt.cloneDT().attachTo(t,0);
           }
           } catch(ConflictingBindException ex) {}
        }
        // startTile is replaced only on success; every return false above leaves the previous tile
        // in place.
        startTile = new DominoTile(t);
        startTile.deactivateRootBlock();
        return true;
  }

    /**
     * Helper class to act as a proxy for the victory
     * dialog, so that the {@link domino.ui.MouseEventProcessor MouseEventProcessor}'s
     * constructor doesn't need a dependency on JOptionPane or something similar.
     */
  public class Victory implements Runnable {
         /**
          * {@link domino.ui.MouseEventProcessor MouseEventProcessor}'s
          * constructor expects <code>Runnable</code> of, when run,
          * will show the victory message and allow the user to make
          * a choice of how to continue.
          */
        public void run() {
                Object[] options = { "Advance", "Restart", "Show Proof", "Continue" };
                int n = JOptionPane.showOptionDialog(myRootComponent, "Congratulations!",
                                                     "You did it!",
                                                     JOptionPane.YES_NO_CANCEL_OPTION,
                                                     JOptionPane.INFORMATION_MESSAGE,
                                                     null, options, options[0]);
                // Indices follow the options array. "Continue" (3) and closing the dialog
                // (CLOSED_OPTION, -1) leave the game as it is.
                switch(n){
                  case 0:  nextLevel(); break;
                  case 1:  restartLevelWithoutConfirmation(); break;
                  case 2:  showProof(); break;
                }
        }
  }

   /**
    * Helper class for proof editor pane that leads to
    * the same behaviour as using setLineWrap(false) on a JTextArea.
    *
    */
  protected class NoWrapEditorKit extends DefaultEditorKit {

        /**
         * Shared by every view the kit creates; see getViewFactory.
         */
        private ViewFactory vf = null;

        public ViewFactory getViewFactory() {
          // The factory is created lazily, once per kit, and then shared.
          if (vf == null)
                vf = new NoWrapFactory();
          return vf;
        }

        protected class NoWrapFactory implements ViewFactory {

                public View create(Element e) {
                        // PlainView never wraps lines, which gives the pane the behaviour of a
                        // JTextArea with wrapping off.
                        return new PlainView(e);
                }

        }

  }

}

import domino.ui.UITest;

import javax.swing.JFrame;

/**
 * Does an applet host's part for UITest: a frame holding the applet,
 * init(), the frame shown, then start().
 */
public class AppletHost {
    public static void main(String[] args) {
        JFrame frame = new JFrame("Domino (applet)");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        UITest applet = new UITest();
        frame.add(applet);
        applet.init();
        frame.pack();
        frame.setVisible(true);
        applet.start();
    }
}

/*
 * Runs the command-line programs in a child JVM and checks the shape of what they print, plus the
 * random ordering that LevelGenerator draws from. The classes must already be compiled into
 * target/classes, because run puts only that directory on the class path. Each test calls run,
 * which starts the program, drains its output, waits for it to end and returns the exit code
 * together with stdout and stderr as text. No state is shared between tests.
 */
package domino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import domino.core.LevelGenerator;

/**
 * The command-line programs, run as the README runs them: a java process on
 * the built classes, its output read; and the random picks they rest on.
 */
public class ProgramsTest {

    /**
     * Holds one finished process: its exit value and the whole of its standard output and standard
     * error, decoded with the platform charset.
     */
    static class Run {
        int exit;
        String out, err;
    }

    /**
     * Starts the java binary of the JVM running the tests, so the child uses the same Java, with
     * args appended after the main class name.
     */
    static Run run(String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", new File("target/classes").getAbsolutePath(), mainClass));
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).start();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Stderr is drained on its own thread while this thread reads stdout. Reading the two
        // pipes one after the other could block for good once the child fills the unread pipe.
        Thread errReader = new Thread(() -> copy(p.getErrorStream(), err));
        errReader.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Returns only when the child closes stdout, which normally happens as it exits, so the
        // wait below is rarely long.
        copy(p.getInputStream(), out);
        assertTrue(mainClass + " did not end", p.waitFor(60, TimeUnit.SECONDS));
        // Without this join, err could still be filling when it is turned into a string, and
        // messages used in the assertions could be cut short.
        errReader.join();
        Run r = new Run();
        r.exit = p.exitValue();
        r.out = out.toString();
        r.err = err.toString();
        return r;
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        try {
            byte[] buf = new byte[4096];
            // read returns -1 at end of stream, which ends the loop; each chunk is appended in
            // order.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } catch (Exception e) {
            // The checked IOException is wrapped because this runs inside a Runnable lambda, which
            // cannot throw it.
            throw new RuntimeException(e);
        }
    }

    @Test
    public void proveFindsAProofWhoseLastFormulaIsTheGoal() throws Exception {
        Run r = run("domino.logic.Prove", "((A->_|_)->_|_)->A");
        assertEquals(r.err, 0, r.exit);
        List<String> lines = Arrays.asList(r.out.split("\n"));
        int difficulty = -1;
        // Keeps the index of the last "Difficulty: " line, so the checks below refer to the lines
        // just above that one.
        for (int i = 0; i < lines.size(); i++) if (lines.get(i).startsWith("Difficulty: ")) difficulty = i;
        // The index must be at least 2 so that the conclusion line and the bar line above it both
        // exist.
        assertTrue(r.out, difficulty > 1);
        // parseInt throws, and so fails the test, unless the difficulty is a whole number.
        Integer.parseInt(lines.get(difficulty).substring("Difficulty: ".length()).trim());
        assertEquals("(((A->_|_)->_|_)->A)", lines.get(difficulty - 1).trim());
        // A rule line is one or more dashes followed by zero or more bracketed labels, such as
        // "------[A]".
        assertTrue(lines.get(difficulty - 2).trim().matches("-+(\\[.*\\])*"));
    }

    @Test
    public void proveWithoutArgumentPrintsTheUsage() throws Exception {
        Run r = run("domino.logic.Prove");
        assertEquals(1, r.exit);
        assertTrue(r.err, r.err.contains("USAGE: Prove <tautology>"));
    }

    @Test
    public void tautologyGeneratorPrintsADiagram() throws Exception {
        Run r = run("domino.logic.TautologyGenerator", "2", "1", "1", "1", "1");
        assertEquals(r.err, 0, r.exit);
        String[] lines = r.out.trim().split("\n");
        assertTrue(r.out, lines.length >= 3);
        assertTrue(r.out, lines[lines.length - 2].trim().matches("-+(\\[.*\\])*"));
        assertTrue(r.out, lines[lines.length - 1].trim().matches("[A-Z(].*"));
        assertEquals(1, run("domino.logic.TautologyGenerator", "2").exit);
    }

    @Test
    public void levelGeneratorPrintsALevelLineOrWhyItWasRejected() throws Exception {
        // The generator may reject its draw, so either a level line with exit 0 or a "Rejecting"
        // message on stderr passes.
        Run r = run("domino.core.LevelGenerator", "2", "2", "2", "1", "1");
        String[] lines = r.out.trim().split("\n");
        if (r.exit == 0) {
            // The line starts with the five arguments, then an optional minus sign and digits,
            // then a parenthesised formula.
            assertTrue(r.out, lines[lines.length - 1].matches("2,2,2,1,1,-?\\d+: \\(.*\\)"));
        } else {
            assertTrue(r.err, r.err.contains("Rejecting"));
        }
        // The seed makes the 300 draws repeatable, so the count check gives the same result on
        // every run.
        LevelGenerator generator = new LevelGenerator(new Random(1));
        Set<Object> orders = new HashSet<>();
        // Three equal weights allow 3! = 6 orders; the HashSet compares the returned orders by
        // equals, so 300 draws must produce all six.
        for (int i = 0; i < 300; i++) orders.add(generator.randomPick(Arrays.asList(1.0, 1.0, 1.0)));
        assertEquals("every order of three equal weights is drawn: " + orders, 6, orders.size());
    }
}

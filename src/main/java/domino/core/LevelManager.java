/*
 * Reads a text resource from a URL into an array of level strings, which the lookup methods then
 * index by position. Each line is normalized before it is stored: everything up to its last colon
 * is dropped, letters are uppercased and all whitespace is removed. Any failure while opening or
 * reading leaves the array empty instead of throwing.
 */
package domino.core;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;

/**
 * Loads levels from a text file, one level per line.
 */
public class LevelManager {

    /**
     * Starts empty, so the accessors still work when the constructor fails before assigning it.
     */
    String[] levels = new String[0];

    public LevelManager(URL levelPacksFile) {
        InputStream stream = null;
        try {
            URLConnection ucnx = levelPacksFile.openConnection();
            ucnx.setDoInput(true);
            ucnx.setDoOutput(false);
            stream = ucnx.getInputStream();
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream));
            LinkedList levelList = new LinkedList();
            String line;
            while ((line = reader.readLine()) != null) {
                // Strip off any name prefix
                if (line.lastIndexOf(':') >= 0)
                    line = line.substring(line.lastIndexOf(':') + 1);
                // And convert to uppercase
                line=line.toUpperCase();
                // And delete whitespace
                StringBuffer buf = new StringBuffer(line);
                // Walks backward so that deleting a character does not shift indices still to be
                // visited.
                for(int i=buf.length()-1; i >= 0; i--) {
                    if (Character.isWhitespace(buf.charAt(i))) {
                        buf.deleteCharAt(i);
                    }
                }
                String formatted = buf.toString();
                // A line such as "name:  " normalizes to empty and is skipped, so level numbers
                // count only nonblank entries.
                if (formatted.length() > 0)
                    levelList.add(formatted);
            }

            levels = (String[])levelList.toArray(new String[0]);
            stream.close();
        } catch (Exception e) {
            // A file that cannot be opened or read, or a missing resource (a null URL), leaves the
            // list of levels empty.
            try {
                if (stream != null) stream.close();
            } catch (Exception e2) { }
        }
    }

    public int numberOfLevels() {
        return levels.length;
    }

    public String getLevel(int levelNumber) {
        if ((levelNumber < 0) || (levelNumber >= this.numberOfLevels()))
            return null;
        return levels[levelNumber];
    }

    /**
     * Matches exactly against the normalized strings, so a query must already be uppercased and
     * stripped of whitespace; returns -1 if nothing matches.
     */
    public int getLevelNumberFor(String level) {
        for(int i=0; i < this.numberOfLevels(); i++) {
            if (levels[i].equals(level))
                return i;
        }
        return -1;
    }
}

/*
 * Holds the program's version string as one public constant.
 */
package domino.core;

public class Version {
    public static final String VERSION = "2009.12.22";
}

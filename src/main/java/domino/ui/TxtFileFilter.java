package domino.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories and the files with one of the given extensions.
 */
public class TxtFileFilter extends FileFilter {

	private String[] extensions_;

	/**
	 * @param extensions the extensions, with their dots, e.g. ".txt".
	 */
	public TxtFileFilter(String[] extensions) {
		extensions_ = extensions;
	}

	public boolean accept(File f) {
		if (f.isDirectory()) return true;
		String name = f.getName().toLowerCase();
		for (int i = 0; i < extensions_.length; i++) {
			if (name.endsWith(extensions_[i].toLowerCase())) return true;
		}
		return false;
	}

	public String getDescription() {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < extensions_.length; i++) {
			if (i > 0) s.append(", ");
			s.append('*').append(extensions_[i]);
		}
		return s.toString();
	}
}

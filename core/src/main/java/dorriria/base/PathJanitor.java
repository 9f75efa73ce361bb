package dorriria.base;

import java.io.File;

/**
 * Formats file paths for the log and for reports.
 */
public interface PathJanitor {

	String formatAsDisplayPath(File f);

}

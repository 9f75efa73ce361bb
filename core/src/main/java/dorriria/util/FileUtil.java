package dorriria.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;

/**
 * File and directory tree operations.
 */
public class FileUtil {

	/** The canonical form of f, or its absolute form when the canonical one cannot be had. */
	public static File canonicalFile(File f) {
		try {
			return f.getCanonicalFile();
		} catch (IOException e) {
			return f.getAbsoluteFile();
		}
	}

	/**
	 * Copies the file src to dst, or the directory tree src to the tree dst. Directories are
	 * merged into existing ones and files replace existing ones; nothing is deleted.
	 */
	public static void copy(File src, File dst) throws IOException {
		copy(src, dst, null);
	}

	/**
	 * As copy(File, File), taking only the entries below src that the filter accepts (all for a
	 * null filter). A rejected directory is left out with all it holds.
	 */
	public static void copy(File src, File dst, FileFilter filter) throws IOException {
		if (src.isDirectory()) {
			mkdirOrFail(dst);
			for (File child : src.listFiles(filter)) {
				copy(child, new File(dst, child.getName()), filter);
			}
		} else {
			File parent = dst.getParentFile();
			if (parent != null) {
				mkdirOrFail(parent);
			}
			Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Copies the file or directory src into dir, under its own name. */
	public static void copyToDir(File src, File dir) throws IOException {
		copy(src, new File(dir, src.getName()));
	}

	/**
	 * Copies the file src into dir under its own name when the copy there is missing or older than
	 * src.
	 */
	public static void copyToDirIfNewer(File src, File dir) throws IOException {
		File dst = new File(dir, src.getName());
		if (!dst.exists() || src.lastModified() > dst.lastModified()) {
			copy(src, dst);
		}
	}

	/** Copies the contents of srcDir into dstDir, merging them with what dstDir holds. */
	public static void mergeCopy(File srcDir, File dstDir) throws IOException {
		copy(srcDir, dstDir);
	}

	/**
	 * The latest modification time of f and, for a directory, of everything below it. A missing
	 * file gives Long.MIN_VALUE, older than anything that exists.
	 */
	public static long deepLastModified(File f) {
		if (!f.exists()) {
			return Long.MIN_VALUE;
		}
		long r = f.lastModified();
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				r = Math.max(r, deepLastModified(child));
			}
		}
		return r;
	}

	/**
	 * Deletes the file or directory tree f; a missing f is fine. Symbolic links are deleted, not
	 * followed. Failures to delete are ignored, as with File.delete.
	 */
	public static void deleteDir(File f) {
		if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
			File[] children = f.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteDir(child);
				}
			}
		}
		f.delete();
	}

	public static void deleteOrFail(File f) throws IOException {
		if (!f.delete()) {
			throw new IOException("Could not delete: " + f);
		}
	}

	/** Makes the directory and its missing parents; an existing directory is fine. */
	public static void mkdirOrFail(File dir) throws IOException {
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Could not create directory: " + dir);
		}
	}

	/**
	 * The file suffix an artifact type names: the part after its last dot ("java_classes.jar" ->
	 * "jar"), null for a type without one.
	 */
	public static String fileSuffix(String artifactType) {
		int i = artifactType.lastIndexOf('.');
		return (i < 0) ? null : artifactType.substring(i + 1);
	}

	/** The name without its last dot and what follows ("module.xml" -> "module"). */
	public static String removeSuffix(String name) {
		int i = name.lastIndexOf('.');
		return (i < 0) ? name : name.substring(0, i);
	}

	/**
	 * The time in dir/timestamp, which holds milliseconds since the epoch; null when there is no
	 * such file.
	 */
	public static Date readTimestampFile(File dir) {
		File f = new File(dir, "timestamp");
		if (!f.isFile()) {
			return null;
		}
		try {
			return new Date(Long.parseLong(IOUtil.fileToString(f).trim()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

}

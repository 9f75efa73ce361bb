package dorriria.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes zip archives.
 */
public class ZipUtil {

	/**
	 * Writes archive with the tree of dir, each entry's name starting with dir's own name
	 * ("dir/a.txt", "dir/sub/").
	 */
	public static void zipDirectoryIncludeName(File archive, File dir) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
			add(zip, dir, dir.getName());
		}
	}

	private static void add(ZipOutputStream zip, File f, String entryName) throws IOException {
		if (f.isDirectory()) {
			zip.putNextEntry(new ZipEntry(entryName + "/"));
			zip.closeEntry();
			File[] children = f.listFiles();
			// sorted, so the same tree gives the same archive
			Arrays.sort(children);
			for (File child : children) {
				add(zip, child, entryName + "/" + child.getName());
			}
		} else {
			zip.putNextEntry(new ZipEntry(entryName));
			Files.copy(f.toPath(), zip);
			zip.closeEntry();
		}
	}

}

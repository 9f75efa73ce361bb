/*
 * Describes one released artifact of a configured element. Subclasses list its files, and the
 * existence check and deletion act on those files.
 */
package dorriria.core;

import dorriria.core.util.WorkMarker;
import dorriria.util.FileUtil;

import java.io.File;

public abstract class ElementRelease<P extends Element> {

	public final ElementC<P> cElement;

	public final String artifact;

	private final WorkMarker workMarker;

	// --

	public ElementRelease(ElementC cElement, String artifact,
			WorkMarker workMarker) {
		this.cElement = cElement;
		this.artifact = artifact;
		this.workMarker = workMarker;
	}

	public abstract File[] getFiles();

	public WorkMarker getWorkMarker() {
		return workMarker;
	}

	// ----------------------------------------

	public boolean exists() {
		// True as soon as any one file exists; an empty file list gives false.
		for (File f : getFiles())
			if (f.exists())
				return true;
		return false;
	}

	public void delete() {
		for (File f : getFiles())
			FileUtil.deleteDir(f);
	}

}

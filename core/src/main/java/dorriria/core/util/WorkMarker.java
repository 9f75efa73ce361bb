package dorriria.core.util;

import java.io.File;
import java.io.IOException;

import dorriria.base.DorriRiaException;

/**
 * Marks work on some files as under way: the file "&lt;first file's name&gt;.working" beside the
 * first file exists from create() until remove(), so work that stopped partway is seen as in
 * progress on the next run.
 */
public class WorkMarker {

	private final File[] files;
	private final File marker;

	public WorkMarker(File... files) {
		this.files = files;
		this.marker = new File(files[0].getParentFile(), files[0].getName() + ".working");
	}

	public void create() throws DorriRiaException {
		try {
			marker.getParentFile().mkdirs();
			marker.createNewFile();
		} catch (IOException e) {
			throw DorriRiaException.wrapException("Unable to create work marker " + marker, e);
		}
	}

	public void remove() {
		marker.delete();
	}

	public boolean isInProgress() {
		return marker.exists();
	}

	/** True when no work is under way and at least one of the files exists. */
	public boolean isComplete() {
		if (isInProgress())
			return false;
		for (File f : files) {
			if (f.exists())
				return true;
		}
		return false;
	}
}

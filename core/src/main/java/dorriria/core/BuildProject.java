package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.core.impl.BuildMode;
import dorriria.core.util.WorkMarker;
import dorriria.util.FileUtil;

import java.io.File;

/**
 * Builds the release of one element configuration from its source. Intermediate files go under
 * the element's build directory, the release under the configuration's release directory. A work
 * marker beside that release directory exists while a build runs, so a build that stopped partway
 * is seen as dirty.
 *
 * @param <P> element type
 */
public abstract class BuildProject<P extends Element> extends Project<P>
{
	protected BuildProject(ElementC<P> cElement) {
		super(cElement);
	}

	@Override
	public BuildMode mode() {
		return BuildMode.build;
	}

	/**
	 * The layout is <build dir>/<conf dir>.
	 */
	public File getIntermediateDirectory() {
		return new File(getPart().getBuildDirectory(), getConfiguration().asDirectoryName());
	}

	private WorkMarker getWorkMarker() {
		return new WorkMarker(cElement.getReleaseDirectory());
	}

	public abstract void buildRun() throws Exception;

	/** The newest modification time among the released files. */
	public abstract long releaseLastModified();

	/**
	 * The marker is created before buildRun and removed by buildEnd, so it stays when the build
	 * throws.
	 */
	public void build() throws Exception {
		getWorkMarker().create();
		buildRun();
		buildEnd();
	}

	protected void buildEnd() throws Exception {
		getWorkMarker().remove();
	}

	public boolean isClean() {
		return !cElement.getReleaseDirectory().exists() && !getIntermediateDirectory().exists();
	}

	/**
	 * A build that exists is dirty when it did not finish or when an input (sources, meta files or
	 * dependencies) is newer than the release.
	 */
	public boolean isDirty(Scope scope) {
		if (isClean()) {
			return false;
		}
		if (getWorkMarker().isInProgress()) {
			return true;
		}
		return cElement.lastModificationOfInput(scope) > releaseLastModified();
	}

	public void clean() {
		FileUtil.deleteDir(cElement.getReleaseDirectory());
		FileUtil.deleteDir(getIntermediateDirectory());
		getWorkMarker().remove();
	}
}

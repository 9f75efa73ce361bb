package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.base.Backtrace;
import dorriria.base.DorriRiaException;
import dorriria.core.util.WorkMarker;
import dorriria.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/** Represents an artifact of a module. */
public class ModuleRelease extends ElementRelease<Module>
{
	public final Scope scope;
	/** The artifact file */
	public final File artifactFile;
	/** The artifact group directory */
	public final File artifactGroup;


	/**
	 * For release directory R, scope S and filepart "x.jar", the artifact is `R/S/x.jar` and its
	 * group is `R/S/x.jar.group`.
	 */
	static public ModuleRelease newModuleRelease(ModuleC moduleC, String artifact, String filepart, Scope scope, File releaseConfDir)
	{
		File parentDir = new File(releaseConfDir,String.valueOf(scope));
		File artifactGroup = new File(parentDir,filepart+".group");
		File artifactFile = new File(parentDir,filepart);
		WorkMarker marker = new WorkMarker(artifactFile,artifactGroup);
		return new ModuleRelease(moduleC,artifact,marker,scope,artifactFile,artifactGroup);
	}

	private ModuleRelease(ModuleC moduleC, String artifact, WorkMarker marker, Scope scope, File artifactFile,
		File artifactGroup)
    {
	    super(moduleC,artifact,new WorkMarker(artifactFile,artifactGroup));
	    this.scope = scope;
	    this.artifactFile = artifactFile;
	    this.artifactGroup = artifactGroup;
    }

	public File getParentDir()
	{
		return artifactFile.getParentFile();
	}

	@Override
    public File[] getFiles()
    {
		return new File[] {artifactFile,artifactGroup};
    }

	/** The artifacts used by dependencies */
	public Collection<File> getArtifacts()
	{
		Collection<File> r = new ArrayList<File>();
		// The group directory wins: when it exists the single file is ignored, even if it exists
		// too.
		if (artifactGroup.isDirectory())
		{
			for (File f : artifactGroup.listFiles())
			{
				if (! "COPYRIGHT.txt".equals(f.getName()))
					r.add(f);
			}
		} else
		{
			if (artifactFile.exists())
				r.add(artifactFile);
		}
		return r;
	}


	public void subsumeDependencies(final Scope scope) throws DorriRiaException
	{
		Backtrace.startTop("subsume dependencies",cElement.key);
	    try
	    {
		    // copy the releases of the subsumed dependencies into this artifact group
			ModuleDeps deps = (ModuleDeps) cElement.getDependencies(scope);
			// Dependencies come from this scope and, through the concatenation in ModuleDeps, from
			// its parent scopes as well.
			for (ModuleDeps.ModuleDep pd : deps.getModuleDeps())
			{
				if (pd.subsumed)
				{
					// The target group directory is created before each copy, so mergeCopy has a
					// destination.
					artifactGroup.mkdirs();
					// The dependency's own scope becomes the subsumer scope for the whole
					// recursive copy.
					pd.getRelease(artifact).subsume(this,pd.scope);
				}
			}
	    } finally
	    {
			Backtrace.endTop(cElement.key);
	    }
	}


	/** Subsume this element as if it was part of the subsumer. Copies the release directories. */
	public void subsume(ModuleRelease subsumer, final Scope subsumerScope) throws DorriRiaException
	{
		Backtrace.start("subsume", cElement.key);

		try
		{
			// copy my files to the subsumer
			try
			{
				// Only a group directory is copied; an artifact that exists only as a single file
				// contributes nothing here.
				if (artifactGroup.isDirectory())
					FileUtil.mergeCopy(artifactGroup, subsumer.artifactGroup);
			} catch (IOException e)
			{
				throw DorriRiaException.newInternalError("Unable to subsume directory", e);
			}


			// subsume the dependencies that are neither subsumed themselves nor excluded
			ModuleDeps deps = (ModuleDeps) cElement.getDependencies(Scope.MAIN);
			for (ModuleDeps.ModuleDep pd : deps.getModuleDeps())
			{
				if (pd.subsumed)
					continue;
				// Uses this element's exclude rule, so dependencies excluded at this level are not
				// copied into the subsumer.
				if (deps.exclude.match(pd.key))
					continue;

				pd.moduleC.getRelease(artifact).subsume(subsumer, subsumerScope);
			}
		} finally
		{
			Backtrace.end(cElement.key);
		}

	}


	@Override
	public String toString()
	{
		return "ModuleRelease: " + cElement + " " + scope + " " + artifact;
	}

}

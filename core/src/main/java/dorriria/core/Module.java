/*
 * Specialises the element for modules: its configured views are ModuleC, its declaration is the
 * parsed module meta file, and its build meta type is the module build file. During construction
 * it also looks for a build plugin meta file. When one is found, it is loaded through the
 * compatibility layer for that file's format version. Dependency and Java version queries read the
 * declaration, so init must run first.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.compat.IBuildPlugin;
import dorriria.core.conf.ConfMap;
import dorriria.core.impl.ConfKey;
import dorriria.core.impl.DorriRiaMode;
import dorriria.core.impl.KeyE;
import dorriria.version.DorriRiaVersion;
import dorriria.xml.ModXml;

import java.io.File;

import org.simpleframework.xml.core.PersistenceException;

public class Module extends Element {

	public Module(DorriRiaMode mode, File directory, DorriRia dorriria, KeyE key, ElementNature nature)
			throws DorriRiaException {
		super(mode, directory, dorriria, key, nature);
	}

	@Override
	public ModuleC newCElement(ConfKey subKey, ConfMap confSelected) {
		return new ModuleC(this, subKey, confSelected);
	}

	@Override
	public ModuleC getCPart(ConfKey selected)
			throws DorriRiaException {
		return (ModuleC) super
				.getCPart(selected);
	}

	@Override
	public ModuleProjectHelper newProjectHelper() {
		return new ModuleProjectHelper(this);
	}

	@Override
	public ModuleProjectHelper getProjectHelper() {
		return (ModuleProjectHelper) super.getProjectHelper();
	}

	@Override
	public ModXml.DorririaModule getDeclaration() {
		return (ModXml.DorririaModule) expectMetaAlreadyParsed(MetaType.MODULE);
	}

	@Override
	public ElementType getType() {
		return ElementType.module;
	}

	@Override
	public MetaType getMetaType() {
		return MetaType.MODULE;
	}

	@Override
	public MetaType getMetaTypeOfBuild() {
		return MetaType.MODULE_BUILD;
	}

	/**
	 * Modules add no checks beyond the presence of the main meta file.
	 */
	@Override
	public void check() throws DorriRiaException {
	}

	/**
	 * This initializer runs after the Element constructor, so the meta directory is already set.
	 * It also runs after newProjectHelper, so the helper is created before the plugin is loaded.
	 */
	final IBuildPlugin buildPlugin = getBuildPlugin();

	private IBuildPlugin getBuildPlugin() throws DorriRiaException {
		File pluginFile = getMetaFile(MetaType.BUILD_PLUGIN);
		DorriRiaVersion v = readMetaVersion(pluginFile);
		// Without a plugin meta file no version is read, and the module is not a plugin.
		if (v == null)
			return null;
		try {
			return dorriria.getCompatability(v).getPlugin(pluginFile);
		} catch (PersistenceException e) {
			throw DorriRiaException.newConfProblem(
					"Could not parse build plugin.\n[Simple Xml Exception Message] "
							+ e.getMessage());
		} catch (Exception e) {
			throw DorriRiaException.wrapException(
					"Could not load build plugin: " + key, e);
		}
	}

	public boolean isPlugin() {
		if (buildPlugin != null)
			return true;
		return false;
	}

	// ====================

	public Iterable<ModXml.Dependency> getDependenciesXml() {
		return getDeclaration().dependencies.list;
	}

	public String getJavaVersion() {
		// The first java.jre system dependency that has a tag decides; otherwise the default 1.6
		// is returned.
		for (ModXml.System d : getDeclaration().dependencies.systems) {
			if ("java.jre".equals(d.name)) {
				if (d.tag != null)
					return d.tag;
			}
		}
		return "1.6";
	}

}

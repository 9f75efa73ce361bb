/*
 * Loads system plugins, repository providers and compatibility layers from class paths recorded as
 * JSON path files under system/plugins. usePlugin first tries the recorded file. If that file is
 * missing, names another version or fails to load, the plugin's module is built and installed by a
 * separate DorriRia instance, and the file is then read again strictly. registerSystemPlugin
 * writes those path files. Versions come from a "version-<name>" setting combined with the
 * built-in table.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.log.ILogger;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.base.Backtrace;
import dorriria.base.BuildPluginType;
import dorriria.base.DorriRiaException;
import dorriria.base.DorriRiaLogger;
import dorriria.base.PluginUtil;
import dorriria.compat.AbstractCompatability;
import dorriria.compat_0_8.Compatability;
import dorriria.core.impl.KeyE;
import dorriria.core.impl.Task;
import dorriria.core.impl.Version;
import dorriria.repo.http.HttpRepositoryProvider;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.util.IOUtil;
import dorriria.util.JSONUtil;
import dorriria.version.DorriRiaVersion;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemPlugins
{
	/**
	 * Built-in versions for system plugins, keyed by plugin name; names absent here, such as
	 * "repo.http", get null as the alternative passed to Version.fromString.
	 */
	private static Map<String, Version> name2version = CollectionUtil.newMap(
		"repo.svn", Version.newTag("0.7-2"),
		"repo.maven", Version.newRevision("374"),
		"repo.ivy", Version.newRevision("374"),
		"compat.0_7", Version.newRevision("386")
	);

	/**
	 * For "repo.svn" the setting read is "version-repo.svn"; a null result makes usePlugin fail
	 * and registerSystemPlugin skip the module.
	 */
	private static Version getVersion ( DorriRia dorriria, String name ) {
		String versionStr = dorriria.getSettingProp("version-" + name);
		return Version.fromString(versionStr, name2version.get(name));
	}

	private final DorriRia dorriria;

	private final ILogger logger;

	SystemPlugins ( DorriRia dorriria ) {
		this.dorriria = dorriria;
		this.logger = dorriria.logger;
	}

	private Module installModule ( String name, Version v ) throws DorriRiaException {
		KeyE key = new KeyE(ElementType.module, "release", "dorriria", name, v);
		// Options are cloned so the nested install can force noSkipping off and cap verbosity
		// without changing the caller's options.
		DorriRia.Options options = (DorriRia.Options) dorriria.options.clone();
		options.noSkipping = false;
		options.verbosity = options.verbosity.isVeryVerbose() ? DorriRia.Verbosity.two : DorriRia.Verbosity.normal;
		// A separate DorriRia with its own sub-logger does the install; this local variable
		// shadows the field from here on, so the parent is reached through this.
		DorriRia dorriria = new DorriRia(this.dorriria.apiClassLoader, options, (DorriRiaLogger) this.dorriria.logger.newSubLogger("Installing " + key.fullname()), false);
		String source = "public";
		// Moving versions are resolved from the "local" source, fixed ones from "public".
		if ( key.version.isMoving() )
			source = "local";
		try {
			Backtrace.startTop("Install module", key);
			try {
				Module module = (Module) dorriria.context.resolveElement(source, key);
				Install install = new Install(dorriria, module);
				install.go();
				return module;
			} finally {
				Backtrace.endTop(key);
			}
		} catch ( Exception e ) {
			throw DorriRiaException.newInternalError("Failed to install repository provider: " + name, e);
		}
	}

	/**
	 * Drops api entries other than the remap one and makes relative entries absolute.
	 */
	private List<String> addInParentDir ( List<String> classpath ) {
		List<String> result = new ArrayList<String>(classpath.size());
		for ( String entry: classpath ) {
			// For example "/x/dorriria-api.jar" is dropped while "/x/dorriria-api-remap.jar" is
			// kept.
			if ( entry.contains("dorriria-api") && ! entry.contains("remap") )
				continue;
			File f = new File(entry);
			// A relative entry such as "lib/x.jar" is resolved with dorriria.getFile.
			if ( ! f.isAbsolute() )
				entry = dorriria.getFile(entry).getAbsolutePath();
			result.add(entry);
		}
		return result;
	}

	private File getPluginPathFile ( String name ) {
		// return path file
		return dorriria.getFile("system/plugins/" + name);
	}

	private Object loadPlugin ( BuildPluginType type, File pathFile, Map path ) throws DorriRiaException {
		String pluginClass = (String) path.get("class");
		List<String> classpath = addInParentDir((List) path.get("classpath"));
		// The plugin loader is built on this class's loader; in debug mode a COMPAT loader's
		// parent is printed as well, as its api part.
		ClassLoader loader = PluginUtil.createPluginClassLoader(type, getClass().getClassLoader(), classpath);
		if ( dorriria.isDebug() ) {
			if ( type == BuildPluginType.COMPAT ) {
				logger.log("path for '" + pathFile.getName() + "' api part: ");
				logger.log(PluginUtil.displayClassloader(dorriria, loader.getParent()));
			}
			logger.log("path for '" + pathFile.getName() + "': ");
			logger.log(PluginUtil.displayClassloader(dorriria, loader));
		}
		return PluginUtil.instantiate(dorriria, loader, pluginClass);
	}

	/**
	 * Strict variant used after installing: a missing file or a version mismatch is an error, and
	 * every exception is wrapped as "Unable to load system plugin".
	 */
	private Object loadPlugin ( BuildPluginType type, String name, Version v ) throws DorriRiaException {
		try {
			File pathFile = getPluginPathFile(name);
			if ( ! pathFile.exists() ) {
				throw DorriRiaException.newInternalError("Expected _dorriria/system/plugins/" + name);
			}
			String pathString = IOUtil.fileToString(pathFile);
			Map path = JSONUtil.readMap(pathString);
			String version = (String) path.get("version");
			// A file without a "version" key is accepted for any requested version; otherwise its
			// text must equal v.toString(), matching the "" + key.version form
			// registerSystemPlugin writes.
			if ( ! (version == null || v.toString().equals(version)) ) {
				throw DorriRiaException.newInternalError("Invalid version: " + version);
			}
			return loadPlugin(type, pathFile, path);
		} catch ( Exception e ) {
			throw DorriRiaException.newInternalError("Unable to load system plugin", e);
		}
	}

	/**
	 * Lenient variant: a missing file, a version mismatch or any load problem gives null, the last
	 * with a warning, so usePlugin installs the module instead.
	 */
	private Object loadPluginAttempt ( BuildPluginType type, String name, Version v ) {
		try {
			File pathFile = getPluginPathFile(name);
			if ( ! pathFile.exists() ) {
				return null;
			}
			String pathString = IOUtil.fileToString(pathFile);
			Map path = JSONUtil.readMap(pathString);
			String version = (String) path.get("version");
			if ( ! (version == null || v.toString().equals(version)) ) {
				return null;
			}
			return loadPlugin(type, pathFile, path);
		} catch ( Exception e ) {
			logger.warn("Problem loading previously installed plugin: " + name, e);
			return null;
		}
	}

	private Object usePlugin ( BuildPluginType type, String name ) throws DorriRiaException {
		logger.log("*using '" + name + "'");
		Version v = getVersion(dorriria, name);
		if ( v == null )
			throw DorriRiaException.newInternalError("No such system module: " + name, null);
		Object plugin = loadPluginAttempt(type, name, v);
		if ( plugin == null ) {
			// After installing, the path file is read again with the strict loader inside a
			// Backtrace top frame.
			installModule(name, v);
			Backtrace.startTop("load plugin", name);
			try {
				plugin = loadPlugin(type, name, v);
			} finally {
				Backtrace.endTop(name);
			}
		}
		return plugin;
	}

	public AbstractCompatability useCompatability ( DorriRiaVersion v ) throws DorriRiaException {
		if ( DorriRiaVersion._0_8 == v ) {
			return new Compatability();
		} else {
			// The enum name minus its first character is appended, so a constant _0_7 becomes
			// "compat.0_7", the key in the built-in version table.
			String name = "compat." + v.name().substring(1);
			return (AbstractCompatability) usePlugin(BuildPluginType.COMPAT, name);
		}

	}

	/**
	 * Repository type to system plugin name; the plugin name also prefixes the credentials file
	 * name.
	 */
	private static Map<String, String> type2plugin = CollectionUtil.newMap(
		"svn", "repo.svn",
		"maven", "repo.maven",
		"ivy", "repo.ivy",
		"http", "repo.http"
	);
	public AbstractRepositoryProvider useRepoProvider ( String repoType ) throws DorriRiaException {
		// HTTP providers are built in, get only a logger, and receive no credentials file.
		if ( "http".equals(repoType) ) {
			AbstractRepositoryProvider provider = new HttpRepositoryProvider();
			provider.initLogger(logger.newSubLogger("repo.http"));
			return provider;
		}
		String name = type2plugin.get(repoType);
		if ( name == null )
			throw DorriRiaException.newInternalError("Unknown repository type: " + repoType);
		AbstractRepositoryProvider provider = (AbstractRepositoryProvider) usePlugin(BuildPluginType.REPO, name);
		provider.initLogger(logger.newSubLogger(name));
		// For "svn" the credentials file requested is "repo.svn.logins".
		provider.initCredentials(dorriria.getCredentialsFile(name + ".logins"));
		return provider;
	}

	/**
	 * Builds a release of a module through BuildPlanRunner with the given DorriRia; installModule
	 * runs it for system plugins.
	 */
	public static class Install extends BuildPlanRunner
	{
		final DorriRia dorriria;
		final Module module;
		public Install ( DorriRia dorriria, Module module ) throws Exception {
			this.dorriria = dorriria;
			this.module = module;
		}

		@Override
		protected DorriRia getDorriRia() {
			return dorriria;
		}

		@Override
		public void go() throws Exception {
			// Plans the module's default configuration with ModuleC.NOAPI and runs the
			// build_release task.
			go(new ModuleBuildPlan(getDorriRia(), module.getDefault(), ModuleC.NOAPI), Task.build_release);
		}

		@Override
		public String getKey() {
			return "install " + module.key;
		}
	}

	public void registerSystemPlugin ( ModuleC moduleC, Collection<String> classpath ) {
		Module module = moduleC.element;
		KeyE key = module.key;
		Version version = getVersion(module.dorriria, key.name);
		// A null version marks a module that is not a system plugin, so no path file is written.
		if ( version == null ) {
			// skip
			return;
		}

		// The keys written here, "version", "class" and "classpath", are the ones the loadPlugin
		// methods read back; the classpath is copied into a new list.
		Map map = new HashMap();
		map.put("version", "" + key.version);
		map.put("class", module.buildPlugin.getPluginClass());
		map.put("classpath", new ArrayList<String>(classpath));
		String name;
		// Modules of org "dorriria" use the bare name; others use the full name.
		if ( key.org.equals("dorriria") ) {
			name = key.name;
		} else {
			name = key.fullname();
		}
		// write
		try {
			// Same location getPluginPathFile gives usePlugin, so modules of org "dorriria" are
			// found by their bare plugin name.
			File classpathFile = getPluginPathFile(name);
			FileUtil.mkdirOrFail(classpathFile.getParentFile());
			JSONUtil.writeObject(classpathFile, map);
		} catch ( IOException e ) {
			// A write failure is raised as an Error, not an DorriRiaException.
			throw new Error(e);
		}
	}
}

/*
 * Exposes a configured module as an Eclipse workspace project by wrapping its ModuleC, its project
 * helper and an EclipseProject built around this instance. Folder, Java version and load-group
 * queries go to the helper or to the module's resolved dependencies. Dependency queries walk the
 * dependency graph: a dependency whose moduleC has an eclipse project counts as a workspace
 * project, and the others yield files or build projects. setup runs the inherited setup, then init
 * on the Eclipse project, then every Eclipse builder, then commit. unsetup removes the gen
 * directory and the .classpath file.
 */
package dorriria.core;

import dorriria.api.IEBuild;
import dorriria.api.IGenConfArgument;
import dorriria.api.IModuleBuildProject;
import dorriria.api.IModuleProject;
import dorriria.api.IModuleWorkspaceProject;
import dorriria.api.common.IElementKey;
import dorriria.api.common.Scope;
import dorriria.api.eclipse.IEclipseProject;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.IPropertyMap;
import dorriria.compat.IModuleProjectInCompat;
import dorriria.eclipse.EclipseProject;
import dorriria.util.FileUtil;
import dorriria.util.IOUtil;
import dorriria.util.ObjectUtil;
import dorriria.util.tuple.Pair;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ModuleWorkspaceProject extends WorkspaceProject<Module> implements IModuleWorkspaceProject,
		IModuleBuildProject, IModuleProjectInCompat {

	public final Module module;
	public final ModuleC moduleC;
	private final ModuleProjectHelper helper;
	private final EclipseProject eclipseProject;

	/**
	 * The part must be a ModuleC, because the cast fails for any other ElementC; module, helper
	 * and eclipseProject are all taken from it once and kept for the object's life.
	 */
	public ModuleWorkspaceProject(ElementC<Module> cElement) {
		super(cElement);
		this.moduleC = (ModuleC) cElement;
		this.module = moduleC.element;
		this.helper = module.getProjectHelper();
		this.eclipseProject = new EclipseProject(this);
	}

	public ModuleC getCPart() {
		return (ModuleC) super.getCPart();
	}

	@Override
	public File getSrcDirectory(Scope scope, String type) {
		return helper.getSrcDirectory(scope, type);
	}

	/**
	 * The path comes from the helper's source-folder lookup for the given kind, scope and type, so
	 * callers get a folder path rather than a single artifact file.
	 */
	@Override
	public String getArtifactPath(String kind, Scope scope, String type) {
		return helper.getSrcFolder(kind, scope, type);
	}

	@Override
	public Collection<File> getCheckedInArtifacts(Scope scope, String type) {
		return ModuleProjectHelper.getCheckedInArtifacts(cElement, scope, type);
	}

	@Override
	public String getJavaVersion() {
		return helper.getJavaVersion();
	}

	@Override
	public IElementKey getKey() {
		return module.key;
	}

	/**
	 * Load groups are read from the module's resolved dependencies for the scope, so they reflect
	 * the configuration chosen for this part.
	 */
	@Override
	public Collection<String> getLoadGroups(Scope scope) {
		return moduleC.getDependencies(scope).getLoadGroups();
	}

	@Override
	public Collection<File> getBuildDependencies(Scope scope, String artifactType) {
		// Collects artifact files of the given type through a deep walk of the scope's
		// dependencies. The rule prunes any dependency that has an Eclipse project or a load
		// group, so workspace projects and load-group members add no files here.
		ModuleDeps.GathererOfFiles gatherer = new ModuleDeps.GathererOfFiles(true, artifactType);
		ModuleDeps deps = (ModuleDeps) this.cElement.getDependencies(scope);
		deps.doDeepGather(gatherer, new ModuleDeps.RecurseRule() {
			public boolean ignore(ModuleDeps.ModuleDep md) {
				if (md.moduleC.eclipse != null)
					return true;
				if (md.loadgroup != null)
					return true;
				return false;
			}
		});
		return gatherer.files;
	}

	@Override
	public File getCorespondingBuildDependency(Scope scope, String artifactType, File artifact) {
		return ModuleProjectHelper.getCorespondingBuildDependency(this, scope, artifactType, artifact);
	}

	/**
	 * With gen set to true this gives the generated-source folder, which setup uses to place the
	 * output of the builders.
	 */
	private String getSrcPath(boolean gen, Scope scope, String type) {
		return helper.getSrcFolder(gen, scope, type);
	}

	@Override
	public ModuleRelease getModuleRelease() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addIgnores(String... patterns) {
		module.addIgnores(patterns);
	}

	@Override
	public IEclipseProject asEclipseProject() {
		return eclipseProject;
	}

	/**
	 * A workspace project has no file prefix, so callers get null.
	 */
	@Override
	public String filePrefix() {
		return null;
	}

	@Override
	public Collection<IModuleWorkspaceProject> getWorkspaceDependencies(Scope scope) {
		// Only direct dependencies are examined, with no deep walk. A LinkedHashSet keeps
		// first-seen order and drops a project reached twice.
		Set<IModuleWorkspaceProject> result = new LinkedHashSet<IModuleWorkspaceProject>();
		for (ModuleDeps.ModuleDep d : moduleC.getDependencies(scope).getModuleDeps())
			if (d.moduleC.eclipse != null && d.loadgroup == null)
				result.add((IModuleWorkspaceProject) d.moduleC.eclipse);
		return result;
	}

	@Override
	public Collection<File> getDependencyArtifacts(final String loadgroup, String artifactType) {
		// Scope.MAIN is always used, whatever the caller needs. Two rules apply: the continue rule
		// uses DEFAULT_CONT to decide on recursion, and the top-level rule keeps only dependencies
		// whose load group matches the argument under ObjectUtil.areEqual and that are not
		// subsumed. Both rules refuse to use workspace dependencies, so Eclipse projects are
		// visited but add no files. For example, with loadgroup "x", a dependency in group "y" is
		// pruned.
		ModuleDeps deps = (ModuleDeps) this.cElement.getDependencies(Scope.MAIN);
		ModuleDeps.GathererOfFiles gatherer = new ModuleDeps.GathererOfFiles(true, artifactType);
		gatherer.setContinueRule(new ModuleDeps.RecurseRule() {
			public boolean ignore(ModuleDeps.ModuleDep md) {
				return DEFAULT_CONT.ignore(md);
			}

			public boolean use(ModuleDeps.ModuleDep md) {
				if (md.isWorkspace())
					return false;
				return true;
			}
		});
		deps.doDeepGather(gatherer, new ModuleDeps.RecurseRule() {

			@Override
			public boolean ignore(ModuleDeps.ModuleDep md) {
				if (!ObjectUtil.areEqual(loadgroup, md.loadgroup))
					return true;
				if (md.subsumed)
					return true;
				return false;
			}

			@Override
			public boolean use(ModuleDeps.ModuleDep md) {
				if (md.isWorkspace())
					return false;
				return true;
			}
		});
		return gatherer.files;
	}

	@Override
	public Collection<IModuleWorkspaceProject> getDependencyProjects(final String loadgroup,
			String artifact) {
		// Same filter as getDependencyArtifacts, except that non-workspace dependencies are pruned
		// too, so the gatherer collects only workspace projects from MAIN dependencies in the
		// matching load group.
		ModuleDeps deps = (ModuleDeps) this.cElement.getDependencies(Scope.MAIN);
		ModuleDeps.GathererOfWSProjects gatherer = new ModuleDeps.GathererOfWSProjects();
		deps.doDeepGather(gatherer, new ModuleDeps.RecurseRule() {
			@Override
			public boolean ignore(ModuleDeps.ModuleDep md) {
				if (!ObjectUtil.areEqual(loadgroup, md.loadgroup))
					return true;
				if (md.subsumed)
					return true;
				if (!md.isWorkspace())
					return true;
				return false;
			}
		});
		return gatherer.projects;
	}

	/**
	 * Each generating builder is called once per scope in this order, and MAIN comes first because
	 * isFirstCall tests against CALL_ORDER[0].
	 */
	private static final Scope[] CALL_ORDER = new Scope[] { Scope.MAIN, Scope.TEST, Scope.POKE };

	@Override
	public void setup() throws Exception {
		super.setup();
		this.eclipseProject.init();
		final DorriRia dorriria = module.dorriria;
		// The pair's first collection is run to generate content for each scope; the second is
		// asked for Eclipse project settings.
		BuilderChain chain = this.getCPart().configureAndParameterizeBuilderChain();
		Pair<Collection<BuilderInstance>, Collection<BuilderInstance>> builders = chain
				.getBuildersForEclipse();
		for (final BuilderInstance b : builders.a) {
			for (Scope s : CALL_ORDER) {
				// A fresh argument is made per builder and scope. It reports a non-build call,
				// sends exports into the generated-source folder and does not support intermediate
				// directories.
				ModuleProjectHelper.AbstractBuilderArgument arg = new ModuleProjectHelper.AbstractBuilderArgument(
						this, s, b) {

					@Override
					public boolean isBuild() {
						return false;
					}

					@Override
					public boolean isFirstCall() {
						// True only for MAIN; for TEST or POKE the builder sees a later call for
						// the same module.
						if (scope == CALL_ORDER[0])
							return true;
						return false;
					}

					@Override
					public File getExportDirectory(String artifactType) {
						// Exports go to the same folder as generated sources, so exported
						// artifacts become part of the workspace project's generated tree.
						return getGenDirectory(artifactType);
					}

					@Override
					public File getGenDirectory(String artifactType) {
						// The folder is the module's project directory joined with the
						// generated-source folder for this argument's scope and the artifact type.
						return new File(module.getProjectDirectory(), getSrcPath(true, getScope(),
								artifactType));
					}

					@Override
					public File getIntermediateDir(String uniquePath) {
						throw new UnsupportedOperationException();
					}

					@Override
					public IModuleBuildProject getModuleBuildProject() {
						return ModuleWorkspaceProject.this;
					}

					@Override
					public File getOutputArtifact(String artifactType, boolean alwaysNamed) {
						// With alwaysNamed, the file name is filePrefix, plus "." and the suffix
						// that FileUtil.fileSuffix derives from the type when there is one.
						// Without it, the export directory itself is returned.
						File export = getExportDirectory(artifactType);
						if (alwaysNamed) {
							String suffix = FileUtil.fileSuffix(artifactType);
							String fileName = filePrefix;
							if (suffix != null)
								fileName = fileName + "." + suffix;
							return new File(export, fileName);
						}
						return export;
					}

				};
				b.build(arg);
			}
		}
		for (final BuilderInstance b : builders.b) {
			// Builders without an Eclipse nature are skipped and write no project settings.
			if (b.hasEclipseNature()) {
				b.generateEclipseProjectSettings(new IGenConfArgument() {
					@Override
					public IModuleWorkspaceProject getModuleWorkspaceProject() {
						return ModuleWorkspaceProject.this;
					}

					@Override
					public ILogger getLogger() {
						// Each call makes a new sub-logger named "Eclipse/" plus the builder's
						// name.
						return dorriria.logger.newSubLogger("Eclipse/" + b.name());
					}

					@Override
					public IEBuild getDorriRia() {
						return dorriria;
					}

					@Override
					public IPropertyMap getPropertyMap() {
						return b.props;
					}
				});
			}
		}
		// Commit runs only after every builder has run and written settings, so all their changes
		// to the Eclipse project are written together.
		this.eclipseProject.commit();
	}

	@Override
	public void unsetup() throws Exception {
		super.unsetup();
		// TODO: Delete only what we must delete.

		// Delete our gen dir
		FileUtil.deleteDir(module.getFile("gen"));

		// Delete .classpath
		module.getFile(".classpath").delete();
	}

	/**
	 * Project files are addressed through getProjectFile; the whole file is read into one string,
	 * and writing replaces it with the given text.
	 */
	public String readProjectFile(String path) throws IOException {
		return IOUtil.fileToString(getProjectFile(path));
	}

	public void writeProjectFile(String path, String text) throws IOException {
		IOUtil.stringToFile(text, getProjectFile(path));
	}

	/**
	 * Direct dependencies only. The eclipse check comes before the subsumed check, so a subsumed
	 * dependency that has an Eclipse project is still included; other subsumed ones are skipped,
	 * and the rest get a build project, created on demand.
	 */
	public Collection<IModuleProject> getProjectDependencies(Scope scope) {
		Collection<IModuleProject> result = new LinkedHashSet<IModuleProject>();
		for (ModuleDeps.ModuleDep d : this.getCPart().getDependencies(scope).getModuleDeps()) {
			if (d.moduleC.eclipse != null) {
				result.add((IModuleProject) d.moduleC.eclipse);
			} else if (d.subsumed) {
				continue;
			} else {
				result.add((IModuleProject) d.moduleC.getOrCreateBuildProject());
			}
		}
		return result;
	}

	public File getReleaseSubDir() {
		return null;
	}

	/**
	 * Gives the build projects of the direct dependencies that have no Eclipse project and are not
	 * subsumed, which is the non-workspace part of getProjectDependencies.
	 */
	public Collection getReleasedDependencies(Scope scope) {
		Collection result = new LinkedHashSet();
		for (ModuleDeps.ModuleDep d : ((ModuleC) this.cElement).getDependencies(scope).getModuleDeps()) {
			if (d.moduleC.eclipse == null && !d.subsumed)
				result.add(d.moduleC.getOrCreateBuildProject());
		}
		return result;
	}
}

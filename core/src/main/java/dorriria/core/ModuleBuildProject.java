/*
 * Builds one configured module and answers build plugins' questions about where its files are and
 * which artifacts it depends on. buildRun first creates the release directory and marks the
 * main-scope dependencies as subsumed for each release. It then runs the module's builder chain in
 * order, giving each builder an anonymous argument object that maps artifact types to gen, export
 * or intermediate directories. Finally it copies released source artifacts into the export
 * directory. Dependency queries walk the ModuleDeps graph with RecurseRule filters.
 */
package dorriria.core;

import dorriria.api.IModuleBuildProject;
import dorriria.api.IModuleProject;
import dorriria.api.common.IElementKey;
import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.IPropertyMap;
import dorriria.base.MetaType;
import dorriria.compat.IModuleProjectInCompat;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.util.FileUtil;
import dorriria.util.ObjectUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A {@link BuildProject} created from a {@link ModuleC}.
 */
public class ModuleBuildProject extends BuildProject<Module>
        implements IModuleBuildProject, IModuleProjectInCompat {

    private final Module module;
    private final ModuleC moduleC;
    private final ModuleProjectHelper helper;

    public ModuleBuildProject(ElementC<Module> elementC) {
        super(elementC);
        this.module = elementC.getPart();
        // The cast fails with a ClassCastException unless the configured element is a ModuleC, so
        // this project only works for module configurations.
        this.moduleC = (ModuleC) elementC;
        this.helper = this.module.getProjectHelper();
    }

    public String getJavaVersion() {
        return this.helper.getJavaVersion();
    }

    public boolean isWorkspace() {
        return getPart().isWorkspace();
    }

    public File getSrcDirectory(Scope scope, String artifactType) {
        return this.helper.getSrcDirectory(scope, artifactType);
    }

    public IElementKey getKey() {
        return this.module.key;
    }

    public Collection<File> getCheckedInArtifacts(Scope s, String type) {
        return ModuleProjectHelper.getCheckedInArtifacts(this.cElement, s, type);
    }

    public String filePrefix() {
        // For example, the key's full name and version followed by the selected configuration's
        // file trailing part; getOutputArtifact uses this as the file name for always-named
        // outputs.
        return this.getKey().fullnameAndVersion() + this.getConfigurationSelected().asFileTrailingPart();
    }

    public Collection<String> getLoadGroups(Scope scope) {
        return this.moduleC.getDependencies(scope).getLoadGroups();
    }

    public Collection<File> getBuildDependencies(final Scope scope,
            final String artifactType) {
        // The result is a set built by a deep walk of the dependency graph, then the module's
        // checked-in artifacts, then its own release artifacts when the scope has a parent; the
        // set returned is the gatherer's own.
        ModuleDeps deps = (ModuleDeps) this.cElement.getDependencies(scope);
        ModuleDeps.GathererOfFiles gatherer = new ModuleDeps.GathererOfFiles(true, artifactType);
        deps.doDeepGather(gatherer, new ModuleDeps.RecurseRule() {
            @Override
            public boolean ignore(ModuleDeps.ModuleDep md) {
                // Dependencies bound to a load group are not build dependencies
                if (md.loadgroup != null) return true;

                return false;
            }
        });

        Set<File> artifacts = gatherer.files;

        // Checked-in files already gathered from dependencies are kept only once because the
        // gatherer holds a Set.
        artifacts.addAll(getCheckedInArtifacts(scope, artifactType));

        ModuleRelease release = this.moduleC.getRelease(artifactType);

        // Each ancestor adds the same release artifacts, and the set keeps them once. A scope
        // without a parent, or an artifact type that this module does not release, adds none.
        Scope s = scope.getParent();
        while (s != null && release != null) {
            artifacts.addAll(release.getArtifacts());
            s = s.getParent();
        }

        return artifacts;
    }

    public File getCorespondingBuildDependency(final Scope scope,
            final String artifactType, File artifact) {

        return ModuleProjectHelper.getCorespondingBuildDependency(this, scope,
                artifactType, artifact);
    }

    public Collection<File> getDependencyArtifacts(final String loadgroup,
            final String artifactType) {
        // Only the main scope is searched, whatever load group is asked for.
        ModuleDeps deps = (ModuleDeps) this.cElement.getDependencies(Scope.MAIN);
        ModuleDeps.GathererOfFiles gatherer = new ModuleDeps.GathererOfFiles(true, artifactType);
        deps.doDeepGather(gatherer, new ModuleDeps.RecurseRule() {
            @Override
            public boolean ignore(ModuleDeps.ModuleDep md) {
                // Only dependencies whose load group equals the requested one are followed; those
                // subsumed into a release of this module are skipped as well.
                if (!ObjectUtil.areEqual(loadgroup, md.loadgroup)) {
                    return true;
                }
                if (md.subsumed) return true;
                return false;
            }
        });
        return gatherer.files;
    }

    private File getGenDirectory(Scope s, String artifactType) {
        // Resolves to <intermediate>/gen/<scope name>/<artifact type>; builders receive it through
        // getGenDirectory for types this module does not release.
        return new File(getIntermediateDirectory(), "gen/"
                + s.getName() + "/" + artifactType);
    }

    private File getIntermediateDirectory(String uniquePath) {
        // Resolves to <intermediate>/int/<uniquePath>, so builders that pass different paths get
        // separate directories.
        return new File(getIntermediateDirectory(),
                "int/"
                + uniquePath);
    }

    @Override
    public long releaseLastModified() {
        return FileUtil.deepLastModified(this.cElement.getReleaseDirectory());
    }

    @Override
    public ModuleC getCPart() {
        return (ModuleC) super.getCPart();
    }

    private File getExportDirectory(Scope scope, String artifactType) {
        // Resolves to <release dir>/<scope name>/<artifact type>; buildRun also copies released
        // source artifacts here.
        return new File(this.moduleC.getReleaseDirectory(), scope.getName()
                + "/" + artifactType);
    }

    @Override
    public void buildRun() throws Exception {
        // The release directory must exist before builders and the source copy below write into
        // its subdirectories.
        this.moduleC.getReleaseDirectory().mkdirs();

        // Subsuming runs before the builder chain is configured, so the subsumed flags are already
        // set when builders query dependencies; getDependencyArtifacts and ModuleC.getClassPath
        // skip subsumed dependencies.
        for (String artifact : this.moduleC.getReleases().keySet()) {
            ModuleRelease release = this.moduleC.getRelease(artifact);
            release.subsumeDependencies(Scope.MAIN);
        }

        BuilderChain chain = getCPart().configureAndParameterizeBuilderChain();

        // Builders run one after another in chain order; an exception from any builder ends
        // buildRun before the source copy.
        for (final BuilderInstance b : chain.getBuilders()) {
            ModuleProjectHelper.AbstractBuilderArgument arg = new ModuleProjectHelper.AbstractBuilderArgument(this,
                    Scope.MAIN, b) {
                public boolean isBuild() {
                    return true;
                }

                public boolean isFirstCall() {
                    return true;
                }

                public File getGenDirectory(String artifactType) {
                    return ModuleBuildProject.this.getGenDirectory(this.scope, artifactType);
                }

                @Override
                public File getExportDirectory(String artifactType) {
                    return ModuleBuildProject.this
                            .getExportDirectory(Scope.MAIN, artifactType);
                }

                public File getIntermediateDir(String uniquePath) {
                    return ModuleBuildProject.this.getIntermediateDirectory(uniquePath);
                }

                // Released artifact types go to the export directory, others to gen
                private File getOutputDir(String artifactType) {
                    // A type counts as intermediate when this module has no release for it, so
                    // only released types reach the export directory.
                    if (ModuleBuildProject.this.moduleC.isIntermediate(artifactType)) {
                        return this.getGenDirectory(artifactType);
                    } else {
                        return this.getExportDirectory(artifactType);
                    }
                }

                public File getOutputArtifact(String artifactType,
                        boolean alwaysNamed) {

                    File export = getOutputDir(artifactType);
                    // With alwaysNamed set, the output becomes a file in a sibling directory named
                    // after the type plus ".group"; for example, a type whose suffix is "jar"
                    // gives <export parent>/<type>.group/<filePrefix>.jar.
                    if (alwaysNamed) {
                        export = new File(export.getParentFile(), export.getName()
                                + ".group");

                        String suffix = FileUtil.fileSuffix(artifactType);
                        artifactType = artifactType + ".group";
                        String fileName = ModuleBuildProject.this.filePrefix();
                        if (suffix != null) {
                            fileName += "." + suffix;
                        }
                        return new File(export, fileName);
                    } else {
                        return this.getOutputDir(artifactType);
                    }
                }

                public IModuleBuildProject getModuleBuildProject() {
                    return ModuleBuildProject.this;
                }
            };

            IPropertyMap props = arg.getPropertyMap();
            ILogger logger = arg.getLogger();
            // Each builder's properties are logged before it runs, one indented key and value per
            // line.
            logger.prime();
            logger.setProvisionalHeading("Properties");
            for (String k : props.listKeys()) {
                Object v = props.get(k);
                logger.log("    " + k + ": " + v);
            }

            b.build(arg);
        }

        // The repository's file filter decides which source files are copied.
        FileFilter filter = DorriRiaUtil.getFileFilter(this.cElement.element.getRepository());

        // Copy released source artifacts into the export directory
        for (String type : this.helper.listSourceArtifacts(Scope.MAIN)) {
            // Only source artifact types that this module releases are copied; other source types
            // stay where they are.
            if (this.moduleC.getRelease(type) != null) {
                File target = getExportDirectory(Scope.MAIN, type);
                target.mkdirs();

                File source = getSrcDirectory(Scope.MAIN, type);
                DorriRia dorriria = this.module.dorriria;
                ILogger logger = dorriria.logger;
                logger.log("releasing source");
                logger.log("    " + dorriria.formatAsDisplayPath(source));
                logger.log(" -> " + dorriria.formatAsDisplayPath(target));
                FileUtil.copy(source, target, filter);
            }
        }

    }

    @Override
    protected void buildEnd() throws Exception {
        super.buildEnd();
        // The build plugin's meta file is copied into the release directory only when this module
        // has a build plugin, and only when it is newer than the copy already there.
        if (this.module.buildPlugin != null) {
            FileUtil.copyToDirIfNewer(
                    this.module.getMetaFile(MetaType.BUILD_PLUGIN),
                    getPart().getReleaseDirectory());
        }
    }

    public Collection<IModuleProject> getProjectDependencies(Scope scope) {
        // The LinkedHashSet keeps the dependency order and drops repeats, and each dependency's
        // build project is created on demand.
        Collection<IModuleProject> r = new LinkedHashSet<IModuleProject>();
        for (ModuleDeps.ModuleDep dep : ((ModuleC) this.cElement).getDependencies(scope)
                .getModuleDeps()) {
            r.add((IModuleProject) dep.moduleC.getOrCreateBuildProject());
        }
        return r;
    }

    public File getReleaseSubDir() {
        return this.cElement.getReleaseDirectory();
    }

    public Collection getReleasedDependencies(Scope scope) {
        Collection r = new LinkedHashSet();
        for (ModuleDeps.ModuleDep dep : ((ModuleC) this.cElement).getDependencies(scope)
                .getModuleDeps()) {
            // Only dependencies whose recorded scope is the same object as the requested scope are
            // returned.
            if (dep.scope != scope) continue;
            r.add(dep.moduleC.getOrCreateBuildProject());
        }
        return r;
    }

}

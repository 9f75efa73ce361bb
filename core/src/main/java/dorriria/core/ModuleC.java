/*
 * Holds one configured module: its releases, its dependencies per scope, its builder chain and its
 * cached build plugin instance. ModuleBuildProject reads these when it builds the module.
 * configureAndParameterizeBuilderChain creates BuilderInstances from the builder definitions and
 * stores the chain. getDependencies returns null for a scope until setDependencies has stored a
 * ModuleDeps for it. For plugin modules, getClassPath builds the runtime path from the module's
 * own java_classes.jar and its dependencies. Plugins that are not system plugins are instantiated
 * once and cached, while system plugins are registered through registerRelease.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.AbstractAssembler;
import dorriria.api.plugin.AbstractBuilder;
import dorriria.base.BuildPluginType;
import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfMap;
import dorriria.core.impl.ConfKey;
import dorriria.core.impl.Exclude;
import dorriria.util.CollectionUtil;
import dorriria.xml.ModXml;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Configured representation of a {@link Module}. Extends an {@link ElementC} by
 * adding information about the {@link Module}, like its
 * {@link Dependencies dependencies} and its {@link BuilderInstance builders}.
 */
public class ModuleC extends ElementC<Module> {

    /**
     * Marker object stored in pluginInstance so that a failed instantiation is not retried.
     */
    private final static Object FAILED_PLUGIN_INSTANTIATION = new Object();

    private final DorriRia dorriria;

    private BuilderChain buildChain;

    private Map<Scope, ModuleDeps> dependenciesMap = new HashMap<Scope, ModuleDeps>();

    /**
     * Cached plugin instance, or {@link #FAILED_PLUGIN_INSTANTIATION} after a
     * failed attempt.
     */
    private Object pluginInstance;

    public ModuleC(Module module, ConfKey subKey, ConfMap configurationSelected) {
        super(module, subKey, configurationSelected);
        this.dorriria = module.dorriria;

    }

    @Override
    public ModuleRelease getRelease(String artifact) {
        return (ModuleRelease) super.getRelease(artifact);
    }

    @Override
    public ModuleBuildProject newBuildProject() {
        return new ModuleBuildProject(this);
    }

    @Override
    public ModuleWorkspaceProject newEclipseProject() {
        return new ModuleWorkspaceProject(this);
    }

    @Override
    public ModuleWorkspaceProject getWorkspaceProject() {
        return (ModuleWorkspaceProject) this.eclipse;
    }

    private ModuleRelease newRelease(String artifact) {
        // 0.7 modules use a different file name for the class jar
        String filepart = artifact;
        if ("java_classes.jar".equals(artifact) && is0_7()) {
            filepart = "java.classes.jar";
        }
        return ModuleRelease.newModuleRelease(this, artifact, filepart,
                Scope.MAIN, getReleaseDirectory());
    }

    @Override
    public List<ModuleRelease> listReleases() {
        // A 0.7 module always has exactly one release, for java_classes.jar; any other module has
        // one release per declared artifact, in declaration order.
        if (is0_7()) {
            return CollectionUtil.newList(newRelease("java_classes.jar"));
        }
        ModXml.DorririaModule meta = this.element.getDeclaration();
        List<ModuleRelease> r = new ArrayList<ModuleRelease>(meta.artifacts.size());
        for (ModXml.Artifact a : meta.artifacts) {
            r.add(newRelease(a.name));
        }
        return r;
    }

    public BuilderChain getBuildChain() {
        return this.buildChain;
    }

    @Override
    public ModuleDeps getDependencies(Scope scope) {
        return this.dependenciesMap.get(scope);
    }

    public void setDependencies(Scope scope, ModuleDeps deps) {
        // Each scope may be set only once; the check runs only with assertions enabled, and
        // otherwise a second call replaces the first value.
        assert !this.dependenciesMap.containsKey(scope);
        this.dependenciesMap.put(scope, deps);
    }

    public AbstractAssembler asAssembler() throws DorriRiaException {
        return (AbstractAssembler) instantiatePlugin();
    }

    public AbstractBuilder asBuilder() throws DorriRiaException {
        return (AbstractBuilder) instantiatePlugin();
    }

    /**
     * Instantiates the builders declared for this configuration and stores
     * them as the build chain.
     */
    public BuilderChain configureAndParameterizeBuilderChain()
            throws DorriRiaException {

        ModuleProjectHelper phelper = this.element.getProjectHelper();
        DorriRiaContext bcontext = phelper.contextOfBuild;
        Map<Object, ? extends ModXml.Builder> builderXmls = phelper
                .getBuildDependencies(this.getSubKey());

        List<BuilderInstance> builders = new ArrayList<BuilderInstance>(builderXmls.size());
        for (Object localKey : builderXmls.keySet()) {
            BuilderDef builderDef = (BuilderDef) bcontext.expectBuildPluginDefByLocalKey(localKey);
            BuilderInstance builderInstance;
            // A builder without declared inputs receives the union of the outputs of all builders
            // created before it; for example, if A outputs {x} and B outputs {y}, a later C
            // without inputs gets {x, y}.
            if (builderDef.signature.inputs == null) {
                // Without declared inputs, take the outputs of all previous builders
                Set<String> inputs = new HashSet<String>();
                for (BuilderInstance previous : builders) {
                    inputs.addAll(previous.signature.outputs);
                }
                builderInstance = builderDef.instantiate(getConfiguration(),
                        inputs);
            } else {
                builderInstance = builderDef.instantiate(getConfiguration());
            }
            builders.add(builderInstance);
        }
        // The stored chain replaces any earlier one; ModuleBuildProject.buildRun calls this on
        // every build.
        this.buildChain = new BuilderChain(builders);
        return this.buildChain;

    }

    public boolean isIntermediate(String artifactType) {
        // An artifact type is intermediate when this module has no release for it.
        return !getReleases().keySet().contains(artifactType);
    }

    public Object instantiatePlugin() throws DorriRiaException {
        // A null result from instantiateBuildPlugin, for a module that is not a plugin or is a
        // system plugin, is not cached, so the next call tries again.
        if (this.pluginInstance == null) {
            try {
                this.pluginInstance = instantiateBuildPlugin();
            }
            catch (Throwable e) {
                // The first failure throws with the cause; every later call goes to the "Broken
                // plugin" error below without trying again.
                this.pluginInstance = FAILED_PLUGIN_INSTANTIATION;
                throw DorriRiaException.newPluginProblem("Unable to register plugin: "
                        + this.key, e);
            }
        }
        if (this.pluginInstance == FAILED_PLUGIN_INSTANTIATION) {
            throw DorriRiaException.newPluginProblem("Broken plugin: " + this.key);
        }
        return this.pluginInstance;
    }

    public void registerRelease() throws DorriRiaException {
        // Only system plugins are registered here; failures are logged as warnings and do not stop
        // the caller.
        if (this.element.isPlugin()) {
            try {
                BuildPluginType type = this.element.buildPlugin.getType();
                if (type.isSystemPlugin()) {
                    Collection<String> classpath = getClassPath(Scope.MAIN);
                    if (classpath.size() == 0) {
                        throw DorriRiaException.newInternalError("Empty classpath!");
                    }
                    this.dorriria.plugins.registerSystemPlugin(this, classpath);
                }
            }
            catch (Exception e) {
                this.dorriria.logger.warn(
                        "Unable to register plugin: " + this.key, e);
            }
        }
    }

    public Object instantiateBuildPlugin() throws DorriRiaException {
        if (this.element.isPlugin()) {
            BuildPluginType type = this.element.buildPlugin.getType();
            // System plugins are not instantiated here and give null.
            if (!type.isSystemPlugin()) {
                Collection<String> classpath = getClassPath(Scope.MAIN);
                if (classpath.size() == 0) {
                    throw DorriRiaException.newInternalError("Empty classpath!");
                }
                return this.element.buildPlugin.instantiate(this.dorriria,
                        this.dorriria.apiClassLoader, classpath);
            }
        }
        return null;
    }

    private void logPluginPath(Collection<String> elements) {
        ILogger l = this.dorriria.logger;
        l.log("plugin runtime path for '" + this.key + "': ");
        for (String s : elements) {
            l.log("    " + this.dorriria.formatAsDisplayPath(new File(s)));
        }
    }

    /**
     * Used by getClassPath to keep dependencies whose keys match these rules off the plugin class
     * path.
     */
    public final static Exclude NOAPI = Exclude.newExclude(new Exclude.Rule(
            "dorriria", "api.*", null, null, null), new Exclude.Rule("dorriria",
            "compat", null, null, null));

    public Collection<String> getClassPath(Scope scope) throws DorriRiaException {

        // A module without a java_classes.jar release cannot have a class path, so the call fails
        // before any dependencies are gathered.
        ModuleRelease release = getRelease("java_classes.jar");
        if (release == null) {
            throw DorriRiaException.newPluginProblem("Build plugin "
                    + this.key
                    + " does not have a java_classes.jar artifact");
        }

        // The dependencies are always taken from the main scope; the scope argument is not used.
        ModuleDeps mcdeps = getDependencies(Scope.MAIN);

        ModuleDeps.GathererOfFiles gatherer = new ModuleDeps.GathererOfFiles(false,
                "java_classes.jar");
        ModuleDeps.RecurseRule rule = new ModuleDeps.RecurseRule() {

            @Override
            public boolean ignore(ModuleDeps.ModuleDep md) {
                if (md.subsumed) return true;

                if (md.loadgroup != null) {
                    return true;
                }

                // dorriria API and compat modules are not put on the plugin classpath
                if (NOAPI.match(md.key)) return true;

                return false;
            }
        };
        // The same rule is used as the gatherer's continue rule and for the recursion.
        gatherer.setContinueRule(rule);
        mcdeps.doDeepGather(gatherer, rule);

        // The module's own class jar is added after all gathered dependency files.
        gatherer.add(release);

        // Absolute paths are kept in gathering order, and a file reached twice appears once.
        Set<String> elements = new LinkedHashSet<String>(gatherer.files.size());
        for (File f : gatherer.files) {
            elements.add(f.getAbsolutePath());
        }

        if (this.dorriria.isDebug() || this.dorriria.isVerbose()) {
            logPluginPath(elements);
        }

        return elements;
    }

}

/*
 * Central build coordinator that owns the options, home directory, canonical workspace and library
 * directories, the repository providers and named repository references, and caches of resolved
 * elements, compatibility objects and build plans. The constructor registers repository references
 * in a fixed order: built-in, then override, then aliases, then the derived "dorriria" and the
 * "local" reference. Only after that does it initialise the context, system plugins and report.
 * Elements are resolved either from workspace directories, matched against the branch of an
 * inferred working copy, or from the library through a repository context. Both kinds are cached
 * by key. Settings are read lazily from two JSON files, and the second overrides the first.
 */
package dorriria.core;

import dorriria.api.IEBuild;
import dorriria.api.common.ElementType;
import dorriria.api.common.IElementKey;
import dorriria.api.log.ISwitch;
import dorriria.api.repo.AbstractReleaseRepository;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.base.DorriRiaException;
import dorriria.base.DorriRiaLogger;
import dorriria.compat.AbstractCompatability;
import dorriria.core.impl.DorriRiaMode;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.KeyC;
import dorriria.core.impl.KeyE;
import dorriria.repo.DerivedRepository;
import dorriria.repo.http.HttpRepositoryProvider;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.util.IOUtil;
import dorriria.util.JSONUtil;
import dorriria.util.Logger;
import dorriria.version.DorriRiaVersion;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DorriRia implements IEBuild, ElementResolver {
    /**
     * Static root logger, created once when the class loads and shared by every instance.
     */
    public final static Logger ROOT_LOGGER = Logger.newRootLogger();
    /**
     * Created near the end of the constructor, after context.init(); expectProviderPlugin and
     * getCompatability load plugins through it.
     */
    final SystemPlugins plugins;
    public final ClassLoader apiClassLoader;
    private final File home;
    public final DorriRiaContext context;
    public final DorriRiaLogger logger;
    public final DorriRiaLogger logger_verbose;
    public final Options options;
    /**
     * When false, inferWorkingCopy always returns null, so workspace elements get a null
     * repository and no branch check.
     */
    private final boolean inferWorkingCopies;
    final BuildResolutionReport report;
    public final List<File> workspaceDirs;
    private final File libraryDir;
    /**
     * Keyed by repository type; "http" is put in the constructor and other types are loaded on
     * first request by expectProviderPlugin.
     */
    private final Map<String, AbstractRepositoryProvider> providers = new HashMap<String, AbstractRepositoryProvider>();
    /**
     * Entries are stored under the key as it stands after type inference in resolveLibraryPart,
     * which can differ from the key used in the lookup.
     */
    private final Map<KeyE, Element> libraryParts = new HashMap<KeyE, Element>();
    /**
     * Can hold null values for keys with no matching workspace directory, which is why
     * resolveWorkspaceElement tests containsKey rather than the value.
     */
    private final Map<KeyE, Element> workspaceParts = new HashMap<KeyE, Element>();
    /**
     * Maps a requested key to the working key built by asWorking, so remapKey can redirect later
     * lookups to the workspace element.
     */
    private final Map<KeyE, KeyE> workspaceMapping = new HashMap<KeyE, KeyE>();
    private AbstractWorkingCopy workspaceWorkingCopy;
    public final ActionQueue queue = new ActionQueue();
    /**
     * Insertion order is kept, so iteration follows the order in which plans were first requested;
     * keys are KeyC values.
     */
    public final Map<Object, BuildPlan> buildPlans = new LinkedHashMap<Object, BuildPlan>();
    /**
     * Each entry is '<name>|<type>|<url>'; the padding spaces are removed by trim() in addRepos,
     * and settings may override type and url per name.
     */
    final List<String> builtinRepos = CollectionUtil.newList(new String[] { "public      |http |http://repo.example/download/0.7/",
            "maven-public|maven|named://maven-public",
            "ivy-roundup |ivy  |named://ivy-roundup" });
    /**
     * Null until the first getSettingProp call, after which it holds the merged settings for the
     * life of this object.
     */
    private Map props = null;
    /**
     * One compatibility object per version, filled on demand by getCompatability.
     */
    final Map<DorriRiaVersion, AbstractCompatability> compatabilities = new HashMap<DorriRiaVersion, AbstractCompatability>(2);

    /**
     * Normal entry point: builds a root logger with the debug flag and enables working-copy
     * inference, then publishes verbosity and debug as system properties, which can only happen
     * after the delegated constructor returns.
     */
    public DorriRia(ClassLoader apiClassLoader, Options options) {
        // Both "dorriria.verbose" and "dorriria.verbosity.one" carry isVerbose(). Only
        // "dorriria.verbosity.two" distinguishes the highest level.
        this(apiClassLoader, options, DorriRiaLogger.newRootLogger(options.debug), true);
        // Update System Properties
        System.setProperty("dorriria.verbose", "" + options.verbosity.isVerbose());
        System.setProperty("dorriria.verbosity.one", "" + options.verbosity.isVerbose());
        System.setProperty("dorriria.verbosity.two", "" + options.verbosity.isVeryVerbose());
        System.setProperty("dorriria.debug", "" + options.debug);
    }

    /**
     * Field order matters here: home, options and logger must be set before addRepos, because it
     * reads settings from files under home and logs warnings.
     */
    public DorriRia(ClassLoader apiClassLoader, Options options, DorriRiaLogger logger, boolean inferWorkingCopies) {
        this.apiClassLoader = apiClassLoader;
        this.home = options.home;
        this.options = options;
        this.logger = logger;
        // The switch reads options.verbosity on every check, so this sub-logger follows later
        // changes to verbosity instead of a value copied here.
        this.logger_verbose = (DorriRiaLogger) logger.newSubLogger(new ISwitch() {
            public boolean isOn() {
                return options.verbosity.isVerbose();
            };
        });
        this.inferWorkingCopies = inferWorkingCopies;
        this.workspaceDirs = options.workspaces;
        // Canonicalises in place; workspaceDirs is the same list as options.workspaces, so the
        // caller's list is rewritten too. The prefix checks in getPathInWorkspace and
        // formatAsDisplayPath depend on canonical paths.
        for (int i = 0; i < workspaceDirs.size(); i++)
            workspaceDirs.set(i, FileUtil.canonicalFile(workspaceDirs.get(i)));
        // Canonical for the same reason: formatAsDisplayPath compares canonical file paths against
        // this prefix.
        this.libraryDir = FileUtil.canonicalFile(getFile("library"));
        // The context has to exist before any addRepository call below.
        this.context = new DorriRiaContext(this);
        // Add common plugins
        {
            providers.put("http", new HttpRepositoryProvider());
        }
        // Add default-repos
        {
            // Built-in entries are added before the overrides and before the aliases, which need
            // "maven-public" and "ivy-roundup" to already exist.
            addRepos(this.builtinRepos);
        }
        // Add override repos
        {
            addRepos(options.overrideRepositories);
        }
        // Add aliases repos
        {
            // newAliasRepositoryRef looks up its target immediately, so this only works because
            // the built-in list above registered the target names.
            context.addRepository(newAliasRepositoryRef("ibiblio", "maven-public"));
            context.addRepository(newAliasRepositoryRef("ivyroundup", "ivy-roundup"));
        }
        {
            // Resolves nothing until first use; it then wraps whatever "public" locates, so
            // "public" must be registered by then.
            RepositoryRef dorririaRef = new RepositoryRef(context, "dorriria", null) {
                private IRepository dorririaRepo = null;

                @Override
                public IRepository locateRepository() throws DorriRiaException {
                    // The "public" repository is resolved on first use and cached. The derived
                    // repository rejects any key whose org is not "dorriria".
                    if (dorririaRepo == null) {
                        // The cast requires "public" to locate to a release repository; any other
                        // repository type fails here with a ClassCastException.
                        dorririaRepo = new DerivedRepository(
                                (AbstractReleaseRepository) context.getRepository("public").locateRepository()) {
                            protected IElementKey check(IElementKey key) throws RepositoryPluginException {
                                if (!"dorriria".equals(key.getOrg())) {
                                    throw new RepositoryPluginException("org must be 'dorriria', got '" + key.getOrg() + "'");
                                }
                                return key;
                            }
                        };
                    }
                    return dorririaRepo;
                }

                @Override
                public String getDefaultOrg() {
                    return "dorriria";
                }
            };
            context.addRepository(dorririaRef);
        }
        // Special local repository
        {
            // A named reference whose locateRepository always returns null.
            RepositoryRef local = new RepositoryRef(context, "local", null) {
                @Override
                protected IRepository locateRepository() {
                    return null;
                }
            };
            context.addRepository(local);
        }
        // Done
        context.init();
        // Initialise system plugins
        plugins = new SystemPlugins(this);
        // Initialise the build report
        report = BuildResolutionReport.newReport(logger, isVerbose());
    }

    /**
     * Every settings, credentials and library path is resolved relative to the home directory
     * given in the options.
     */
    public File getFile(String name) {
        return new File(home, name);
    }

    private void addRepos(List<String> repos) {
        // Each entry is '<name>|<type>|<url>'; type and url may be overridden by settings
        for (String value : repos) {
            // The limit of 3 keeps any further '|' inside the url part rather than splitting it
            // again.
            String[] nameTypeUrl = value.split("\\|", 3);
            if (nameTypeUrl.length != 3) {
                // Thrown for entries with fewer than three parts, which also stops the
                // constructor.
                throw new Error("Expected repos to be specified <name>|<type>|<url");
            }
            String name = nameTypeUrl[0].trim();
            String type = getSettingProp("repo.type-" + name, nameTypeUrl[1].trim());
            String url = getSettingProp("repo.url-" + name, nameTypeUrl[2].trim());
            context.addRepository(newLazyRepositoryRef(name, type, url));
        }
    }

    /**
     * Defers provider lookup and repository creation until locateRepository is called; this
     * reference does not cache the result, so each call asks getRepository again. The universe is
     * "release" for "http" and the type name otherwise.
     */
    private RepositoryRef newLazyRepositoryRef(final String name, final String type, final String uri) {
        return new RepositoryRef(context, name, null) {
            @Override
            public IRepository locateRepository() throws DorriRiaException {
                return DorriRia.this.getRepository(type, uri);
            }

            @Override
            public String getUniverse() throws DorriRiaException {
                return "http".equals(type) ? "release" : type;
            }

        };
    }

    /**
     * The target reference is fetched now, but its repository is only located when the alias
     * itself is located.
     */
    private RepositoryRef newAliasRepositoryRef(String name, String aliasedName) {
        final RepositoryRef aliased = this.context.getRepository(aliasedName);
        return new RepositoryRef(this.context, name, null) {
            @Override
            public IRepository locateRepository() throws DorriRiaException {
                return aliased.locateRepository();
            }
        };
    }

    /**
     * A live view of the library cache, so it reflects elements resolved after this call.
     */
    public Collection<Element> getResolvedLibraryElements() {
        return libraryParts.values();
    }

    public void log(String msg) {
        logger.log(msg);
    }

    /**
     * Returns the part of the canonical path after the first workspace whose path is a string
     * prefix, for example "/proj/a" for file "/w/proj/a" under workspace "/w"; returns null when
     * no workspace matches.
     */
    public String getPathInWorkspace(File f) {
        f = FileUtil.canonicalFile(f);
        String fpath = f.getPath();
        for (int i = 0; i < workspaceDirs.size(); i++) {
            final String wpath = workspaceDirs.get(i).getPath();
            if (fpath.startsWith(wpath)) {
                return fpath.substring(wpath.length());
            }
        }
        return null;
    }

    /**
     * The library prefix is checked before the workspaces. With one workspace the label is
     * "[workspace]"; with several it carries the index, for example "[workspace1]" for the second.
     * Unmatched files come back as their full canonical path.
     */
    public String formatAsDisplayPath(File f) {
        f = FileUtil.canonicalFile(f);
        String fpath = f.getPath();
        if (fpath.startsWith(libraryDir.getPath())) {
            return "[library]" + fpath.substring(libraryDir.getPath().length());
        }
        int nworkspaces = workspaceDirs.size();
        for (int i = 0; i < nworkspaces; i++) {
            String path = workspaceDirs.get(i).getPath();
            String name = "[workspace" + (nworkspaces == 1 ? "" : "" + i) + "]";
            if (fpath.startsWith(path)) {
                return name + fpath.substring(path.length());
            }
        }
        return fpath;
    }

    public boolean isVerbose() {
        return this.options.verbosity.isVerbose();
    }

    public boolean isDebug() {
        return options.debug;
    }

    public File getLibraryDirectory() {
        return libraryDir;
    }

    /**
     * Library elements of each universe live in a subdirectory of the same name, as
     * resolveLibraryPart also builds it.
     */
    public File getUniverseDirectory(String universe) {
        return new File(libraryDir, universe);
    }

    public File getCredentialsFile(String path) {
        return getFile("credentials/" + path);
    }

    // --- Plugin Registration Methods ---

    /**
     * <p>
     * registerRepositoryProvider.
     * </p>
     * 
     * @param type
     *            a {@link java.lang.String} object.
     * @param plugin
     *            a {@link dorriria.api.repo.AbstractRepositoryProvider} object.
     */
    public void registerRepositoryProvider(String type, AbstractRepositoryProvider plugin) {
        // Replaces any provider already registered for the type, including the built-in "http"
        // one.
        providers.put(type, plugin);
    }

    /**
     * Every element is initialised right after construction, so callers never see an element
     * before init() has run.
     */
    private Element newElement(DorriRiaMode mode, File projectDir, KeyE key, ElementNature nature) throws DorriRiaException {
        Element r = newElement_(mode, projectDir, key, nature);
        r.init();
        return r;
    }

    /**
     * Only product and module keys are supported; any other type stops with an Error.
     */
    private Element newElement_(DorriRiaMode mode, File projectDir, KeyE key, ElementNature nature) throws DorriRiaException {
        switch (key.type) {
        case product:
            return new Product(mode, projectDir, this, key, nature);
        case module:
            return new Module(mode, projectDir, this, key, nature);
        default:
            throw new Error("!");
        }
    }

    /**
     * Returns the working key recorded by newWorkspaceElement, or the key unchanged when none was
     * recorded.
     */
    public KeyE remapKey(KeyE key) {
        KeyE wkey = workspaceMapping.get(key);
        if (wkey != null)
            return wkey;
        return key;
    }

    /**
     * Results follow the order of workspaceDirs, which decides which directory newWorkspaceElement
     * tries first.
     */
    public List<File> getProjectInWorkspaces(String projectName) {
        List<File> r = new ArrayList<File>(workspaceDirs.size());
        for (File ws : workspaceDirs) {
            File projectDir = new File(ws, projectName);
            if (projectDir.isDirectory())
                r.add(projectDir);
        }
        return r;
    }

    /**
     * With a working copy, a null branch counts as "trunk". A key branch of "[any]" takes the
     * working copy's branch, while any other branch must equal it or null is returned so the
     * caller tries the next directory. Without a working copy, the key's branch is used unchecked.
     * The mapping is recorded before the element is built.
     */
    private Element newWorkspaceElement(KeyE key, File projectDir) throws DorriRiaException {
        Element r;
        String branch = key.getVersion().getBranch();
        AbstractWorkingCopy wc = inferWorkingCopy(projectDir);
        if (wc != null) {
            String wcbranch = wc.getBranch();
            if (wcbranch == null)
                wcbranch = "trunk";
            if ("[any]".equals(branch)) {
                // Pick the branch from the working copy
                branch = wcbranch;
            } else {
                // Check if the branch matches
                if (!branch.equals(wcbranch)) {
                    // We will continue looking
                    return null;
                }
            }
        }
        ElementType type = key.type;
        if (type == null) {
            // Key types can be absent; the project directory contents then decide between product
            // and module.
            type = DorriRiaUtil.determineElementType(projectDir);
        }
        KeyE wkey = key.asWorking(type, branch);
        workspaceMapping.put(key, wkey);
        r = newElement(DorriRiaMode.workspace, projectDir, wkey, ElementNature.source);
        if (wc != null) {
            r.setRepository(wc.getRepository());
            r.setWorkingCopy(wc);
        } else {
            r.setRepository(null);
        }
        return r;
    }

    /**
     * Looks for a directory named after the key's default workspace name in each workspace, and
     * returns the first one whose branch is accepted, or null.
     */
    public Element newWorkspaceElement(KeyE key) throws DorriRiaException {
        // use default workspace name and locate the project dirs
        String projectName = key.getDefaultWorkspaceName();
        List<File> projectDirs = getProjectInWorkspaces(projectName);
        for (File d : projectDirs) {
            Element r = newWorkspaceElement(key, d);
            if (r == null) {
                // rejected by the branch version constraint
            } else {
                // first match is good
                return r;
            }
        }
        return null;
    }

    /**
     * Caches the result, null included, so a key with no workspace match is not searched for
     * again.
     */
    public Element resolveWorkspaceElement(KeyE key) throws DorriRiaException {
        Element r;
        if (!workspaceParts.containsKey(key)) {
            r = newWorkspaceElement(key);
            workspaceParts.put(key, r);
        } else {
            r = workspaceParts.get(key);
        }
        return r;
    }

    /**
     * The element directory is derived from the key under library/<universe>. Metadata is fetched
     * into it before the nature is determined, and the type is inferred from it when the key has
     * none. The assert only runs when assertions are enabled.
     */
    public Element resolveLibraryPart(RepositoryRef repoRef, KeyE key) throws DorriRiaException {
        assert !"workspace".equals(key.version.getRevision());
        Element r;
        r = libraryParts.get(key);
        if (r == null) {
            String universe = key.universe;
            File universeDir = new File(getLibraryDirectory(), universe);
            File dir4version = key.getSubDirectory(universeDir);
            RepositoryContext repoContext = repoRef.getContext();
            repoContext.fetchMeta(key, dir4version);
            ElementNature nature = repoContext.determineNature(key, dir4version);
            if (key.type == null) {
                // Infer type
                ElementType type = DorriRiaUtil.determineElementType(dir4version);
                key = key.withType(type);
            }
            r = newElement(DorriRiaMode.library, dir4version, key, nature);
            r.setRepository(repoContext.repo);
            libraryParts.put(key, r);
        }
        return r;
    }

    public AbstractRepositoryProvider addProviderPlugin(String repoType, AbstractRepositoryProvider provider) {
        providers.put(repoType, provider);
        return provider;
    }

    /**
     * Unknown types are loaded through the system plugins and registered, so later calls for the
     * same type reuse the cached provider.
     */
    public AbstractRepositoryProvider expectProviderPlugin(String repoType) throws DorriRiaException {
        AbstractRepositoryProvider r = providers.get(repoType);
        if (r == null) {
            // Try loading a builtin plugin
            r = addProviderPlugin(repoType, plugins.useRepoProvider(repoType));
            providers.put(repoType, r);
        }
        return r;
    }

    /**
     * Recognises only a ".svn" directory or a ".mockvcs" file; any other directory has no inferred
     * repository type.
     */
    public String inferRepositoryType(File dir) {
        if (new File(dir, ".svn").isDirectory())
            return "svn";
        if (new File(dir, ".mockvcs").isFile())
            return "mockvcs";
        return null;
    }

    /**
     * Plugin failures are rethrown with the directory's display path so the message names the
     * project.
     */
    public AbstractWorkingCopy inferWorkingCopy(File dir) throws DorriRiaException {
        try {
            if (!inferWorkingCopies) {
                return null;
            }
            final String type = inferRepositoryType(dir);
            if (type == null) {
                return null;
            }
            AbstractRepositoryProvider prov = expectProviderPlugin(type);
            return prov.getWorkingCopy(dir);
        } catch (RepositoryPluginException e) {
            throw DorriRiaException.wrapPluginException("Could not infer source control for dir '" + formatAsDisplayPath(dir) + "'", e);
        }
    }

    /**
     * The provider for the type must exist or be loadable; plugin errors are rethrown with the
     * repository url added.
     */
    public IRepository getRepository(String repositoryType, String repositoryUrl) throws DorriRiaException {
        AbstractRepositoryProvider prov = expectProviderPlugin(repositoryType);
        try {
            return prov.getRepository(repositoryUrl);
        } catch (RepositoryPluginException e) {
            throw DorriRiaException.wrapPluginException("Could not creat repository '" + repositoryUrl + "'", e);
        }
    }

    /**
     * Inferred from the home directory on first call. A null result is not remembered, so
     * inference is retried on each call until one is found.
     */
    public AbstractWorkingCopy getWorkspaceWorkingCopy() throws DorriRiaException {
        if (workspaceWorkingCopy == null) {
            workspaceWorkingCopy = inferWorkingCopy(this.home);
        }
        return workspaceWorkingCopy;
    }

    /**
     * A missing file, or one that fails to read or parse, yields an empty map; a failure also logs
     * a warning, so bad settings never stop the build.
     */
    private Map readPropFile(File f) {
        if (f.exists()) {
            try {
                return JSONUtil.readMap(IOUtil.fileToString(f));
            } catch (Exception e) {
                logger.log("[WARNING] Unable to load property file: " + formatAsDisplayPath(f));
                logger.log("" + e.getMessage());
            }
        }
        return CollectionUtil.EMPTY_MAP;
    }

    /**
     * Loaded once. Keys in settings/properties.json overwrite the same keys from
     * seed/settings/properties.json because they are merged second.
     */
    private Map loadProps() {
        if (this.props == null) {
            Map m = new HashMap();
            m.putAll(readPropFile(getFile("seed/settings/properties.json")));
            m.putAll(readPropFile(getFile("settings/properties.json")));
            this.props = m;
        }
        return this.props;
    }

    public String getSettingProp(String name, String defaultValue) {
        String r = getSettingProp(name);
        if (r == null)
            return defaultValue;
        return r;
    }

    /**
     * Returns null for a missing key, and also for a non-string value after logging a warning.
     */
    public String getSettingProp(String name) {
        Object v = loadProps().get(name);
        try {
            return (String) v;
        } catch (ClassCastException e) {
            logger.log("[WARNING] Unexpected value for prop '" + name + "': " + v);
            return null;
        }
    }

    /**
     * Each version's compatibility object is loaded from plugins once and then reused.
     */
    public AbstractCompatability getCompatability(DorriRiaVersion v) throws DorriRiaException {
        AbstractCompatability r = compatabilities.get(v);
        if (r == null) {
            r = plugins.useCompatability(v);
            compatabilities.put(v, r);
        }
        return r;
    }

    /**
     * On success the live head revision is stored under the repository uri in
     * library/workspace.revisions. If the live query fails, the stored value is returned instead.
     * If there is no stored value either, the original plugin exception is wrapped and thrown.
     */
    public String getWorkspaceHeadRevision(AbstractSourceRepository repo) throws DorriRiaException {
        String r = null;
        RepositoryPluginException rpe = null;
        try {
            r = repo.getHeadRevision();
        } catch (RepositoryPluginException e) {
            // Something is out of wack with the repo
            rpe = e;
        }
        try {
            // Try to find a reasonable cached revision
            FileUtil.mkdirOrFail(getLibraryDirectory());
            File wsRevs = new File(getLibraryDirectory(), "workspace.revisions");
            Map m = null;
            // An unreadable cache file is treated like a missing one, and the map is rebuilt from
            // empty.
            if (wsRevs.isFile()) {
                try {
                    m = JSONUtil.readMap(IOUtil.fileToString(wsRevs));
                } catch (IOException e) {
                    // Unexpected
                }
            }
            if (m == null) {
                // Just start over
                m = new HashMap(1);
            }
            if (r == null) {
                r = (String) m.get(repo.getUri());
                if (r == null) {
                    throw DorriRiaException.wrapPluginException("Could not fetch head revision of '" + repo.getUri() + "'", rpe);
                }
            } else {
                m.put(repo.getUri(), r);
                JSONUtil.writeObject(wsRevs, m);
            }
        } catch (IOException e) {
            // Failing to create the library directory or to write the cache file ends the run with
            // an Error.
            throw new Error(e);
        }
        return r;
    }

    /**
     * Chooses the plan class by element type; as in newElement_, only product and module are
     * accepted.
     */
    public BuildPlan newBuildPlan(ElementC elementC) {
        switch (elementC.element.key.type) {
        case product:
            return new ProductBuildPlan(this, elementC);
        case module:
            return new ModuleBuildPlan(this, elementC);
        default:
            throw new Error("!");
        }
    }

    /**
     * Creates at most one plan per configured key and records the selected configuration in the
     * report only when the plan is first created.
     */
    public BuildPlan getBuildPlan(ElementC elementC) {
        final KeyC key = elementC.key;
        BuildPlan r = buildPlans.get(key);
        if (r == null) {
            r = newBuildPlan(elementC);
            buildPlans.put(key, r);
            report.configure(key.ekey, elementC.getConfigurationSelected());
        }
        return r;
    }

    /**
     * Plain public fields set by the caller before construction.
     */
    public static class Options implements Cloneable {
        public boolean noSkipping = false;
        public Verbosity verbosity = Verbosity.normal;
        public boolean debug = false;
        /**
         * <pre>
         * Actual home directory, usually "../_dorriria"
         * </pre>
         */
        public File home = new File("../_dorriria");
        /**
         * <pre>
         * Actual set of workspace directories.
         * Usually [ ".." ]
         * </pre>
         */
        public List<File> workspaces = CollectionUtil.newList(new File[] { new File("..") });
        /**
         * <pre>
         * List of override repositories 
         * in format '&lt;name&gt;|&lt;type&gt;|&lt;url&gt;'
         * </pre>
         */
        public List<String> overrideRepositories = CollectionUtil.EMPTY_LIST;

        /**
         * Object.clone is shallow, so a clone shares the workspace and override lists, and the
         * constructor canonicalises that shared workspace list in place.
         */
        @Override
        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                // Assert to run
                throw new Error(e);
            }
        }
    }

    /**
     * <pre>
     * An enum to capture user specified verbosity
     * On most other points, System Properties are used to transmit the same
     * information
     * </pre>
     */
    public static enum Verbosity {
        /**
         * "one" and "two" both count as verbose, and only "two" counts as very verbose.
         */
        normal, one, two;

        public boolean isVerbose() {
            return this != normal;
        }

        public boolean isVeryVerbose() {
            return this == two;
        }
    }
}

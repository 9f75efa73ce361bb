/*
 * Releases one or more selected elements. readOptions reads the command line and an optional XML
 * options file, and init creates a child repository context and turns both sources into a list of
 * Select keys. go registers the "local" repository and resolves each Select to an ElementC. It
 * then runs a ReleaseBuildPlan, either fetching source or building the release, and copies the
 * results. In source mode the results go into a zipped source tree; otherwise they go into a
 * release library and/or an output directory. State shared between the phases lives in fields:
 * selected is filled during init, and selectedElementCs is filled during go, so the copy methods
 * only work after go's resolve step.
 */
package dorriria.core.run;

import dorriria.api.common.ElementType;
import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.base.DorriRiaException;
import dorriria.core.BuildPlan;
import dorriria.core.DorriRia;
import dorriria.core.DorriRiaContext;
import dorriria.core.Element;
import dorriria.core.ElementC;
import dorriria.core.ElementRelease;
import dorriria.core.Module;
import dorriria.core.ModuleC;
import dorriria.core.ModuleDeps;
import dorriria.core.Product;
import dorriria.core.ProductC;
import dorriria.core.ProductRelease;
import dorriria.core.ReleaseBuildPlan;
import dorriria.core.RepositoryRef;
import dorriria.core.impl.ConfKey;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.KeyC;
import dorriria.core.impl.KeyE;
import dorriria.core.impl.Select;
import dorriria.core.impl.Task;
import dorriria.core.impl.Version;
import dorriria.options.DisplayOrder;
import dorriria.options.OptionsBuilder;
import dorriria.options.OptionsUtil;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.util.StringUtil;
import dorriria.util.ZipUtil;
import dorriria.xml.CmnXml;
import dorriria.xml.OptXml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReleaseRunner extends DorriRiaRunner {
    @DisplayOrder({
        "org",
        "name",
        "branch",
        "revision",
        "tag",
        "confs",
        "",
        "output-library",
        "output-directory",
    })
    public static class Options extends DorriRia.Options {
        public File optionsFile;
        public ElementType elementType;
        public String org;
        public String name;
        public String artifact;
        public String branch;
        public String revision;
        public String tag;
        public String confs;
        
        public boolean source;
        
        /**
         * Directory for the library
         */
        public File outputLibrary;
        /**
         * Directory for release of the selected project(s)
         */
        public File outputDirectory;
        
        boolean hasTag() {
            return !StringUtil.isEmptyString(tag);
        }
    }
    /**
     * The same object is handed out by getOptions, filled by OptionsBuilder, and later read by go
     * and the copy methods.
     */
    private final Options options = new Options();
    
    /**
     * Child context whose parent is the main context. It holds the workspace repository, the
     * repositories from the options file, "local", and the repositories found by guessing.
     */
    private DorriRiaContext releaseContext;
    private List<Select> selected = new ArrayList<Select>();
    /**
     * Insertion-ordered, so resolved elements keep the selection order. It stays null until go
     * resolves.
     */
    private Map<Select, ElementC> selectedElementCs;
    
    /**
     * Stays null when no options file is given. It is read later by init, after readOptions has
     * run.
     */
    private OptXml.DorriRiaReleaseOptions fileOptions;
    
    @Override
    protected DorriRia.Options getOptions() {
        return options;
    }
    
    @Override
    protected void readOptions(OptionsBuilder optionsBuilder, String[] args) throws Exception {
        Options optionsObj = (Options) optionsBuilder.getOptionsObj();
        
        Map<String,String> optionsMap = OptionsUtil.read(args);
        optionsBuilder.merge(optionsMap);
        
        // ------ read option file -------- 
        if(optionsObj.optionsFile!=null) {
            fileOptions = OptXml.deserialize(optionsObj.optionsFile);
            // File options are merged after the command-line map into the same builder. The parsed
            // file is also kept because its repositories and selects are used during init.
            optionsBuilder.merge(fileOptions.options);
        }
        // ------ check home -------- 
        if(!optionsObj.home.exists()) {
            // The missing home is recorded as an error on the builder rather than thrown.
            optionsBuilder.addError("_dorriria directory does not exist: "+optionsObj.home);
        }
    }
    
    @Override
    protected void formatOptionValues(OptionsBuilder optionsBuilder) {
        final Options options = (Options) optionsBuilder.getOptionsObj();
        final Set<String> set = optionsBuilder.getSetOptions();
        
        // --------- print options ---------- 
        System.err.println("////////////////////////////////////////////////////////////");
        
        System.err.println(OptionsUtil.formatOptionValues(options, new CollectionUtil.Filter<String>() {
            @Override
            public boolean accept(String f) {
                Object v = OptionsUtil.getValue(options, f);
                if("noSkipping".equals(f) || "verbose".equals(f) || "debug".equals(f)) {
                    return (v==Boolean.TRUE);
                } else if("home".equals(f)) {
                    return options.debug;
                } else {
                    return set.contains(f);
                }
            } }));
        
        System.err.println("////////////////////////////////////////////////////////////");
        System.err.println("");
        
    }
    
    @Override
    protected void init(DorriRia dorriria) throws Exception {
        // super.init must run first, because addRepos reads the context through getDorriRia.
        // releaseContext must exist before interpretFileOptions, because addRepos and go write
        // into it.
        super.init(dorriria);
        releaseContext = new DorriRiaContext(dorriria);
        releaseContext.addParents(dorriria.context);
        
        interpretFileOptions(fileOptions);
    }
    
    private void addRepos(List<CmnXml.Repository> repos) throws DorriRiaException {
        // The "workspace" repository is always registered, ahead of any repository from the file.
        // Like "local", it has no repository when the home is not a working copy.
        AbstractWorkingCopy wc = getDorriRia().getWorkspaceWorkingCopy();
        releaseContext.addNamedRepository("workspace", wc==null ? null : wc.getRepository(), null);
        for(CmnXml.Repository r : repos) {
            releaseContext.addRepository(r);
        }
    }
    
    private OptXml.Select getSelect(Options options) throws DorriRiaException {
        // The command-line fields become the root prototype that every select in the options file
        // is cloned over.
        OptXml.Select r = new OptXml.Select();
        r.elementType = options.elementType;
        r.org = options.org;
        r.name = options.name;
        r.artifact = options.artifact;
        r.tag = options.tag;
        r.branch = options.branch;
        r.revision = options.revision;
        r.confs = options.confs;
        return r;
    }
    
    /**
     * Recursive. Each select is cloned over its parent prototype, so nested selects inherit the
     * fields they leave unset. Only leaves that name an element (selects with no subSelects) add a Select. If
     * no version is given it defaults to trunk head. Example: two top-level selects, the first
     * with two subSelects and the second with none, yield three Selects.
     */
    private void addKeys(List<OptXml.Select> selects, OptXml.Select prototype) throws DorriRiaException {
        // Without an options file the list is empty, so the command-line prototype alone yields
        // one Select when name is set and none when it is not.
        if(selects.size()==0 && prototype.name!=null) {
            Version version = DorriRiaUtil.asVersion(prototype, Version.TRUNK_HEAD);
            KeyE ekey = new KeyE(prototype.elementType,"project",prototype.org,prototype.name,version);
            KeyC cekey = new KeyC(ekey, new ConfKey(prototype.confs));
            selected.add(new Select(prototype.source,cekey,prototype.artifact));
        } else {
            for(OptXml.Select selDef : selects) {
                OptXml.Select prototype2 = prototype.clone(selDef);
                addKeys(selDef.subSelects,prototype2);
            }
        }
    }
    
    private void interpretFileOptions(OptXml.DorriRiaReleaseOptions fileOptions) throws DorriRiaException {
        // Starts empty so that addKeys still runs on the command-line prototype when there is no
        // file. In that case addRepos is not called, so "workspace" is not registered.
        List<OptXml.Select> selects = CollectionUtil.EMPTY_LIST;
        
        if(fileOptions!=null) {
            addRepos(fileOptions.repositories);
            selects = fileOptions.selects;
        }
        addKeys(selects, getSelect(options));
        
        // Zero selects is an error: for example, no name on the command line and no select in the
        // file.
        if(selected.size()==0) {
            throw DorriRiaException.newBadRequest("No element selected - set org,name ... etc. or  <select/> in options file ");
        }
    }
    
    @Override
    public void go() throws Exception {
        // 0. set up repos
        releaseContext.addRepository(new RepositoryRef(releaseContext,"local") {
            @Override
            protected IRepository locateRepository() throws DorriRiaException {
                return ReleaseRunner.this.useRepo(ReleaseRunner.this.getLogger(),
                        ReleaseRunner.this.getDorriRia().getWorkspaceWorkingCopy(), "_dorriria");
            }
        });
        
        // 1. resolve
        selectedElementCs = new LinkedHashMap<Select, ElementC>(selected.size());
        
        for(Select select: selected) {
            // Each Select is resolved in order and stored under that Select, which the copy steps
            // use later to find its ElementC.
            selectedElementCs.put(select, resolveTop(select));
        }
        
        BuildPlan plan = new ReleaseBuildPlan(getDorriRia(),selectedElementCs.values());
        
        // Source mode fetches sources and then copies each selection's source tree; otherwise the
        // release is built and copyReleases runs.
        if(options.source) {
            go(plan,Task.fetch_source);
        } else {
            go(plan,Task.build_release);
        }
        
        // 2. copy release
        if(options.source) {
            for(Select s : selected) {
                // sourceReleaseName throws unless exactly one element is selected, so source mode
                // works only with a single select.
                copySource(s.key.ekey);
            }
        } else {
            copyReleases();
        }
    }
    
    private Element resolveTop(String source,KeyE key) throws Exception {
        
        // 1. ================ select repository ===============
        RepositoryRef repoRef;
        // With no named source the repository is guessed from the workspace; otherwise it is
        // looked up by name in releaseContext.
        if(source==null) {
            repoRef = guessInitialSourceRepository(key);
        } else {
            repoRef = releaseContext.lookupRepository(source);
        }
        
        // 2. ================ select org ===============
        {
            // An empty org is filled from the repository's default org. When no repository was
            // found, the org stays empty.
            if(StringUtil.isEmptyString(key.org)) {
                if(repoRef!=null) {
                    key = key.withOrg(repoRef.expectDefaultOrg());
                }
            }
        }
        
        // 3. ================ select revision ===============
        Version v = key.version;
        // A head version is pinned to the workspace's current head revision of the source
        // repository, keeping its branch. Example: head on branch b becomes a revision on b with
        // the number logged after "head -> ".
        if(v.isHead()) {
            AbstractSourceRepository srepo = repoRef.getContext().expectSourceRepo(key);
            String revision = getDorriRia().getWorkspaceHeadRevision(srepo);
            log("");
            log("head -> "+revision);
            log("");
            v = Version.newRevision(v.getBranch(), revision);
            key = key.withVersion(v);
        }
        
        // 4. ================ resolve element ===========
        return getDorriRia().resolveLibraryPart(repoRef, key);
    }
    
    private ElementC resolveTop(Select select) throws Exception {
        // The element is resolved without configuration, and then the Select's conf subkey picks
        // the configured part.
        Element el = resolveTop(select.source,select.key.ekey);
        ConfKey subKey = select.key.subkey;
        return el.getCPart(subKey);
    }
    
    private IRepository useRepo(ILogger logger, AbstractWorkingCopy wc, String path) throws DorriRiaException {
        // Returns the working copy's repository, or null, logging which one applies, when there is
        // no working copy.
        if(wc!=null) {
            IRepository r = wc.getRepository();
            logger.log("... using location [workspace]/"+path+" to locate repository");
            logger.log("Repository: "+r);
            return r;
        } else {
            logger.log("[workspace]/"+path+" exists, but not linked to a repository");
            return null;
        }
    }
    
    /**
     * Caches repositories by URI, so a repository guessed for several selects is registered in
     * releaseContext only once.
     */
    private Map<String,RepositoryRef> projectRepos = new HashMap<String,RepositoryRef>();
    
    private RepositoryRef guessInitialSourceRepository(KeyE key) throws Exception {
        ILogger logger = getLogger().newSubLogger("Guess initial repository");
        logger.log("No repository supplied, attempting to guess repository");
        logger.log("");
        // Looks for the element in the workspace under any branch with the revision "working". If
        // it is not found, or not linked to a repository, the guess falls back to "local".
        Element workspaceElement = getDorriRia().resolveWorkspaceElement(key.withVersion(Version.newRevision("[any]","working")));
        if(workspaceElement!=null) {
            IRepository r = useRepo(logger, workspaceElement.getWorkingCopy(), workspaceElement.getDirectory().getName());
            if(r==null) {
                return releaseContext.getRepository("local");
            }
            String uri = r.getUri();
            
            RepositoryRef ref = projectRepos.get(uri);
            if(ref==null) {
                ref = releaseContext.addNamedRepository(uri, r, null);
                projectRepos.put(uri,ref);
            }
            return ref;
        } else {
            logger.log("... "+key+" not in workspace");
            return releaseContext.getRepository("local");
        }
    }
    
    private String sourceReleaseName() {
        // Only one selected element is accepted. A Product supplies its own source file name; any
        // other element uses its full name and version.
        if(selected.size()!=1) {
            throw new Error("Multiple released elements for source release not supported");
        } else {
            Element p = selectedElementCs.get(selected.get(0)).element;
            if(p instanceof Product) {
                return ((Product)p).releaseSourceFileName();
            } else {
                return p.key.fullnameAndVersion();
            }
        }
    }
    
    
    
    /**
     * Layout: releaseDir/_dorriria/library/dorriria holds each resolved element's meta directory, plus
     * its project directory when it is a source element. releaseDir/_dorriria/seed holds the seed
     * version and build.xml. The tree is zipped as <name>-source.zip next to releaseDir.
     */
    void copySource(KeyE key) throws Exception {
        DorriRia dorriria = getDorriRia();
        
        String sourceReleaseName = sourceReleaseName();
        
        File releaseDir = new File(options.outputDirectory,sourceReleaseName()); 
        log("");
        log("Releasing to library: "+dorriria.formatAsDisplayPath(releaseDir));
        // prep seed
        File library = new File(releaseDir,"_dorriria/library/dorriria");
        File seed = new File(releaseDir,"_dorriria/seed");
        library.mkdirs();
        seed.mkdirs();
        
        // prep source
        for(Element e : dorriria.getResolvedLibraryElements()) {
            // Only elements that have a meta directory are copied. Each is placed under its key's
            // subdirectory of the library, and source elements also get their project directory
            // copied there.
            if(e.hasMetaDirectory()) {
                File releasePartDir = e.key.getSubDirectory(library);
                releasePartDir.mkdirs();
                
                // copy release
                File builtMeta = e.getMetaDirectory();
                FileUtil.copyToDir(builtMeta, releasePartDir);
                // copy src
                if(e instanceof Element) {
                    if(e.isSource()) {
                        File builtSource = e.getProjectDirectory();
                        FileUtil.copyToDir(builtSource, releasePartDir);
                    }
                } 
            }
        }
        FileUtil.copyToDir(dorriria.getFile("seed/version"),seed);
        FileUtil.copyToDir(dorriria.getFile("seed/build.xml"),seed);
        
        // zip
        File archive = new File(options.outputDirectory,sourceReleaseName+"-source.zip");
        log("Archiving library as: "+dorriria.formatAsDisplayPath(archive));
        
        // The tree is zipped and then deleted, so only the archive remains in the output
        // directory.
        ZipUtil.zipDirectoryIncludeName(archive, releaseDir);
        
        // delete all
        FileUtil.deleteDir(releaseDir);
    }
    
    // cp
    private void doCopy(File f, File toDir) throws IOException {
        // Logs each copied file with a "<-" prefix before copying it into toDir.
        log("  <-"+getDorriRia().formatAsDisplayPath(f));
        FileUtil.copyToDir(f, toDir);
    }
    
    private void copyToReleaseLib(File releaseLib, ElementC builtElementC) throws IOException {
        Element builtPart = builtElementC.element;
        // The element metadata file is named after the element type. build-plugin.xml is copied
        // only if it exists.
        File builtMeta = new File(builtPart.getMetaDirectory(),DorriRiaUtil.elementType2xmlName(builtPart.getType()));
        File builtPlugin = new File(builtPart.getMetaDirectory(), "build-plugin.xml");
        // copy
        
        File releasePartDir = builtPart.key.getSubDirectory(releaseLib);
        File releaseReleaseDir = new File(releasePartDir,"release");
        File releaseMetaDir = new File(releasePartDir,"meta");
        releaseReleaseDir.mkdirs();
        releaseMetaDir.mkdirs();
        
        // Every entry of the built release directory is copied into the part's "release"
        // directory, and the metadata goes into its "meta" directory.
        for( File f : builtPart.getReleaseDirectory().listFiles()) {
            doCopy(f,releaseReleaseDir);
        }
        doCopy(builtMeta, releaseMetaDir);
        if(builtPlugin.exists()) {
            doCopy(builtPlugin, releaseMetaDir);
        }
    }
    
    void copyReleases() throws Exception {
        // -- copy to release lib ---
        File releaseLib = options.outputLibrary;
        // The library copy and the directory copy are independent: each runs only when its option
        // is set, so a run can do both, one or neither.
        if(releaseLib!=null) {
            log("");
            log("Releasing to library: "+getDorriRia().formatAsDisplayPath(releaseLib));
            // contents of the complete library, from the release modules
            ModuleDeps.GathererOfReleases gatherer = new ModuleDeps.GathererOfReleases();
            // While gathering, dependencies that are subsumed or that match ModuleC.NOAPI are
            // ignored.
            gatherer.setContinueRule(new ModuleDeps.RecurseRule() {
                @Override
                public boolean ignore(ModuleDeps.ModuleDep md) {
                    if (md.subsumed) {
                        return true;
                    }
                    if (ModuleC.NOAPI.match(md.key)) {
                        return true;
                    }
                    return false;
                }
            });

            for(Select s : selected) {
                // always do main dependencies
                ElementC elementC = selectedElementCs.get(s);
                // Only Module elements contribute their main-scope dependencies. This rule ignores
                // only subsumed dependencies.
                if(elementC.element instanceof Module) {
                    ModuleDeps deps = (ModuleDeps) elementC.getDependencies(Scope.MAIN);
                    deps.doDeepGather(gatherer, new ModuleDeps.RecurseRule() {
                        @Override
                        public boolean ignore(ModuleDeps.ModuleDep md) {
                            if (md.subsumed) {
                                return true;
                            }
                            return false;
                        }
                    });
                }
                
                // Each selected element's own releases are added whether or not it is a Module.
                Collection<ElementRelease> ers = elementC.iterateReleases();
                for(ElementRelease er : ers) {
                    gatherer.releases.add(er);
                }

            }

            // Deduplicates by ElementC, so an element that contributes several releases is copied
            // only once. The HashSet leaves the copy order undefined.
            Set<ElementC> elementCs = new HashSet<ElementC>();
            for(ElementRelease r : gatherer.releases) {
                elementCs.add(r.cElement);
            }
            
            for(ElementC elementC : elementCs) {
                copyToReleaseLib(releaseLib, elementC);
            }
        }           
        
        // --- copy to releases -----
        File releaseDir = options.outputDirectory;
        // A relative output directory is resolved against home. Example: "out" with home
        // /w/_dorriria gives /w/_dorriria/out.
        if(releaseDir!=null && !releaseDir.isAbsolute()) {
            releaseDir = new File(options.home,releaseDir.getPath());
        }
        
        // The directory is created even when no selection is a product.
        if(releaseDir!=null) {
            releaseDir.mkdirs();
            log("");
            log("Copying released components to "+getDorriRia().formatAsDisplayPath(releaseDir));
            for(Select select:selected) {
                ElementC elementC = selectedElementCs.get(select);
                // Only product selections copy artifact files; other selections put nothing in the
                // output directory.
                if(elementC instanceof ProductC) {
                    Collection<ProductRelease> prs = (Collection) ((ProductC)elementC).iterateReleases();
                    for(ProductRelease release: prs) {
                        doCopy(release.artifactFile,releaseDir);
                    }
                }
            }
        }
        
    }
    
    @Override
    public String getKey() {
        // This key tags the planning backtrace frame in buildActionList.
        return "release";
    }
}

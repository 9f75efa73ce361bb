/*
 * Builds a product's releases by turning each release artifact name into a tree of generators,
 * assembling that tree and copying the one file it yields to the release location. The constructor
 * creates an AssemblyVisitor from the product's project helper, set to this project's
 * configuration. Its callbacks map groups, assemblers, component products and module selections
 * onto ArtifactGenerator subclasses. buildRun asks the visitor for each release's target and
 * assembles it. Each generator caches its first result, and the visitor memoizes named targets, so
 * a target or input reached twice is built once.
 */
package dorriria.core;

import dorriria.api.IAssemblerArgument;
import dorriria.api.IEBuild;
import dorriria.api.IInputMap;
import dorriria.api.common.IElementKey;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.IPropertyMap;
import dorriria.base.DorriRiaException;
import dorriria.core.impl.Exclude;
import dorriria.core.impl.Input;
import dorriria.core.impl.InputMap;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.xml.PrdXml;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ProductBuildProject extends BuildProject<Product> {

    private final DorriRia dorriria;
    private final Product product;
    private final ProductC productC;

    /**
     * Visitor whose go(target) returns the generator tree for a named target. One instance serves
     * every release in buildRun, so its memo of named targets is shared across releases.
     */
    private final ProductProjectHelper.AssemblyVisitor<ArtifactGenerator> generatorFactory;

    public ProductBuildProject(ProductC elementC) {
        super(elementC);
        this.productC = elementC;
        this.product = elementC.element;
        this.dorriria = product.dorriria;
        final ProductProjectHelper phelper = product.getProjectHelper();
        final DorriRiaContext context = phelper.contextOfBuild;
        generatorFactory = phelper.new AssemblyVisitor<ArtifactGenerator>(getConfiguration()) {

            @Override
            ArtifactGenerator visitGroup(String path, PrdXml.AssemblyGroup group, List<ArtifactGenerator> members) {
                // A one-member group adds no wrapper. Since subpath keeps the group's path when
                // the size is 1, the member already carries that path.
                if (members.size()==1) return members.get(0);
                return new AssemblyGroup(path, members);
            }
            
            @Override
            ArtifactGenerator visitAssembler(String path, PrdXml.Assembler assemblerXml, Map<String,ArtifactGenerator> inputs) throws DorriRiaException {
                // The build context is searched with the computed path as local key, so the path
                // must match how getBuildDependencies keyed the assembler. A def of any other kind
                // fails the cast.
                AssemblerDef adef = (AssemblerDef) context.expectBuildPluginDefByLocalKey(path);
                AssemblerInstance ainstance = adef.instantiate(productC.getConfiguration());
                return new AssemblerGenerator(path, ainstance, inputs);
            }

            @Override
            ArtifactGenerator visitProduct(String path, PrdXml.Product component) throws DorriRiaException {
                ProductDeps deps = productC.getDependencies();
                // Component deps are keyed by the same path, so an entry must already be
                // registered under it via ProductDeps.addComponent.
                ProductDeps.ComponentDep dep = deps.components.get(path);
                ProductRelease release = (ProductRelease) dep.cElement.expectRelease(dep.artifact);
                return new ComponentSelect(path, release);
            }

            @Override
            ArtifactGenerator visitModuleSelection(String path, PrdXml.ModuleSelection ms) throws DorriRiaException {
                Exclude excludes = Exclude.newExclude(ms.excludes);
                ProductDeps deps = productC.getDependencies();
                ProductDeps.ModuleSelectionDep dep = deps.moduleSelections.get(path);
                // The artifact attribute is a comma-separated type list, e.g. "jar,src" gives
                // {"jar","src"}; split does not trim, so spaces stay in the names.
                String[] artifactTypes = ms.artifact.split(",");
                Collection<File> artifacts = dep.getArtifacts(excludes, artifactTypes);
                return new ModuleSelectionInstance(path, artifacts);
            }
        };
    }
    
    @Override
    public long releaseLastModified() {
        // With no releases or no files, the result stays Long.MIN_VALUE.
        long r = Long.MIN_VALUE;
        for (ElementRelease release : productC.getReleases().values()) {
            for (File f : release.getFiles()) {
                r = Math.max(r, FileUtil.deepLastModified(f));
            }
        }
        return r;
    }

    @Override
    public void buildRun() throws Exception {
        for (String artifact :  productC.getReleases().keySet()) {
            ProductRelease release = productC.getRelease(artifact);
            // The release artifact name doubles as the target name, so each release needs a
            // <target> of that name or expectTarget raises a configuration problem.
            ArtifactGenerator releaseGenerator = generatorFactory.go(artifact);
            Collection<File> artifacts = releaseGenerator.assemble(dorriria);
            // A release takes exactly one file. For example, a group of two assemblers yielding
            // one file each gives size 2 and is rejected here.
            if (artifacts.size()!=1) throw DorriRiaException.newConfProblem("Expected single artifact from release "+artifact+", got "+artifacts.size());
            File built = artifacts.iterator().next();

            final ILogger logger = dorriria.logger;
            logger.log("releasing '"+artifact+"'");
            logger.log("    "+dorriria.formatAsDisplayPath(built));
            logger.log(" -> "+dorriria.formatAsDisplayPath(release.artifactFile));

            // Copied, not moved, so the built file stays in the intermediate directory.
            FileUtil.copy(built, release.artifactFile);
        }
    }

    /**
     * Node of the generator tree. assemble runs assemble_ once and keeps the result. A null result
     * or an exception leaves the cache empty, so the next call runs assemble_ again.
     */
    abstract class ArtifactGenerator {
        protected final String path;
        private final File outputDir;

        public ArtifactGenerator(String path) {
            this.path=path;
            // Output directory is the intermediate directory plus the path, e.g. path
            // "dist_2/then" gives <intermediate>/dist_2/then. It is created only by useOutputDir.
            this.outputDir = new File(getIntermediateDirectory(), path);
        }
        private Collection<File> artifacts = null;
        final Collection<File> assemble(DorriRia dorriria) throws Exception {
            if (this.artifacts==null) {
                this.artifacts = assemble_(dorriria);
            }
            return this.artifacts;
        }

        abstract Collection<File> assemble_(DorriRia dorriria) throws Exception;

        public File useOutputDir() {
            outputDir.mkdirs();
            return outputDir;
        }
        
        @Override
        public String toString() {
            return path+" - "+getClass().getSimpleName();
        }
    }    

    class AssemblyGroup extends ArtifactGenerator {
        final List<ArtifactGenerator> generators;

        AssemblyGroup(String path, List<ArtifactGenerator>  generators) {
            super(path);
            this.generators = generators;
        }

        @Override
        public Collection<File> assemble_(DorriRia dorriria) throws Exception {
            // Member outputs are concatenated in member order. Duplicates are kept.
            Collection<File> r = new ArrayList(generators.size());
            for (ArtifactGenerator g : generators) r.addAll(g.assemble(dorriria));
            return r;
        }
    }

    class AssemblerGenerator extends ArtifactGenerator {
        final AssemblerInstance instance;

        final Map<String, ArtifactGenerator> inputGenerators;

        public AssemblerGenerator(String path, AssemblerInstance instance, Map<String, ArtifactGenerator> inputGenerators)  throws DorriRiaException {
            super(path);
            this.instance = instance;
            this.inputGenerators = inputGenerators;
        }

        @Override
        public Collection<File> assemble_(final DorriRia dorriria) throws Exception {
            // Every input is assembled before the assembler runs, in the map's iteration order,
            // which recurseInputs makes declaration order. An unnamed input sits under a null key.
            InputMap inputs = new InputMap();
            for (String key : inputGenerators.keySet()) {
                ArtifactGenerator generator = inputGenerators.get(key);
                Collection<File> files = generator.assemble(dorriria);
                inputs.put(key, new Input(key, files));
            }
            IAssemblerArgument arg = new IAssemblerArgument() {
                @Override
                public IEBuild getDorriRia() {
                    return dorriria;
                }
                @Override
                public ILogger getLogger() {
                    // Each call builds a new sub-logger named after the instance key, so the one
                    // primed below is not the one a later call returns.
                    return dorriria.logger.newSubLogger("Assembler/"+instance.key);
                }
                @Override
                public IPropertyMap getPropertyMap() {
                    return instance.properties;
                }
                @Override
                public IInputMap getInputMap() {
                    return inputs;
                }
                @Override
                public File getOutputDirectory() {
                    // The directory is created the first time the assembler asks for it.
                    return useOutputDir();
                }
                @Override
                public Date getLastCommitDate() {
                    return product.getLastCommitDate();
                }
                @Override
                public IElementKey getProductKey() {
                    return product.key;
                }

                @Override
                public String getReleaseFileName() {
                    return productC.getReleaseFileName(path);
                }
            };
            IPropertyMap props = arg.getPropertyMap();
            final ILogger logger = arg.getLogger();
            // The properties are logged under a provisional heading before the assembler is
            // invoked.
            logger.prime();
            logger.setProvisionalHeading("Properties");
            for (String k : props.listKeys()) {
                Object v = props.get(k);
                logger.log("    "+k+": "+v);
            }
            return instance.assembler.assemble(arg);
        }
    }
    
    class ModuleSelectionInstance extends ArtifactGenerator {
        final Collection<File> artifacts;
        public ModuleSelectionInstance(String path, Collection<File> artifacts) {
            super(path);
            this.artifacts = artifacts;
        }
        
        @Override
        Collection<File> assemble_(DorriRia dorriria) {
            // The files were already gathered when the visitor built this node, so assembling does
            // no work.
            return artifacts;
        }
    }

    class ComponentSelect extends ArtifactGenerator {
        final ProductRelease release;
        ComponentSelect(String path, ProductRelease release) {
            super(path);
            this.release=release;
            // The field is assigned first, but a null release still aborts construction.
            if (release==null) throw new NullPointerException();
        }
        
        @Override
        Collection<File> assemble_(DorriRia dorriria) throws Exception {
            return CollectionUtil.singletonList(release.artifactFile);
        }
    }
    

}

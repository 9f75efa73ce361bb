/*
 * Works out where a module's source and generated folders live, loads its build metadata and finds
 * the files its build plugins need. The folder layout is chosen once per helper, by whether a
 * `src_main` directory exists, and every folder path then uses it. Build metadata is fetched
 * lazily and cached, and its builders are keyed by position. The static lookups search a project's
 * build dependencies or an element's checked-in dependencies. The nested abstract base captures a
 * project, a scope and a builder instance when it is built, and answers a builder's questions from
 * them.
 */
package dorriria.core;

import dorriria.api.IModuleBuildProject;
import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.BuildPluginException;
import dorriria.api.plugin.IPropertyMap;
import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.compat.BuilderSignature;
import dorriria.compat.IBuilderArgumentInCompat;
import dorriria.core.conf.ConfMapping;
import dorriria.core.impl.ConfKey;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.util.NameTemplate;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.version.DorriRiaVersion;
import dorriria.xml.ModXml;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ModuleProjectHelper extends ProjectHelper
{
    private final Module module;

    ModuleProjectHelper(Module module)
    {
        super(module);

        this.module = module;
    }

    private Boolean singleFolderLayout = null;

    /**
     * The result is cached after the first call, so a `src_main` directory created later does not
     * change the layout for this helper.
     */
    private boolean isSingleFolderLayout()
    {
        if (singleFolderLayout == null)
        {
            singleFolderLayout = new File(module.getProjectDirectory(), "src_main").exists();
        }

        return singleFolderLayout;
    }

    private static final FilenameFilter FILTER_HIDDEN = new FilenameFilter()
    {
        @Override
        public boolean accept(File dir, String name)
        {
            return !name.startsWith(".");
        }
    };

    /**
     * Lists the non-hidden entry names under `src/<scope>`, or returns an empty set when that
     * directory is missing; this path does not depend on the single-folder layout.
     */
    public Collection<String> listSourceArtifacts(Scope scope)
    {
        File dir = new File(module.getProjectDirectory(), "src/" + scope);
        if (dir.isDirectory())
            return CollectionUtil.newSet(dir.list(FILTER_HIDDEN));
        else
            return CollectionUtil.EMPTY_SET;
    }


    /** Return the source directory for a specific scope and artifact type */
    public File getSrcDirectory(Scope scope, String type)
    {
        return new File(module.getProjectDirectory(), this.getSrcFolder(false, scope, type));
    }

    public String getSrcFolder(boolean gen, Scope scope, String type)
    {
        return getSrcFolder(gen ? "gen" : "src", scope, type);
    }

    /**
     * In the single-folder layout the type is dropped. For example, kind "gen" and type "java"
     * give `gen_<scope>` in that layout and `gen/<scope>/java` otherwise.
     */
    public String getSrcFolder(String kind, Scope scope, String type)
    {
        if (isSingleFolderLayout())
            return kind + "_" + scope;
        else
            return kind + "/" + scope + "/" + type;
    }

    private Module module()
    {
        return module;
    }

    private ModXml.DorririaModuleBuild buildXml;

    @Override
    public ModXml.DorririaModuleBuild getBuildXml() throws DorriRiaException
    {
        // The metadata must already have been parsed; after the first successful call the result
        // is cached.
        if (buildXml == null)
            this.buildXml = (ModXml.DorririaModuleBuild) module.expectMetaAlreadyParsed(MetaType.MODULE_BUILD);
        return buildXml;
    }

    @Override
    public Map<Object, ? extends ModXml.Builder> getBuildDependencies(ConfKey subKey) throws DorriRiaException
    {
        // Keys are Integer positions 0, 1, 2 and so on, in declaration order, which the
        // LinkedHashMap keeps; subKey is not used.
        Map<Object, ModXml.Builder> map = new LinkedHashMap<Object, ModXml.Builder>(getBuildXml().builders.size());
        int i = 0;
        for (ModXml.Builder builder : getBuildXml().builders)
            map.put(i++, builder);
        return map;
    }

    /**
     * Return for a builder jar the corresponding dependency.
     * Relies on the various delivery modes that are possible.
     * @param project The project whose build dependencies are searched
     * @param scope The scope of the build dependencies
     * @param artifactType The artifact type to search for, corresponding to the meta folder in the dependency.
     * @param jar The build dependency jar file
     * @return the corresponding file, or null, if not found.
     */
    public static File getCorespondingBuildDependency(IModuleBuildProject project, Scope scope, String artifactType, File jar)
    {
        // Two places are tried, both made canonical before the lookup. For a jar at
        // `/r/main/tool.jar` and artifact type "res", the first is `/r/res`; the second is
        // `/r/res.group/` plus the jar name without its suffix, plus the artifact type's suffix if
        // FileUtil finds one.
        Collection<File> lookup = project.getBuildDependencies(scope, artifactType);
        File attempt = FileUtil.canonicalFile(new File(jar.getParentFile(), "../" + artifactType));
        if (lookup.contains(attempt))
        {
            return attempt;
        }
        String filename = FileUtil.removeSuffix(jar.getName());
        String suffix = FileUtil.fileSuffix(artifactType);
        if (suffix != null)
            filename += "." + suffix;
        attempt = FileUtil.canonicalFile(new File(jar.getParentFile(), "../" + artifactType + ".group/" + filename));
        if (lookup.contains(attempt))
        {
            return attempt;
        }
        return null;
    }

    /**
     * The cast requires a module element. The result includes checked-in dependencies inherited
     * from parent scopes, because getCheckedInDeps concatenates them. A null type returns them
     * all.
     */
    public static Collection<File> getCheckedInArtifacts(ElementC cElement, Scope s, String type)
    {
        ModuleDeps mcdeps = (ModuleDeps) cElement.getDependencies(s);
        Iterable<ModuleDeps.CheckedInDep> deps = mcdeps.getCheckedInDeps();
        Collection<File> r = new ArrayList<File>();
        for (ModuleDeps.CheckedInDep d : deps)
        {
            if (type != null && !type.equals(d.type))
                continue;
            r.add(d.getFile());
        }
        return r;
    }

    public String getJavaVersion()
    {
        return module().getJavaVersion();
    }

    @Override
    public BuilderDef newBuildPluginDef(Module module, ConfMapping mapping, List props)
    {
        BuilderSignature signature = module.buildPlugin.getBuilderDef();
        return new BuilderDef(module, mapping, signature, props);
    }

    /**
     * Holds the state a builder sees; every field is fixed when the argument is constructed.
     */
    abstract static class AbstractBuilderArgument implements IBuilderArgumentInCompat
    {
        final String filePrefix;
        final Project<Module> project;
        final ElementC<Module> cModule;
        final Module module;
        final String builderName;
        final IPropertyMap props;
        final Scope scope;

        AbstractBuilderArgument(Project<Module> project, Scope scope, BuilderInstance bi) throws BuildPluginException, DorriRiaException
        {
            // The project must also implement IModuleBuildProject, or this cast throws.
            this.filePrefix = ((IModuleBuildProject) project).filePrefix();

            this.project = project;
            this.cModule = project.cElement;
            this.module = cModule.element;
            this.builderName = bi.name();

            this.props = bi.props;
            this.scope = scope;
        }

        @Override
        public DorriRiaVersion getTargetVersion()
        {
            return module.getDeclaration().getDorriRiaVersion();
        }

        public abstract File getExportDirectory(String type);

        @Override
        public DorriRia getDorriRia()
        {
            return module.dorriria;
        }

        @Override
        public ILogger getLogger()
        {
            // Each call creates a new sub-logger named after the builder.
            return getDorriRia().logger.newSubLogger("Builder/" + builderName);
        }

        @Override
        public IPropertyMap getPropertyMap()
        {
            return props;
        }

        @Override
        public Scope getScope()
        {
            return scope;
        }


        /**
         * Adds the source directory first and the generated directory second, and adds each one
         * only if it exists; the list may be empty.
         */
        @Override
        public List<File> getInputDirs(String artifactType)
        {
            List<File> r = new ArrayList<File>(2);
            ModuleProjectHelper phelper = module.getProjectHelper();

            File srcDir = project.getProjectFile(phelper.getSrcFolder("src", scope, artifactType));
            if (srcDir.exists())
                r.add(srcDir);

            File genDir = getGenDirectory(artifactType);
            if (genDir != null && genDir.exists())
                r.add(genDir);

            return r;
        }

        @Override
        public Collection<File> getCheckedInArtifacts(String type)
        {
            return ModuleProjectHelper.getCheckedInArtifacts(cModule, scope, type);
        }

        @Override
        public String getArchiveName(String suffix)
        {
            try
            {
                // The template is the module's full name, optional parts filled from the
                // configuration and version, then the given suffix.
                NameTemplate nt = NameTemplate.parse(module.key.fullname()
                    + "{-|confs}{-|version}" + "." + suffix);
                return nt.apply(DorriRiaUtil.newNameTemplateModel(module.key.version, cModule.getConfiguration()));
            }
            catch (DorriRiaException e)
            {
                // The template is built from fixed text around the module name, so a parse failure
                // is wrapped in an Error instead of being declared.
                throw new Error(e); // Can't happen
            }
        }

        @Override
        public FileFilter getFileFilter()
        {
            return DorriRiaUtil.getFileFilter(project.cElement.element.getRepository());
        }
    }
}

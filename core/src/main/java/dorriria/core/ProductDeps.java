/*
 * Dependency set of a product. Beyond the builders inherited from ElementDeps, it holds component
 * products and module selections, both keyed by their path in the assembly tree. lastModified
 * takes the latest main-scope modification over builders, components and each module of each
 * selection. ModuleSelectionDep resolves its files by a deep walk of module dependencies.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.core.impl.Exclude;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ProductDeps extends ElementDeps {
    public final Map<String,ComponentDep> components = new HashMap<>();
    public final Map<String,ModuleSelectionDep> moduleSelections = new HashMap<>();

    public void addComponent(ComponentDep dep) {
        // Keyed by the assembly path that ProductBuildProject later looks up. A second dep with
        // the same key replaces the first.
        components.put(dep.key, dep);
    }
    
    public void addModuleSelection(ModuleSelectionDep dep) {
        moduleSelections.put(dep.key, dep);
    }
    
    @Override
    public long lastModified() {
        // Stays Long.MIN_VALUE when all three collections are empty.
        long r = Long.MIN_VALUE;
        for (ModuleC m : builders.values()) {
            r = Math.max(r, m.lastModification(Scope.MAIN));
        }
        for (ComponentDep cd : components.values()) {
            r = Math.max(r, cd.cElement.lastModification(Scope.MAIN));
        }
        for (ModuleSelectionDep msd : moduleSelections.values()) {
            for (ElementC cp : msd.modules) {
                r = Math.max(r, cp.lastModification(Scope.MAIN));
            }
        }
        return r;
    }
    
    
    public static class ComponentDep {
        final String key;
        final ElementC<Product> cElement;
        final String artifact;

        public ComponentDep(String key, ElementC<Product> cElement, String artifact) {
            this.key = key;
            this.cElement = cElement;
            this.artifact = artifact;
        }        
    }

    public static class ModuleSelectionDep {
        final String key;
        final Collection<ModuleC> modules ;

        public ModuleSelectionDep(String key, Collection<ModuleC> modules) {
            this.key = key;
            this.modules = modules;
        }
        
        /**
         * For each module, the walk first gathers files of the given types from its main-scope
         * dependencies, skipping any dependency whose key matches the exclude. It then adds the
         * module's own release for each type. The same rule serves as both continue rule and walk
         * rule.
         */
        public Collection<File> getArtifacts(Exclude deepExclude, String[] artifactTypes) {
            ModuleDeps.RecurseRule rule = new ModuleDeps.RecurseRule() {
                @Override
                public boolean ignore(ModuleDeps.ModuleDep md) {
                    return deepExclude.match(md.key);
                }
            };

            ModuleDeps.GathererOfFiles gatherer = new ModuleDeps.GathererOfFiles(false, artifactTypes);
            gatherer.setContinueRule(rule);

            for (ElementC<Module> cElement : modules) {
                ModuleDeps mcdeps = (ModuleDeps) cElement.getDependencies(Scope.MAIN);
                mcdeps.doDeepGather(gatherer, rule);
                for (String type : artifactTypes) {
                    // Each type string is used as a release artifact name of the module.
                    ModuleRelease mr = (ModuleRelease) cElement.getRelease(type);
                    gatherer.add(mr);
                }
            }

            return gatherer.files;
        }
        
    }
}

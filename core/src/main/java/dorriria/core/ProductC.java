/*
 * Configured product element: it creates a ProductBuildProject and a plain workspace project and
 * holds ProductDeps supplied from outside via setDependencies. listReleases makes one
 * ProductRelease per artifact declared in the product declaration. Each file lands in the release
 * directory under a name derived from the selected configuration.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.core.conf.ConfMap;
import dorriria.core.impl.ConfKey;
import dorriria.xml.PrdXml;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProductC extends ElementC<Product> {

    public ProductC(Product component, ConfKey subKey, ConfMap confSelected) {
        super(component, subKey, confSelected);
    }
    
    @Override
    public BuildProject newBuildProject() {
        return new ProductBuildProject(this);
    }
    
    @Override
    public WorkspaceProject newEclipseProject() {
        return new WorkspaceProject<Product>(this) {
        };
    }
    
    /**
     * Null until setDependencies is called. Every getDependencies call returns this, whatever the
     * scope.
     */
    private ProductDeps dependencies;
    @Override
    public ProductDeps getDependencies(Scope scope) {
        return dependencies;
    }

    @Override
    public ProductRelease getRelease(String artifact) {
        // Null when no release has that artifact name. The cast assumes every release here is a
        // ProductRelease.
        return (ProductRelease) getReleases().get(artifact);
    }

    public ProductDeps getDependencies() {
        return getDependencies(Scope.MAIN);
    }
    
    public void setDependencies(ProductDeps dependencies) {
        this.dependencies = dependencies;
    }

    public String getReleaseFileName(String artifact) {
        return element.getArtifactName(artifact, getConfigurationSelected());
    }

    @Override
    public List<ProductRelease> listReleases() {
        PrdXml.DorririaProduct meta = element.getDeclaration();
        List<ProductRelease> r = new ArrayList(meta.artifacts.size());
        for (PrdXml.Artifact a : meta.artifacts) {
            // The file name depends on the selected configuration, so different configurations can
            // release the same artifact under different names.
            String filename = element.expectArtifactName(a.name, getConfigurationSelected());
            File file = new File(element.getReleaseDirectory(), filename);
            r.add(new ProductRelease(this, a.name, file));
        }
        return r;
    }

}

/*
 * One release of a product artifact: a single file, with the WorkMarker built on that same file,
 * returned by getFiles as a one-element array.
 */
package dorriria.core;

import dorriria.core.util.WorkMarker;

import java.io.File;

public class ProductRelease extends ElementRelease<Product> {

    public final File artifactFile;

    public ProductRelease(ProductC productC, String artifact, File artifactFile) {
        super(productC, artifact, new WorkMarker(artifactFile));
        this.artifactFile=artifactFile;
    }

    @Override
    public File[] getFiles() {
        return new File[] { artifactFile};
    }

}

/*
 * Base of projects for a configured element. Name, version, configuration and directories are
 * delegated to the ElementC and its element, while subclasses supply the build mode whose code
 * starts toString.
 */
package dorriria.core;

import dorriria.core.conf.ConfMap;
import dorriria.core.impl.BuildMode;
import dorriria.core.impl.Version;

import java.io.File;

/**
 * A project of a configured element.
 *
 * @param <P> element type
 */
public abstract class Project<P extends Element> {

    protected final ElementC<P> cElement;

    protected Project(ElementC<P> cElement) {
        this.cElement = cElement;
    }

    public P getPart() {
        return cElement.element;
    }

    public ConfMap getConfiguration() {
        return cElement.getConfiguration();
    }
    public ConfMap getConfigurationSelected() {
        return cElement.getConfigurationSelected();
    }
    
    public abstract BuildMode mode();

    public ElementC getCPart() {
        return cElement;
    }
    
    public String getName() {
        return getPart().getName();
    }

    public Version getVersion() {
        return getPart().getVersion();
    }

    public File getProjectFile(String path) {
        return new File(getPart().getProjectDirectory(), path);
    }

    public boolean isBuilt() {
        // Only checks that the release directory exists, not what it contains.
        return this.cElement.getReleaseDirectory().exists();
    }

    @Override
    public String toString() {
        return mode().code+" "+getPart().key+" "+getConfiguration();
    }

}

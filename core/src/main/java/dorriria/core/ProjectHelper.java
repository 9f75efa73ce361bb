/*
 * Per-element helper that creates a build-type DorriRiaContext at construction. It declares access
 * to the build XML, to the build plugin selections for a configuration key, and a factory for
 * plugin definitions. The no-argument getBuildDependencies passes a null ConfKey, which for
 * products means a walk without configuration.
 */
package dorriria.core;

import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfMapping;
import dorriria.core.impl.ConfKey;
import dorriria.xml.CmnXml;

import java.util.List;
import java.util.Map;

public abstract class ProjectHelper<X extends CmnXml.DorriRiaRoot> {

    public final DorriRiaContext contextOfBuild;
    
    final Element element;
    public ProjectHelper(Element element) {
        this.contextOfBuild = new DorriRiaContext(element, DorriRiaContext.Type.build);
        this.element = element;
    }
    
    public abstract CmnXml.DorriRiaRoot getBuildXml() throws DorriRiaException;

    public Map<Object,? extends CmnXml.SelectBuildPlugin> getBuildDependencies() throws DorriRiaException {
        return getBuildDependencies(null);
    }
    /**
     * The keys of the map are interpreted by the clients - they merely pass them around as object.
     */
    public abstract Map<Object,? extends CmnXml.SelectBuildPlugin> getBuildDependencies(ConfKey confKey) throws DorriRiaException;
        
    public abstract BuildPluginDef newBuildPluginDef(Module module, ConfMapping confMapping, List<CmnXml.Property> properties) ;


}

/*
 * Reads the product assembly XML, parsing it lazily once, and finds targets by name.
 * AssemblyVisitor walks a target's tree and calls overridable visit callbacks. go(target) memoizes
 * per visitor by name, and recurseGroupMembers visits member kinds in a fixed order: main ref,
 * refs, assemblers, products, module selections, ifs. Assembler inputs recurse as groups. The
 * paths computed here are the keys ProductBuildProject and ProductDeps use, so changing path rules
 * changes those lookups too.
 */
package dorriria.core;

import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.core.conf.ConfMap;
import dorriria.core.conf.ConfMapping;
import dorriria.core.impl.ConfKey;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.xml.PrdXml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProductProjectHelper extends ProjectHelper {

    final Product component;

    ProductProjectHelper(Product component) {
        super(component);
        this.component = component;
    }

    private PrdXml.DorririaProductAssembly buildXml;
    @Override
    public PrdXml.DorririaProductAssembly getBuildXml()
            throws DorriRiaException {
        if (buildXml==null) {
            // The metadata must already have been parsed; the cast result is kept for later calls.
            buildXml = (PrdXml.DorririaProductAssembly) component.expectMetaAlreadyParsed(MetaType.PRODUCT_ASSEMBLY);
        }
        return buildXml;
    }

    public List<PrdXml.Target> getTargetsXml() throws DorriRiaException {
        return getBuildXml().targets;
    }

    // Assemblers only - do not include modules
    @Override
    public Map<Object,? extends PrdXml.Assembler> getBuildDependencies(ConfKey subKey)
            throws DorriRiaException {
        final Map<Object,PrdXml.Assembler> map = new HashMap<>(10); 
        // A null subKey means no configuration, so both branches of each <if> are walked and
        // assemblers under either are collected. The map keys are the assembler path strings.
        new AssemblyVisitor<Object>(subKey==null ? null : subKey.conf){

            @Override
            public Object visitAssembler(String path, PrdXml.Assembler assembler, Map inputs) {
                map.put(path, assembler); 
                return null;
            }

        }.goAll();
        return map;
    }

        
    PrdXml.Target expectTarget(String target) throws DorriRiaException {
        for (PrdXml.Target t : getTargetsXml()) {
            // The first target with a matching name wins.
            if (target.equals(t.name)) return t;
        }
        throw DorriRiaException.newConfProblem("Bad reference, no <target> for ref: "+target);
    }
    
    abstract class AssemblyVisitor<R> {
        final ConfMap configuration;
        AssemblyVisitor() {
            this(null);
        }
        AssemblyVisitor(ConfMap configuration) {
            this.configuration = configuration ;
        }

        boolean hasConfiguration() {
            if (this.configuration!=null) return true;
            return false;
        }

        void goAll() throws DorriRiaException {
            for (PrdXml.Target t : getTargetsXml()) go(t.name);                
        }
        R go(String target) throws DorriRiaException {
            return recurseNamed(target);
        }

        R visitProduct(String path, PrdXml.Product component) throws DorriRiaException {
            return null;
        }

        R visitModuleSelection(String path, PrdXml.ModuleSelection moduleSelection) throws DorriRiaException {
            return null;
        }

        R visitAssembler(String path, PrdXml.Assembler assembler, Map<String,R> inputs) throws DorriRiaException {
            return null;
        }

        R visitGroup(String path, PrdXml.AssemblyGroup group, List<R> members) throws DorriRiaException {
            return null;
        }

        /**
         * Memo by target name: a target referenced from several places is walked once, and each
         * later reference gets the same result object. The entry is stored only after the target's
         * subtree returns.
         */
        Map<String,R> norecurse = new HashMap<>();
        R recurseNamed(String name) throws DorriRiaException {
            if (norecurse.containsKey(name)) {
                return norecurse.get(name);
            } else {
                R r = recurseGroup(name, expectTarget(name));
                norecurse.put(name,r);
                return r;
            }
        }

        /**
         * A single-member group reuses its path; otherwise "_" and the index are appended. For
         * example, path "dist", size 3, i 2 gives "dist_2".
         */
        private String subpath(int size, String path, int i) {
            if (size==1) return path;
            return path + "_"+i;
        }
        
        R recurseGroup(String path, PrdXml.AssemblyGroup group) throws DorriRiaException {
                return visitGroup(path, group, recurseGroupMembers(path, group));
        }
        
        List<R> recurseGroupMembers(String path, PrdXml.AssemblyGroup group) throws DorriRiaException {
                int size = group.count();
                List<R> r = new ArrayList(size);

                int i =0;
                // The index counts refs too, so the first assembler after a main ref gets index 1,
                // e.g. "dist_1" when count() exceeds 1.
                if (group.ref!=null) {
                    i++;
                    r.add( recurseNamed(group.ref));
                }

                for (PrdXml.Ref ref : group.refs) {
                    i++;
                    r.add( recurseNamed(ref.name));
                }

                for (PrdXml.Assembler ass : group.assemblers) {
                    String path2 = subpath(size, path, i++);
                    r.add( visitAssembler(path2, ass, recurseInputs(path2, ass.inputList)));
                }

                for (PrdXml.Product c : group.products) {
                    // A product whose conf does not match is skipped, but i still advances below.
                    // Later members therefore keep the same path with or without a configuration.
                    if (hasConfiguration()) {
                        if (DorriRiaUtil.evaluateExpr(c.conf, configuration)) {
                            r.add( visitProduct(subpath(size, path, i), c));
                        }
                    } else {
                        r.add( visitProduct(subpath(size, path, i), c));
                    }
                    i++;
                }

                for (PrdXml.ModuleSelection ms : group.moduleSelections) {
                    r.add( visitModuleSelection(subpath(size, path, i++), ms));
                }

                for (PrdXml.If ifXml : group.ifs) {
                    String path2 = subpath(size, path, i++);
                    r.add( recurseIf(path2, ifXml));
                }
            
                return r;
        }

        Map<String,R> recurseInputs(String path, List<PrdXml.Input> inputs) throws DorriRiaException {
            // LinkedHashMap keeps inputs in declaration order, which is the order the assembler
            // later assembles them.
            Map<String,R> r = new LinkedHashMap(inputs.size());
            for (PrdXml.Input input : inputs)  {
                String path2 = input.appendToPath(path);
                R a = recurseGroup(path2, input);
                // An unnamed input is stored under null and reported as "anonymous", so only one
                // unnamed input per assembler passes the check.
                String name = (input.name==null) ? "anonymous" : input.name;
                if (r.containsKey(input.name)) {
                    throw DorriRiaException.newConfProblem("Multiple inputs must have distinct names: "+name);
                }
                r.put(input.name, a);
            }
            return r;
        }

        /**
         * With a configuration, only the chosen branch is walked and its result returned. Each
         * branch has its own path: "/then" or "/else" appended.
         */
        R recurseIf(String path, PrdXml.If ifXml) throws DorriRiaException {
            // Without a configuration, hasConfiguration is false.
            if (hasConfiguration()) {
                if ( DorriRiaUtil.evaluateExpr(ifXml.cond, configuration)) {
                    return recurseGroup(path+"/then", ifXml.then);
                } else {
                    return recurseGroup(path+"/else", ifXml.else_);
                }
            } else {
                // Without a configuration both branches are visited
                recurseGroup(path+"/then", ifXml.then);
                recurseGroup(path+"/else", ifXml.else_);
                // The enclosing group receives a null member for this <if>.
                return null;
            }
        }
        
        
    }
    
    
    @Override
    public BuildPluginDef newBuildPluginDef(Module module, ConfMapping mapping, List props) {
        // Product build plugins are always assemblers.
        return new AssemblerDef(module, mapping, props);
    }
}

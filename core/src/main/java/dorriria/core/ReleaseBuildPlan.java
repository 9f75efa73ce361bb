/*
 * Release plan over several configured elements that delegates to each element's own build plan.
 * Dependency resolution fills subPlans, so it must run before buildActionListForPlan; otherwise
 * the action list is empty. resolveBuilders does nothing here.
 */
package dorriria.core;

import dorriria.base.DorriRiaException;
import dorriria.core.impl.TaskSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ReleaseBuildPlan extends BuildPlan {

    final Collection<ElementC> cElements;
    private final List<BuildPlan> subPlans;

    public ReleaseBuildPlan(DorriRia dorriria, Collection<ElementC> cElements) {
        super(dorriria, "release");
        this.cElements = cElements;
        this.subPlans = new ArrayList(cElements.size());
    }

    @Override 
    protected void resolveBuilders(TaskSet tasks) throws DorriRiaException {

    }

    @Override 
    protected void resolveAndConfigureDependencies(TaskSet tasks) throws DorriRiaException {
        // All sub-plans are fetched and each element's selected configuration reported before any
        // sub-plan resolves. Resolution then follows the same element order.
        for (ElementC ce : cElements) {
            BuildPlan subPlan = dorriria.getBuildPlan(ce);
            subPlans.add(subPlan);
            report.configure(ce.key.ekey, ce.getConfigurationSelected());
        }
        for (BuildPlan bp : subPlans) {
            bp.resolveAndConfigure(tasks);
        }
    }

    @Override
    protected void buildActionListForPlan(ActionQueue queue, TaskSet tasks) throws Exception {
        // Each sub-plan appends to the one shared queue, in element order.
        for (BuildPlan subPlan : subPlans) {
            subPlan.buildActionList(queue, tasks);
        }
    }
    

}

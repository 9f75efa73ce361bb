/*
 * Turns command arguments into an options object, builds the shared DorriRia context through init,
 * then calls the subclass's go. Subclasses supply the options object, how options are read and
 * printed, the command key and the go body. The inherited go(BuildPlan, Task) drives one task
 * through three phases in order, and they share the context's action queue: resolve and configure,
 * fill and deduplicate the queue, then run each queued action. The dorriria field is the shared
 * state, so nearly every method needs init to have run first. Anything thrown by go is printed as
 * an error report and also returned as a Callable that rebuilds that report as text.
 */
package dorriria.core.run;

import dorriria.api.core.IEBuildRunner;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.base.Backtrace;
import dorriria.base.DorriRiaException;
import dorriria.base.DorriRiaLogger;
import dorriria.base.PluginUtil;
import dorriria.base.ReportBuilder;
import dorriria.core.Action;
import dorriria.core.ActionQueue;
import dorriria.core.ActionStatus;
import dorriria.core.BuildPlan;
import dorriria.core.BuildPlanRunner;
import dorriria.core.DorriRia;
import dorriria.core.ElementC;
import dorriria.core.ModuleVersion;
import dorriria.core.impl.Task;
import dorriria.core.impl.TaskSet;
import dorriria.options.OptionsBuilder;
import dorriria.options.OptionsUtil;
import dorriria.util.StringUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Base runner for one command. It reads options, creates the DorriRia context, then runs a task in
 * three phases: resolve and configure, plan the action queue, execute the queue.
 */
public abstract class DorriRiaRunner extends BuildPlanRunner implements IEBuildRunner {
    /**
     * Keyed by repository type; a second provider added for the same type replaces the first. The
     * LinkedHashMap keeps insertion order, so init registers providers in the order they were
     * added.
     */
    private Map<String, AbstractRepositoryProvider> repoProviders = new LinkedHashMap<String, AbstractRepositoryProvider>(0);
    private DorriRia dorriria;
    
    @Override
    protected DorriRiaLogger getLogger() {
        return getDorriRia().logger;
    }
    
    @Override
    protected DorriRia getDorriRia() {
        // dorriria is set only by init, so any call before init fails here with an Error. This
        // includes getLogger and log.
        if(dorriria==null) {
            throw new Error("Not initialised");
        }
        return dorriria;
    }
    
    @Override
    public abstract String getKey();
    
    @Override
    public abstract void go() throws Exception;
    
    @Override
    protected void log(String msg) {
        getLogger().log(msg);
    }
    
    @Override
    protected void loge(String msg) {
        // Multi-line messages are split so that every line gets the marker. Example: "a\nb" logs
        // "!! a" and then "!! b".
        for(String s : msg.split("\n")) {
            getLogger().log("!! "+s);
        }
    }
    
    /**
     * A tag wins outright. Otherwise the result is "branch/revision", or just the revision when
     * there is no branch. Example: no tag, branch "main" and revision "42" give "main/42".
     */
    private static String versionCode() {
        if(ModuleVersion.TAG!=null) {
            return ModuleVersion.TAG;
        } else {
            String r = "";
            if(ModuleVersion.BRANCH!=null) {
                r=ModuleVersion.BRANCH+"/";
            }
            return r+ModuleVersion.REVISION;
        }
    }
    
    @Override
    public void go(ElementC cElement, Task task) throws Exception {
        // Reads the dorriria field directly, so init must already have run.
        go(dorriria.newBuildPlan(cElement), task);
    }
    
    @Override
    public void go(BuildPlan mainPlan, Task task) throws Exception {
        // The TaskSet is created once and given to both planning phases, so resolve and plan see
        // the same requested task.
        TaskSet tasks = new TaskSet(task);
        
        log("");log("");
        log("////////////////////////////////////");
        log("////// Resolve And Configure ///////");
        log("");
        resolveAndConfigure(mainPlan, tasks);
        log("");log("");
        log("////////////////////////////");
        log("////// Plan Task List //////");
        log("");
        buildActionList(mainPlan, tasks);
        log("");log("");
        log("//////////////////////////");
        log("////// Execute Plan //////");
        log("");
        // Executes the queue that buildActionList just filled and deduplicated on the same
        // context.
        run(dorriria.queue);
    }
    
    @Override
    protected void resolveAndConfigure(BuildPlan mainPlan, TaskSet tasks) throws DorriRiaException {
        mainPlan.resolveAndConfigure(tasks);
        if(dorriria.isDebug()) {
            log("");
            log("Build Plans");
            for(Object k : dorriria.buildPlans.keySet()) {
                log("  "+k);
            }
        }
    }
    
    private void buildActionList(BuildPlan mainPlan, TaskSet tasks) throws Exception {
        String key = getKey();
        // The top backtrace frame is tagged with the command key. The finally block closes it even
        // when planning throws, so the frame never stays open.
        Backtrace.startTop("plan actions",key);
        try {
            mainPlan.buildActionList(dorriria.queue, tasks);
        } finally {
            Backtrace.endTop(key);
        }
        
        // NB do this AFTER all actions have been queued
        dorriria.queue.removeDuplicates();
        
        // Queued
        for(Action a : dorriria.queue) {
            // Each action's status is padded to 7 characters so that the formatted actions line up
            // in the log.
            log("queued "+StringUtil.rpad(7, a.getStatus().displayString())+" "+a.format());
        }
    }
    
    private void run(ActionQueue queue) throws Exception {
        for(Action action:queue) {
            // An action already marked done is not run again unless the noSkipping option is set.
            // It is still finished, with true marking it as skipped.
            if(action.getStatus()==ActionStatus.done && !dorriria.options.noSkipping) {
                log("- skipping  "+action+" -");
                // A provisional heading is set before each action and cleared after it.
                getLogger().setProvisionalHeading("\n");
                action.finish(true);
                getLogger().setProvisionalHeading(null);
                continue;
            }
            log("- executing "+action+" -");
            getLogger().setProvisionalHeading("\n");
            action.run(getLogger());
            action.finish(false);
            getLogger().setProvisionalHeading(null);
        }
    }
    
    
    protected abstract DorriRia.Options getOptions();
    
    protected abstract void readOptions(OptionsBuilder optionsBuilder, String[] args) throws Exception;
    
    protected abstract void formatOptionValues(OptionsBuilder optionsBuilder);
    
    /**
     * Providers are copied into the DorriRia only here. Any provider added with addRepoProvider
     * after init never reaches the DorriRia.
     */
    protected void init(DorriRia dorriria) throws Exception {
        this.dorriria = dorriria;
        for(String repoType : repoProviders.keySet()) {
            dorriria.addProviderPlugin(repoType,repoProviders.get(repoType));
        }
    }
    
    /**
     * Returns null in two cases: when only the option list was printed, and after a successful
     * run. A non-null Callable describes either failed option verification or a failure during the
     * run.
     */
    public Callable<String> run(String[] args) throws Exception {
        DorriRia.Options options = getOptions();
        
        // -------- read options -------- 
        if(OptionsUtil.isPrintOptions(args)) {
            // Only prints the options and stops; no DorriRia is created.
            System.err.println(OptionsUtil.formatOptions(options.getClass()));
            return null;
        } else {
            System.err.println("Pass argument ? to print out options");
        }
        
        OptionsBuilder optionsBuilder = new OptionsBuilder<DorriRia.Options>(options);
        
        readOptions(optionsBuilder,args);
        
        // A non-null result from verify ends the run here, before options are printed and before
        // any context exists.
        Callable<String> r = optionsBuilder.verify();
        if(r!=null) {
            return r;
        }
        
        formatOptionValues(optionsBuilder);
        
        // -------- create context ------------
        ClassLoader apiClassLoader = getClass().getClassLoader().getParent();
        
        // init must come before run(), because run() and everything it calls read the context
        // through getDorriRia.
        init(new DorriRia(apiClassLoader, options));
        return run();
    }
    
    public void addRepoProvider(String repoType, AbstractRepositoryProvider provider) {
        repoProviders.put(repoType,provider);
    }
    
    public Callable<String> run() throws Exception {
        if(getDorriRia().isDebug()) {
            log("system classloader path: ");
            log(PluginUtil.displayClassloader(dorriria,ClassLoader.getSystemClassLoader()));
            log("core classloader path: ");
            log(PluginUtil.displayClassloader(dorriria,DorriRiaRunner.class.getClassLoader()));
        }
        
        // ---- execute -------------
        ReportBuilder.Stream report = new ReportBuilder.Stream(getLogger().out);
        // The inner finally prints the warning report whether go succeeds or throws. The outer
        // catch takes any Throwable, Errors included, and writes the error report to the logger's
        // output stream.
        try {
            try {
                go();
            } finally {
                getLogger().printReportOfWarnings(report);
            }
        } catch (Throwable e) {
            getLogger().log("");
            getLogger().printReportOfError(report, e, versionCode());
            // The returned Callable prints the same error again into a memory report, so a caller
            // can get the report text after the run.
            return new Callable<String>() {
                @Override
                public String call() throws Exception {
                    ReportBuilder.Memory report = new ReportBuilder.Memory();
                    getLogger().printReportOfError(report, e, versionCode());
                    return report.toString();
                }
            };
        } finally {
            // prime is called on every path, after the reports.
            getLogger().prime();
        }
        return null;
    }
    
    protected DorriRiaRunner() {
        
    }
}

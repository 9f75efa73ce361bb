package dorriria.core;

import dorriria.base.Backtrace;
import dorriria.base.DorriRiaException;
import dorriria.base.DorriRiaLogger;
import dorriria.core.impl.Task;
import dorriria.core.impl.TaskSet;
import dorriria.util.StringUtil;

/**
 * Runs a task on a build plan in three phases: resolve and configure the plan, queue its actions
 * into the DorriRia's queue, then execute the queue.
 */
public abstract class BuildPlanRunner
{
	protected BuildPlanRunner() {
	}

	protected abstract DorriRia getDorriRia();

	public abstract String getKey();

	public abstract void go() throws Exception;

	protected DorriRiaLogger getLogger() {
		return getDorriRia().logger;
	}

	protected void log(String msg) {
		getLogger().log(msg);
	}

	protected void loge(String msg) {
		getLogger().log("!! " + msg);
	}

	public void go(ElementC cElement, Task task) throws Exception {
		go(getDorriRia().newBuildPlan(cElement), task);
	}

	/**
	 * The plan is resolved and configured before any action is queued, and the queue runs only
	 * once planning has finished.
	 */
	public void go(BuildPlan mainPlan, Task task) throws Exception {
		TaskSet tasks = new TaskSet(task);
		resolveAndConfigure(mainPlan, tasks);
		buildActionList(mainPlan, tasks);
		run(getDorriRia().queue);
	}

	protected void resolveAndConfigure(BuildPlan mainPlan, TaskSet tasks) throws DorriRiaException {
		mainPlan.resolveAndConfigure(tasks);
	}

	private void buildActionList(BuildPlan mainPlan, TaskSet tasks) throws Exception {
		DorriRia dorriria = getDorriRia();
		String key = getKey();
		Backtrace.startTop("plan actions", key);
		try {
			mainPlan.buildActionList(dorriria.queue, tasks);
		} finally {
			Backtrace.endTop(key);
		}
		// Duplicates are removed only once every action has been queued.
		dorriria.queue.removeDuplicates();
		for (Action a : dorriria.queue) {
			log("queued " + StringUtil.rpad(7, a.getStatus().displayString()) + " " + a.format());
		}
	}

	/**
	 * An action already done is finished without running, unless noSkipping is set. finish
	 * receives true for a skipped action and false after a real run.
	 */
	private void run(ActionQueue queue) throws Exception {
		for (Action action : queue) {
			if (action.getStatus() == ActionStatus.done && !getDorriRia().options.noSkipping) {
				log("- skipping  " + action + " -");
				action.finish(true);
				continue;
			}
			log("- executing " + action + " -");
			action.run(getLogger());
			action.finish(false);
		}
	}
}

/*
 * Extends the base logger so that warnings logged through any sub-logger are stored in the root
 * logger's list and also printed as they arrive. It also renders warnings, errors and exception
 * chains into a ReportBuilder. A root is made with newRootLogger, and sub-loggers come from
 * newSubLoggerInstance, keep a parent link and copy the root's debug flag. The debug flag decides
 * whether traces of DorriRiaException and plugin exceptions are shown and whether a handled cause
 * ends the chain.
 */
package dorriria.base;

import dorriria.api.log.ISwitch;
import dorriria.api.plugin.BuildPluginException;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.util.Logger;

import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;

public class DorriRiaLogger extends Logger {

	
	/**
	 * Only the root allocates this list; sub-loggers hold null and pass warnings up through
	 * addWarning, so printReportOfWarnings has a list to read only on the root.
	 */
	public final List<Warning> warnings;
	/**
	 * Copied unchanged into every sub-logger, so one flag governs the whole logger tree.
	 */
	final boolean debug;
	
	public static DorriRiaLogger newRootLogger(boolean debug) {
		return newRootLogger(debug, system_err);
	}
	
	public static DorriRiaLogger newRootLogger(boolean debug, PrintStream out) {
		return new DorriRiaLogger(out, debug);
	}
	
	protected DorriRiaLogger(PrintStream out, boolean debug) {
		super(out);
		this.debug = debug;
		// A null parent marks the root, which is where addWarning stops climbing.
		this.parent=null;
		this.warnings=new LinkedList<Warning>();
	}
	
	protected DorriRiaLogger(DorriRiaLogger parent, String name, ISwitch onSwitch, String indent, String prefix, Object context) {
		super(parent, name, onSwitch, indent, prefix, context);
		this.debug = parent.debug;
		this.warnings=null;
		this.parent=parent;
	}
	
	@Override
	protected DorriRiaLogger newSubLoggerInstance(String name, ISwitch onSwitch, String indent, String prefix, Object context) {
		// Sub-loggers are created as this class, so they inherit debug and route warnings to the
		// same root.
		return new DorriRiaLogger(this, name, onSwitch, indent, prefix, context);
	}
	
	private final DorriRiaLogger parent;
	
	/**
	 * Recurses up the parent chain, so a warning from a logger three levels down still lands in
	 * the root's list.
	 */
	private void addWarning(Warning w) {
		if (parent==null) {
			warnings.add(w);
		} else {
			parent.addWarning(w);
		}
	}
	
	
	@Override
	protected void doLogWarning(Warning w) {
		// Each warning is kept for the later summary and also printed right away to out, so it
		// shows up twice in total.
		addWarning(w);
		printReportOfWarning(new ReportBuilder.Stream(out), w);
	}
	
	
	public void printReportOfWarning(ReportBuilder report, Warning warning) {
		report.line("[WARNING]"+warning.message);
		if (warning.throwable!=null) {
			printReportOfException(report, warning.throwable);
		}
	}
	
	/**
	 * The version code goes into the error banner, and the banner frames the exception chain above
	 * and below.
	 */
	public void printReportOfError(ReportBuilder report, Throwable t, String versionCode) {
		report.line("");
		report.header("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		report.header("!!!!!!!!! ERROR          ("+versionCode+") !!!!!!");
		report.header("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		report.line("");
		
		printReportOfException(report, t);
		
		report.line("");
		report.header("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	}
	
	/**
	 * Prints the exception and then each cause in turn. Stack traces are left out for
	 * DorriRiaException and plugin exceptions unless debug is on. Frames shared with the previously
	 * printed trace are collapsed the way the JVM does it. For example, with a trace of 10 frames,
	 * a previous trace of 12, and the last 7 frames equal, m ends at 2, so 3 frames are printed
	 * and then "... 7 more".
	 */
	public void printReportOfException(ReportBuilder report, Throwable t) {
		StackTraceElement[] causedTrace = null;
		
		while (true)
		{
			report.line(""+t);
			
			final Throwable c = t.getCause();
			// Plugin and DorriRia exceptions count as handled, and their traces are hidden unless
			// debug is on.
			boolean handled = (t instanceof DorriRiaException) || (t instanceof RepositoryPluginException) || (t instanceof BuildPluginException);
			        
			StackTraceElement[] trace = t.getStackTrace();
			if (!handled || debug) {
				
				// The first throwable in the chain has no enclosing trace, so all its frames are
				// printed.
				if (causedTrace == null) {
		        for (int i = 0; i < trace.length; i++)
		        	report.line("\tat " + trace[i]);
				} else {
					int m = trace.length - 1;
					int n = causedTrace.length - 1;
		        	while (m >= 0 && n >= 0 && trace[m].equals(causedTrace[n])) {
					      m--; n--;
					}
					int framesInCommon = trace.length - 1 - m;
					for (int i=0; i<=m; i++) {
						report.line("\tat " + trace[i]);
					}
					if (framesInCommon != 0) {
					    report.line("\t... " + framesInCommon + " more");
					}
				}
				
			}
		    
		    boolean handledCause = false;
			if (t instanceof DorriRiaException) {
				DorriRiaException ebe = (DorriRiaException) t;
				handledCause = ebe.handledCause;
			}
			if (c==null) break;
			// A throwable that is its own cause would otherwise loop forever.
			if (t==c) break;
			// A DorriRiaException whose handledCause is set ends the chain here unless debug is
			// on.
			if (handledCause && (!debug)) break;
		    report.line("... caused by ...");
		    t = c;
		    // The current trace becomes the reference for collapsing frames it shares with the
		    // cause.
		    causedTrace = trace;
		}
	}
	
	
	public void printReportOfWarnings(ReportBuilder report) {
		// Prints nothing at all when no warnings were collected.
		if (warnings.size()>0) {
			report.header("?????????????????????????????????????????????????????????");
			report.header("??????? The were "+warnings.size()+" warnings!? ??");
			report.header("?????????????????????????????????????????????????????????");
			report.line("");
			for (Warning w : this.warnings) {
		    	printReportOfWarning(report, w);
		    }
			report.line("");
			report.header("?????????????????????????????????????????????????????????");
			report.line("");
		}
	}
	
}

package dorriria.core;

import dorriria.base.DorriRiaLogger;
import dorriria.core.conf.ConfMap;
import dorriria.core.impl.KeyE;

/**
 * Reports how elements are resolved and configured. Only a verbose report logs anything: each
 * startResolve/endResolve bracket indents the resolutions and configurations made inside it.
 */
public class BuildResolutionReport
{
	private final DorriRiaLogger logger;
	private final boolean verbose;
	private String indent = "";

	private BuildResolutionReport(DorriRiaLogger logger, boolean verbose) {
		this.logger = logger;
		this.verbose = verbose;
	}

	public static BuildResolutionReport newReport(DorriRiaLogger logger, boolean verbose) {
		return new BuildResolutionReport(logger, verbose);
	}

	private void line(String msg) {
		if (verbose) {
			logger.log(indent + msg);
		}
	}

	public void startResolve(DorriRiaContext context, String noun) {
		line("resolving " + noun + " of " + context);
		indent = indent + "  ";
	}

	public void endResolve() {
		indent = indent.substring(2);
	}

	public void resolve(KeyE key, Element element) {
		line(key + " -> " + element);
	}

	public void configure(KeyE key, ConfMap confs) {
		line("configure " + key + " " + confs);
	}
}

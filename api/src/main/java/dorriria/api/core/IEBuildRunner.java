package dorriria.api.core;

import java.util.concurrent.Callable;

/**
 * A command the launcher runs. A non-null result yields the error report.
 */
public interface IEBuildRunner {

	Callable<String> run(String[] args) throws Exception;

}

package dorriria.api.log;

public interface ILogger {

	void prime();

	/**
	 * warning: with a trailing :
	 */
	void warn(String msg);

	/**
	 * warning: with a trailing : and an exception stack trace
	 */
	void warn(String msg, Exception ex);

	/**
	 * plain output, full lines
	 */
	void log(String msg);

	/**
	 * plain output of an exception stack trace
	 */
	@Deprecated
	void log(Throwable ex);

	/**
	 * plain output, may be concatenated to another log()
	 */
	void logPartial(String msg);

	void setProvisionalHeading(String heading);

	boolean isOn();

	ILogger newSubLogger(String label);

	ILogger newSubLogger(ISwitch condition);

	/**
	 * Creates a child logger with a label, an ISwitch condition, or both.
	 */
	ILogger newSubLogger(String label, ISwitch condition);

}

package dorriria.options;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Fills the public fields of an options object from name=value pairs and collects the errors,
 * which verify() prints and hands back as the run's error.
 */
public class OptionsBuilder<T> {
	private final T options;
	private final Set<String> setOptions = new LinkedHashSet<String>();
	private final List<String> errors = new ArrayList<String>();

	public OptionsBuilder(T options) {
		this.options = options;
	}

	public T getOptionsObj() {
		return options;
	}

	/**
	 * Sets each named option; a later value of the same option replaces the earlier one.
	 */
	public void merge(Map<String, String> values) {
		Map<String, Field> fields = OptionsUtil.getOptionFields(options.getClass());
		for (Map.Entry<String, String> e : values.entrySet()) {
			String name = e.getKey();
			String value = e.getValue();
			Field field = fields.get(name);
			if (field == null) {
				addError("Unknown option '" + name + "'");
				continue;
			}
			if (value == null) {
				addError("Option '" + name + "' needs a value: " + name + "=" + OptionsUtil.typeHint(field));
				continue;
			}
			Object v;
			try {
				v = OptionsUtil.parseValue(field, value);
			} catch (IllegalArgumentException ex) {
				addError("Bad value for option '" + name + "': '" + value + "', expected "
						+ OptionsUtil.typeHint(field));
				continue;
			}
			try {
				field.set(options, v);
			} catch (IllegalAccessException ex) {
				throw new Error(ex);
			}
			setOptions.add(field.getName());
		}
	}

	/**
	 * The Java names of the fields set by merge.
	 */
	public Set<String> getSetOptions() {
		return setOptions;
	}

	public void addError(String error) {
		errors.add(error);
	}

	/**
	 * Null when no error was recorded; otherwise a Callable whose text lists the errors, one a line.
	 */
	public Callable<String> verify() {
		if (errors.isEmpty()) {
			return null;
		}
		final String text = "Invalid options:\n    " + String.join("\n    ", errors);
		// The run stops here, before it has a logger, so the report is printed now.
		System.err.println(text);
		return new Callable<String>() {
			@Override
			public String call() {
				return text;
			}
		};
	}
}

package dorriria.options;

import dorriria.util.CollectionUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Reads name=value arguments and lists options: an option is a public field of an options class
 * or its superclasses, named on the command line in hyphenated form (outputLibrary is
 * output-library).
 */
public class OptionsUtil {

	/**
	 * A lone "?" asks for the option list.
	 */
	public static boolean isPrintOptions(String[] args) {
		return args.length == 1 && "?".equals(args[0]);
	}

	/**
	 * Splits each argument at its first "="; an argument without one maps to null, which
	 * OptionsBuilder.merge reports.
	 */
	public static Map<String, String> read(String[] args) {
		Map<String, String> r = new LinkedHashMap<String, String>();
		for (String arg : args) {
			int i = arg.indexOf('=');
			if (i < 0) {
				r.put(arg, null);
			} else {
				r.put(arg.substring(0, i), arg.substring(i + 1));
			}
		}
		return r;
	}

	/**
	 * One line per option, "  name=<type>": first as the class's DisplayOrder lists them (an empty
	 * name gives a blank line), then the options it does not name.
	 */
	public static String formatOptions(Class<?> optionsClass) {
		StringBuilder sb = new StringBuilder();
		for (Field f : orderedFields(optionsClass)) {
			if (f == null) {
				sb.append("\n");
			} else {
				sb.append("  ").append(toOptionName(f.getName())).append("=").append(typeHint(f)).append("\n");
			}
		}
		return sb.toString();
	}

	/**
	 * One line "  name = value" per option whose Java field name the filter accepts, in the order
	 * of formatOptions.
	 */
	public static String formatOptionValues(Object options, CollectionUtil.Filter<String> filter) {
		StringBuilder sb = new StringBuilder();
		for (Field f : orderedFields(options.getClass())) {
			if (f == null || !filter.accept(f.getName())) {
				continue;
			}
			sb.append("  ").append(toOptionName(f.getName())).append(" = ")
					.append(formatValue(getValue(options, f.getName()))).append("\n");
		}
		return sb.toString();
	}

	public static Object getValue(Object options, String fieldName) {
		try {
			return options.getClass().getField(fieldName).get(options);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("No option field '" + fieldName + "' in " + options.getClass(), e);
		}
	}

	// ------------------------------------------------------------------

	/**
	 * The options of a class by hyphenated name: its own public fields first, then its
	 * superclasses'.
	 */
	static Map<String, Field> getOptionFields(Class<?> cls) {
		Map<String, Field> r = new LinkedHashMap<String, Field>();
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isPublic(m) && !Modifier.isStatic(m)) {
					r.put(toOptionName(f.getName()), f);
				}
			}
		}
		return r;
	}

	/**
	 * The fields in display order; null stands for a blank line.
	 */
	private static List<Field> orderedFields(Class<?> cls) {
		Map<String, Field> fields = getOptionFields(cls);
		List<Field> r = new ArrayList<Field>();
		DisplayOrder order = cls.getAnnotation(DisplayOrder.class);
		if (order != null) {
			for (String name : order.value()) {
				r.add("".equals(name) ? null : fields.remove(name));
			}
			if (!fields.isEmpty()) {
				r.add(null);
			}
		}
		r.addAll(fields.values());
		return r;
	}

	static String toOptionName(String fieldName) {
		StringBuilder sb = new StringBuilder();
		for (char c : fieldName.toCharArray()) {
			if (Character.isUpperCase(c)) {
				sb.append('-').append(Character.toLowerCase(c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Converts text to the field's type; a bad value throws IllegalArgumentException.
	 */
	static Object parseValue(Field field, String value) {
		if (List.class.equals(field.getType())) {
			Class<?> elementType = listElementType(field);
			List<Object> r = new ArrayList<Object>();
			for (String s : value.split(",")) {
				if (!s.trim().isEmpty()) {
					r.add(parseValue(elementType, s.trim()));
				}
			}
			return r;
		}
		return parseValue(field.getType(), value);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object parseValue(Class<?> type, String value) {
		if (String.class.equals(type)) {
			return value;
		} else if (File.class.equals(type)) {
			return new File(value);
		} else if (boolean.class.equals(type) || Boolean.class.equals(type)) {
			if ("true".equals(value)) {
				return Boolean.TRUE;
			} else if ("false".equals(value)) {
				return Boolean.FALSE;
			}
			throw new IllegalArgumentException(value);
		} else if (type.isEnum()) {
			return Enum.valueOf((Class<? extends Enum>) type, value);
		}
		throw new Error("Unsupported option type: " + type);
	}

	static String typeHint(Field field) {
		if (List.class.equals(field.getType())) {
			return typeHint(listElementType(field)) + ",...";
		}
		return typeHint(field.getType());
	}

	private static String typeHint(Class<?> type) {
		if (File.class.equals(type)) {
			return "<file>";
		} else if (boolean.class.equals(type) || Boolean.class.equals(type)) {
			return "<true|false>";
		} else if (type.isEnum()) {
			StringBuilder sb = new StringBuilder();
			for (Object c : type.getEnumConstants()) {
				sb.append(sb.length() == 0 ? "<" : "|").append(((Enum<?>) c).name());
			}
			return sb.append(">").toString();
		}
		return "<" + type.getSimpleName().toLowerCase() + ">";
	}

	private static Class<?> listElementType(Field field) {
		return (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
	}

	/**
	 * A collection prints comma-separated, as it is given.
	 */
	private static String formatValue(Object v) {
		if (v instanceof Collection) {
			StringJoiner sj = new StringJoiner(",");
			for (Object o : (Collection<?>) v) {
				sj.add(String.valueOf(o));
			}
			return sj.toString();
		}
		return String.valueOf(v);
	}
}

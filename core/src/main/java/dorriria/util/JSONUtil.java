package dorriria.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;

/**
 * Reads JSON objects into maps and writes objects (maps, lists, strings) as JSON, with Jackson.
 */
public class JSONUtil {

	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * The JSON object in s, as a map in the order of its members; V is the type the caller expects
	 * of the values.
	 */
	@SuppressWarnings("unchecked")
	public static <V> Map<String, V> readMap(String s) throws IOException {
		return mapper.readValue(s, Map.class);
	}

	/** As readMap(String), reading from r, which is closed. */
	@SuppressWarnings("unchecked")
	public static <V> Map<String, V> readMap(Reader r) throws IOException {
		try (Reader in = r) {
			return mapper.readValue(in, Map.class);
		}
	}

	public static void writeObject(File f, Object o) throws IOException {
		mapper.writeValue(f, o);
	}

	/** Writes o to w, which is closed. */
	public static void writeObject(Writer w, Object o) throws IOException {
		try (Writer out = w) {
			mapper.writeValue(out, o);
		}
	}

}

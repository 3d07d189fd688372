// Stand-in for the mirevel engine: the fields of the message this thread handles.
package mirevel.engine.context;

import java.util.HashMap;
import java.util.Map;

public class Msg {
	private static final ThreadLocal<Map<String, Object>> FIELDS = ThreadLocal.withInitial(HashMap::new);

	public static Object get(String name) {
		return FIELDS.get().get(name);
	}

	public static void set(String name, Object value) {
		FIELDS.get().put(name, value);
	}
}

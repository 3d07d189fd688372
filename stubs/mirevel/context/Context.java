// Stand-in for the mirevel engine: per-thread stacks of instances, keyed by type.
package mirevel.context;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class Context {
	private static final ThreadLocal<Map<Class<?>, Deque<Object>>> STACKS = ThreadLocal.withInitial(HashMap::new);

	private static Deque<Object> stack(Class<?> type) {
		return STACKS.get().computeIfAbsent(type, k -> new ArrayDeque<>());
	}

	public static <T> void pushInstance(Class<T> type, T instance) {
		stack(type).push(instance);
	}

	public static <T> T popInstance(Class<T> type) {
		return type.cast(stack(type).poll());
	}

	public static <T> T getInstance(Class<T> type) {
		return type.cast(stack(type).peek());
	}
}

// Stand-in for the mirevel engine: the message log, to standard output.
package mirevel.engine.context;

public class Log {
	public static void info(String format, Object... args) {
		System.out.println(String.format(format, args));
	}
}

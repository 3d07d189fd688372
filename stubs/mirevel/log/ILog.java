// Stand-in for the mirevel engine: the log that it injects into components.
package mirevel.log;

import java.io.Closeable;

public interface ILog {
	void error(String format, Object... args);

	void ignore(Throwable e);

	void closeQuietly(Closeable c);
}

// Stand-in for the mirevel engine: an ILog writing errors to standard error.
package mirevel.log;

import java.io.Closeable;
import java.io.IOException;

public class StdErrLog implements ILog {
	public void error(String format, Object... args) {
		System.err.println(String.format(format, args));
	}

	public void ignore(Throwable e) {
	}

	public void closeQuietly(Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
			ignore(e);
		}
	}
}

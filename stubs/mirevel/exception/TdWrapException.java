// Stand-in for the mirevel engine: wraps a checked exception in an unchecked one.
package mirevel.exception;

public class TdWrapException extends RuntimeException {
	private TdWrapException(Throwable cause) {
		super(cause);
	}

	public static TdWrapException wrap(Throwable e) {
		return e instanceof TdWrapException ? (TdWrapException) e : new TdWrapException(e);
	}
}

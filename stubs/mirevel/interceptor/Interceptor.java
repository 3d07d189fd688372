// Stand-in for the mirevel engine: an interceptor is called by the one before it.
package mirevel.interceptor;

import java.util.concurrent.Callable;

public interface Interceptor extends Callable<Object> {
}

// Does the mirevel engine's part: creates the components, injects their ILog, sets their
// properties and calls their lifecycle methods.
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mirevel.comm.tcp.ext.TdNewTcpConnector;
import mirevel.comm.tcp.ext.TdTCPListener;
import mirevel.context.Context;
import mirevel.engine.context.Msg;
import mirevel.log.ILog;
import mirevel.log.StdErrLog;

/**
 * The first argument picks the mode. "listen port [preLen type include]" serves uppercase replies.
 * Any other first word, as in "send host port message [preLen type include]", sends one message
 * and prints the reply.
 */
public class TcpExample {
	public static void main(String[] args) throws Exception {
		boolean listen = "listen".equals(args[0]);
		// Framing options start after the mode's own arguments. A missing preLen defaults to 0,
		// which means no header, with "asc" and "1" as the other defaults.
		int at = listen ? 2 : 4;
		int preLen = args.length > at ? Integer.parseInt(args[at]) : 0;
		String preLenType = args.length > at + 1 ? args[at + 1] : "asc";
		String isIncludeLen = args.length > at + 2 ? args[at + 2] : "1";
		if (listen) {
			// inject must run before the setters and init so that the component has a log.
			TdTCPListener listener = inject(new TdTCPListener());
			listener.setLocalPort(Integer.parseInt(args[1]));
			listener.setPreLen(preLen);
			listener.setPreLenType(preLenType);
			listener.setIsIncludeLen(isIncludeLen);
			ExecutorService executor = Executors.newCachedThreadPool();
			listener.setExecutor(executor);
			// For each request, the target reads the body from the InputStream in Context and
			// writes the uppercase reply to the OutputStream there.
			listener.setTarget(() -> {
				Context.getInstance(OutputStream.class).write(new String(body()).toUpperCase().getBytes());
				return null;
			});
			// Follows the engine's lifecycle order: init, then start, and stop at the end.
			listener.init();
			listener.start();
			System.out.println("Listening on " + args[1] + "; press Enter to stop");
			System.in.read();
			listener.stop();
			// The executor is shut down only after the listener has stopped handing it requests.
			executor.shutdown();
		} else {
			TdNewTcpConnector connector = inject(new TdNewTcpConnector());
			connector.setHost(args[1]);
			connector.setPort(Integer.parseInt(args[2]));
			connector.setPreLen(preLen);
			connector.setPreLenType(preLenType);
			connector.setIsIncludeLen(isIncludeLen);
			connector.setTarget(() -> {
				System.out.println(new String(body()));
				return null;
			});
			// The message goes into the calling thread's Msg under #SENDMSG, so it must be set
			// before call.
			Msg.set("#SENDMSG", args[3].getBytes());
			connector.call();
		}
	}

	static byte[] body() throws Exception {
		InputStream in = Context.getInstance(InputStream.class);
		// The array is sized by available(), so the body is what the stream reports as ready.
		byte[] body = new byte[in.available()];
		in.read(body);
		return body;
	}

	/**
	 * Sets each field declared directly on the component's class whose type is exactly ILog.
	 * Superclass fields and fields typed as an ILog implementation are skipped. Returns the same
	 * object so that calls can be chained.
	 */
	static <T> T inject(T component) throws Exception {
		for (Field field : component.getClass().getDeclaredFields()) {
			if (field.getType() == ILog.class) {
				field.setAccessible(true);
				field.set(component, new StdErrLog());
			}
		}
		return component;
	}
}

/*
 * Runs a real TdTCPListener on a free local port against TdNewTcpConnector. listen starts a
 * listener and records it so that stop shuts it down after each test. send makes one blocking call
 * whose reply target appends the received body to replies. preLen is shared by both sides, so a
 * test sets it before calling listen and send.
 */
package mirevel.comm.tcp.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import mirevel.context.Context;
import mirevel.engine.context.Msg;
import mirevel.log.StdErrLog;

class TdTCPListenerTest {
	final List<TdTCPListener> listeners = new ArrayList<>();
	final List<String> replies = new ArrayList<>();
	int preLen = 4;

	static String body() throws IOException {
		InputStream in = Context.getInstance(InputStream.class);
		byte[] body = new byte[in.available()];
		in.read(body);
		return new String(body);
	}

	int listen(Executor executor, Callable<?> target) throws IOException {
		int port;
		// Binding port 0 gets a free port from the system; it is closed again so the listener can
		// bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		TdTCPListener listener = new TdTCPListener();
		listeners.add(listener);
		listener.logger = new StdErrLog();
		listener.setLocalPort(port);
		listener.setPreLen(preLen);
		listener.setExecutor(executor);
		listener.setTarget(target);
		listener.init();
		listener.start();
		return port;
	}

	void send(int port, int timeOut, String text) throws Exception {
		TdNewTcpConnector connector = new TdNewTcpConnector();
		connector.setLogger(new StdErrLog());
		connector.setHost("localhost");
		connector.setPort(port);
		connector.setTimeOut(timeOut);
		connector.setPreLen(preLen);
		// The reply is read from the InputStream in Context on the calling thread.
		connector.setTarget(() -> replies.add(body()));
		Msg.set("#SENDMSG", text.getBytes());
		connector.call();
	}

	@AfterEach
	void stop() {
		listeners.forEach(TdTCPListener::stop);
	}

	@ParameterizedTest
	@ValueSource(ints = { 4, 0 })
	void requestsAndRepliesPassThroughContext(int preLen) throws Exception {
		this.preLen = preLen;
		ExecutorService pool = Executors.newSingleThreadExecutor();
		int port = listen(pool, () -> {
			Context.getInstance(OutputStream.class).write(body().toUpperCase().getBytes());
			return null;
		});
		send(port, 30, "hello");
		send(port, 30, "world");
		assertEquals(Arrays.asList("HELLO", "WORLD"), replies);
		// Both threads' Contexts must be empty after the requests. The test thread must have no
		// InputStream left, and the single pool thread that served both requests no Socket.
		assertNull(Context.getInstance(InputStream.class));
		assertNull(pool.submit(() -> Context.getInstance(Socket.class)).get());
		pool.shutdown();
		listeners.get(0).stop();
		// After stop the port no longer accepts connections, so connecting is refused.
		assertThrows(ConnectException.class, () -> new Socket("localhost", port).close());
	}

	@Test
	void rejectedOrFailedRequestIsClosedWithNoReply() throws Exception {
		// This executor rejects every task, so the null target is never called.
		int busy = listen(r -> {
			throw new RejectedExecutionException();
		}, null);
		// This executor runs each task on a new thread, where the target fails.
		int failing = listen(r -> new Thread(r).start(), () -> {
			throw new IOException("target failed");
		});
		// In both cases the connector gets an IOException that is not a timeout, which shows the
		// connection was not left waiting for a reply.
		for (int port : new int[] { busy, failing }) {
			IOException e = assertThrows(IOException.class, () -> send(port, 5, "hello"));
			assertFalse(e instanceof SocketTimeoutException);
		}
	}

	@Test
	void connectorTimesOutWithoutReply() throws Exception {
		// The silent server's connection is accepted by the system but never answered, so the
		// connector's read hits its timeout of 1.
		try (ServerSocket silent = new ServerSocket(0)) {
			assertThrows(SocketTimeoutException.class, () -> send(silent.getLocalPort(), 1, "hello"));
		}
	}
}

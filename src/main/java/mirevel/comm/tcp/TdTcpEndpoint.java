/*
 * Accepts TCP connections on localPort in its own thread and hands each socket to the handler. The
 * setters must run before startEndpoint. stopEndpoint uses the server and thread that
 * startEndpoint creates, so it may only follow it.
 */
package mirevel.comm.tcp;

import java.io.IOException;
import java.net.ServerSocket;

import mirevel.exception.TdWrapException;
import mirevel.log.ILog;

/**
 * 监听端口, 把每个接收的连接交给 handler
 */
public class TdTcpEndpoint {
	private ILog log;
	private ISocketHandler handler;
	private int localPort;
	private ServerSocket server;
	private Thread acceptor;

	public void setLog(ILog log) {
		this.log = log;
	}

	public void setHandler(ISocketHandler handler) {
		this.handler = handler;
	}

	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	/**
	 * A bind failure, such as a port already in use, comes out as an unchecked TdWrapException.
	 */
	public void startEndpoint() {
		final ServerSocket server;
		try {
			server = new ServerSocket(localPort);
		} catch (IOException e) {
			throw TdWrapException.wrap(e);
		}
		this.server = server;
		// process runs on this thread, so a slow handler delays the next accept. Closing the
		// server makes accept throw, which ends the loop without logging.
		acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					handler.process(server.accept());
				} catch (IOException e) {
					if (!server.isClosed()) {// 关闭时的异常不记录
						log.error("接收连接失败: %s", e);
					}
				}
			}
		}, "TdTcpEndpoint-" + localPort);
		acceptor.start();
	}

	/**
	 * Closing the server unblocks accept, and the join waits for the loop to finish.
	 */
	public void stopEndpoint() {
		log.closeQuietly(server);
		try {// 等待接收线程结束, 端口才真正关闭
			acceptor.join();
		} catch (InterruptedException e) {
			throw TdWrapException.wrap(e);
		}
	}
}

/*
 * Callback through which TdTcpEndpoint hands over each socket it accepts.
 */
package mirevel.comm.tcp;

import java.net.Socket;

/**
 * 处理一个已接收的连接
 */
public interface ISocketHandler {
	void process(Socket socket);
}

/*
 * An interceptor that opens a new TCP connection and sends the outgoing bytes from Msg. It reads
 * one reply into memory and pushes it into Context as both an InputStream and a Reader. It then
 * calls the next interceptor and, whatever happens, pops those entries and closes the socket.
 * Host, port and target must be set before call.
 */
package mirevel.comm.tcp.ext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;

import javax.inject.Inject;

import mirevel.context.Context;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.interceptor.Interceptor;
import mirevel.log.ILog;

public class TdNewTcpConnector implements Interceptor {

	private String host;
	private int port;
	private int timeOut = 30;// 超时时间(秒)
	private int preLen = 0;// 消息报文长度的域所占的长度 0为无报头
	private String preLenType = "asc";// 消息报文长度的数据类型，默认asc
	private String isIncludeLen = "1";// 是否发包长，0-不包括，1-包括
	/**
	 * 规范的消息进出对象
	 */
	protected final TdMessageInOut messginout = new TdMessageInOut();

	@Inject
	ILog logger;

	Callable target; // 下一个拦截器

	public int getPreLen() {
		return preLen;
	}

	/**
	 * The framing setters also copy their value into messginout, because read and write use only
	 * messginout's copy; assigning the field alone would leave the framing unchanged.
	 */
	public void setPreLen(int preLen) {
		this.preLen = preLen;
		messginout.setPreLen(preLen);
	}

	public String getPreLenType() {
		return preLenType;
	}

	public void setPreLenType(String preLenType) {
		this.preLenType = preLenType;
		messginout.setPreLenType(preLenType);
	}

	public String getIsIncludeLen() {
		return isIncludeLen;
	}

	public void setIsIncludeLen(String isIncludeLen) {
		this.isIncludeLen = isIncludeLen;
		messginout.setIsIncludeLen(isIncludeLen);
	}
	

	@Override
	public Object call() throws Exception {
		Socket socket = createConnection(host, port);
		ByteArrayInputStream in = null;
		try {
			byte[] senddata = (byte[]) Msg.get("#SENDMSG");
			// new String uses the platform default charset, so this log line may not match the
			// wire encoding.
			Log.info("发送数据%s", new String(senddata));
			messginout.write(socket.getOutputStream(), senddata);

			in = new ByteArrayInputStream(messginout.read(socket.getInputStream()));
			Context.pushInstance(InputStream.class, in);
			Context.pushInstance(Reader.class, new InputStreamReader(in));

			target.call();
		} finally {
			// in is set only after the reply has been read, so the pops run only when the pushes
			// could have happened.
			if (in != null) {
				Context.popInstance(InputStream.class);
				Context.popInstance(Reader.class);
			}
			// A failure on close is passed to logger.ignore so it cannot replace an exception from
			// the try block.
			try {
				socket.close();
			} catch (Exception e) {
				logger.ignore(e);
			}
		}

		// The next interceptor's result is discarded.
		return null;
	}

	private Socket createConnection(String host, int port) throws UnknownHostException, IOException {
		Socket socket = new Socket();
		// timeOut is in seconds, so 30 becomes 30000 ms for both the connect limit and the read
		// limit. A value of zero or below means the connect waits without limit and no read
		// timeout is set.
		if (timeOut > 0) { // 连接超时
			socket.connect(new InetSocketAddress(host, port), timeOut * 1000);
		} else {
			socket.connect(new InetSocketAddress(host, port));
		}
		if (timeOut > 0) { // 读取流超时
			socket.setSoTimeout(timeOut * 1000);
		}
		// This turns off Nagle's algorithm, so the request is sent at once instead of waiting to
		// be merged with later writes.
		socket.setTcpNoDelay(true);
		return socket;
	}

	// getter setter
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public void setTarget(Callable target) {
		this.target = target;
	}

	public ILog getLogger() {
		return logger;
	}

	public void setLogger(ILog logger) {
		this.logger = logger;
	}

	public Callable getTarget() {
		return target;
	}

}

/*
 * Accepts TCP connections through a TdTcpEndpoint and hands each socket to the injected Executor,
 * where one framed request is read with TdMessageInOut, exposed through Context, processed by the
 * target, and answered with the framed contents of an output buffer. The length-prefix settings go
 * to a single TdMessageInOut shared by every connection. The executor and target must be set
 * before start() lets the endpoint accept sockets.
 */
package mirevel.comm.tcp.ext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import javax.inject.Inject;

import mirevel.annotations.Init;
import mirevel.annotations.Start;
import mirevel.annotations.Stop;
import mirevel.comm.tcp.ISocketHandler;
import mirevel.comm.tcp.TdTcpEndpoint;
import mirevel.context.Context;
import mirevel.engine.endpoint.IEndPoint;
import mirevel.exception.TdWrapException;
import mirevel.log.ILog;

public class TdTCPListener implements IEndPoint
{
	protected final TdTcpEndpoint ep = new TdTcpEndpoint();
	
	protected final TdMessageInOut messginout = new TdMessageInOut();
	
	private Callable target;
	
	private Executor executor;
	
	private int preLen = 0;
	private String preLenType = "asc";
	private String isIncludeLen = "1"; 

	
	public int getPreLen() {
		return preLen;
	}

	/**
	 * The value is also forwarded to messginout, which does the actual framing; the field only
	 * backs the getter.
	 */
	public void setPreLen(int preLen) {
		this.preLen = preLen;
		this.messginout.setPreLen(this.preLen);
	}

	public String getPreLenType() {
		return preLenType;
	}

	public void setPreLenType(String preLenType) {
		this.preLenType = preLenType;
		this.messginout.setPreLenType(this.preLenType);
	}

	public String getIsIncludeLen() {
		return isIncludeLen;
	}

	public void setIsIncludeLen(String isIncludeLen) {
		this.isIncludeLen = isIncludeLen;
		this.messginout.setIsIncludeLen(this.isIncludeLen);
	}

	@Inject
	ILog logger;
	
	@Init
	public void init()
	{
		ep.setLog(logger);
		ep.setHandler(new ISocketHandler()
		{
			public void process(final Socket socket)
			{
				try
				{
					executor.execute(socketRunner(socket));
				}
				catch (RejectedExecutionException e)
				{
					// No runner will exist for this socket, so it must be closed here.
					logger.error("渠道忙!拒绝请求%s!", socket.getRemoteSocketAddress());
					closeSocketQuietly(socket);
				}
			}
		});
	}

	/**
	 * Each run handles exactly one request and reply and then closes the socket.
	 */
	private Runnable socketRunner(final Socket socket)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				InputStream in = null;
				ByteArrayOutputStream out = null;
				try
				{
					// The target reads the request and writes its reply only through these Context
					// entries, so all four must be pushed before target.call().
					Context.pushInstance(Socket.class, socket);
					
					in = new ByteArrayInputStream(messginout.read(socket.getInputStream()));
					Context.pushInstance(InputStream.class, in);
					Context.pushInstance(Reader.class, new InputStreamReader(in));
					out = new ByteArrayOutputStream();
					Context.pushInstance(OutputStream.class, out);

					// The target writes into the in-memory buffer, so nothing reaches the client
					// until call() returns; if it throws, no reply is sent.
					target.call();
					messginout.write(socket.getOutputStream(), out.toByteArray());
				}
				catch (Exception e)
				{
					// Wrapped and rethrown on the executor thread, after the finally block has
					// cleaned up.
					throw TdWrapException.wrap(e);
				}
				finally
				{
					// Pops only what was pushed: if reading the request fails, in stays null and
					// the InputStream and Reader entries are skipped.
					if (in != null)
					{
						Context.popInstance(InputStream.class);
						Context.popInstance(Reader.class);
					}
					if (out != null)
					{
						Context.popInstance(OutputStream.class);
					}
					Context.popInstance(Socket.class);
					logger.closeQuietly(in);
					logger.closeQuietly(out);
					closeSocketQuietly(socket);
				}
			}
		};
	}
	
	
	

	/**
	 * Catches Throwable so closing never breaks the cleanup or rejection path.
	 */
	protected void closeSocketQuietly(Socket socket)
	{
		try
		{
			socket.close();
		}
		catch (Throwable e) // NOSONAR
		{
			logger.ignore(e);
		}
	}

	@Start
	public void start()
	{
		ep.startEndpoint();
	}

	@Stop
	public void stop()
	{
		ep.stopEndpoint();
	}

	public void setLocalPort(int port)
	{
		ep.setLocalPort(port);
	}

	public void setTarget(Callable target)
	{
		this.target = target;
	}

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

}

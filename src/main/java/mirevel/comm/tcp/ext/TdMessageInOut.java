/*
 * Reads and writes one message on a stream by handing the work to TdSocketUtil. When preLen is
 * zero the message goes without a length header; otherwise the header width, its representation
 * type and the include-length flag go along with it. The same settings drive both directions, so
 * both peers must agree on them.
 */
package mirevel.comm.tcp.ext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 消息读取和写入
 */
public class TdMessageInOut {
	// SocketBuffer
	protected int socketBuffer;

	// 报头长度的表示类型
	private String preLenType = "asc";

	/**
	 * 是否包括前长度
	 */
	private String isIncludeLen = "1";
	/**
	 * @return the isIncludeLen
	 */
	public String getIsIncludeLen() {
		return isIncludeLen;
	}

	/**
	 * @param isIncludeLen the isIncludeLen to set
	 */
	public void setIsIncludeLen(String isIncludeLen) {
		this.isIncludeLen = isIncludeLen;
	}

	public int getSocketBuffer() {
		return socketBuffer;
	}

	public void setSocketBuffer(int socketBuffer) {
		this.socketBuffer = socketBuffer;
	}


	public String getPreLenType() {
		return preLenType;
	}

	public void setPreLenType(String type) {
		this.preLenType = type;
	}

	// 报头长度
	private int preLen;

	public int getPreLen() {
		return preLen;
	}

	public void setPreLen(int preLen) {
		this.preLen = preLen;
	}

	/**
	 * 读取输入流的内容
	 * 
	 * @return 输入流的内容
	 * @throws IOException
	 */
	public byte[] read(InputStream in) throws IOException {
		// The socket buffer size is only the starting capacity, and the buffer grows as bytes
		// arrive; a negative value makes this constructor throw IllegalArgumentException.
		ByteArrayOutputStream buf = new ByteArrayOutputStream(getSocketBuffer());
		if (preLen == 0) {// 无报头
			TdSocketUtil.read(in, buf);
		} else {
			TdSocketUtil.read(in, buf, preLen, preLenType, isIncludeLen);// 有报头
		}
		return buf.toByteArray();
	}

	/**
	 * 向外发送数据
	 * 
	 * @throws IOException
	 */
	public void write(OutputStream out, byte[] data) throws IOException {
		// The same preLen test as in read, so a configured header is both expected on input and
		// produced on output.
		if (preLen == 0) {// 无报头
			TdSocketUtil.write(out, data);
		} else {
			TdSocketUtil.write(out, data, preLen, preLenType, isIncludeLen);
		}
	}
}

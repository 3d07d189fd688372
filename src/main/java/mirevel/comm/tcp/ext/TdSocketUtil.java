/*
 * Writes and reads one message on a stream, either raw or behind a fixed-width length header. Both
 * ends must use the same preLen, preLenType and isIncludeLen. When isIncludeLen is "1", the header
 * value also counts its own preLen bytes.
 */
package mirevel.comm.tcp.ext;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 报文读写: 无报头, 或 preLen 字节的长度报头 (asc: 十进制数字, bin: 无符号大端二进制)
 */
public class TdSocketUtil {

	public static void write(OutputStream out, byte[] data) throws IOException {
		out.write(data);
		out.flush();
	}

	/**
	 * Example: "hello" with preLen 4, asc and include "1" gives len 9 and the header "0009". With
	 * preLen 0 the loop never runs, so any non-empty data fails the size check; unframed messages
	 * go through write(out, data).
	 */
	public static void write(OutputStream out, byte[] data, int preLen, String preLenType, String isIncludeLen)
			throws IOException {
		int base = base(preLenType);
		long len = data.length + ("1".equals(isIncludeLen) ? preLen : 0);
		byte[] head = new byte[preLen];
		// Each pass stores the lowest digit and divides, so after the loop len holds only what did
		// not fit. For example, 10 bytes with preLen 1 and asc leave 1.
		for (int i = preLen - 1; i >= 0; i--, len /= base) {
			// For bin the byte cast keeps the low 8 bits, which is len % 256.
			head[i] = (byte) (base == 10 ? '0' + len % 10 : len);
		}
		if (len != 0) {
			throw new IOException("报文长度" + data.length + "超出" + preLen + "字节报头");
		}
		out.write(head);
		write(out, data);
	}

	/**
	 * 无报头: 读到首批字节后, 再读已到达的字节, 不等待流结束
	 */
	public static void read(InputStream in, ByteArrayOutputStream buf) throws IOException {
		byte[] b = new byte[4096];
		// The first read blocks; after that it reads only while available() reports bytes, and it
		// stops at end of stream.
		for (int n = in.read(b); n > 0; n = in.available() > 0 ? in.read(b) : -1) {
			buf.write(b, 0, n);
		}
	}

	/**
	 * Parses the header and reads exactly the body, so bytes after it stay in the stream. "0009"
	 * with include "1" gives 9 - 4 = 5 body bytes.
	 */
	public static void read(InputStream in, ByteArrayOutputStream buf, int preLen, String preLenType,
			String isIncludeLen) throws IOException {
		int base = base(preLenType);
		ByteArrayOutputStream head = new ByteArrayOutputStream(preLen);
		readFully(in, head, preLen);
		long len = 0;
		for (byte b : head.toByteArray()) {
			int digit = base == 10 ? b - '0' : b & 0xFF;
			// A byte outside 0..base-1, such as 'x' in asc, is rejected.
			if (digit < 0 || digit >= base) {
				throw new IOException("报头不是长度: " + head);
			}
			len = len * base + digit;
		}
		len -= "1".equals(isIncludeLen) ? preLen : 0;
		// For example, "0002" with include "1" and preLen 4 would give -2.
		if (len < 0) {
			throw new IOException("报头长度小于报头本身: " + head);
		}
		readFully(in, buf, len);
	}

	private static void readFully(InputStream in, ByteArrayOutputStream buf, long len) throws IOException {
		byte[] b = new byte[4096];
		// The loop repeats because a read can return fewer bytes than asked. An early end of
		// stream throws EOFException with the count still missing.
		for (int n; len > 0; len -= n) {
			n = in.read(b, 0, (int) Math.min(b.length, len));
			if (n < 0) {
				throw new EOFException("报文不完整, 尚缺" + len + "字节");
			}
			buf.write(b, 0, n);
		}
	}

	/**
	 * Only "asc" and "bin" are accepted; any other value, null included, throws.
	 */
	private static int base(String preLenType) throws IOException {
		if ("asc".equals(preLenType)) {
			return 10;
		}
		if ("bin".equals(preLenType)) {
			return 256;
		}
		throw new IOException("不支持的报头类型: " + preLenType);
	}
}

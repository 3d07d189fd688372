/*
 * Tests TdMessageInOut with an in-memory round trip. framing builds one from the three settings.
 * write returns the bytes it produced as an ISO-8859-1 string, so each char is one byte, and
 * stream turns such a string back into input.
 */
package mirevel.comm.tcp.ext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class TdMessageInOutTest {
	static TdMessageInOut framing(int preLen, String preLenType, String isIncludeLen) {
		TdMessageInOut messginout = new TdMessageInOut();
		messginout.setPreLen(preLen);
		messginout.setPreLenType(preLenType);
		messginout.setIsIncludeLen(isIncludeLen);
		return messginout;
	}

	static String write(TdMessageInOut messginout, String body) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		messginout.write(out, body.getBytes(ISO_8859_1));
		return new String(out.toByteArray(), ISO_8859_1);
	}

	static InputStream stream(String wire) {
		return new ByteArrayInputStream(wire.getBytes(ISO_8859_1));
	}

	@Test
	void framesAndReadsBackTheBody() throws IOException {
		// Each case lists preLen, type, include flag and expected wire form. In bin, \0\7 is 7,
		// which is 5 body bytes plus the 2 header bytes.
		String[][] cases = { { "4", "asc", "1", "0009hello" }, { "4", "asc", "0", "0005hello" },
				{ "2", "bin", "1", "\0\7hello" }, { "0", "asc", "1", "hello" } };
		for (String[] c : cases) {
			TdMessageInOut messginout = framing(Integer.parseInt(c[0]), c[1], c[2]);
			assertEquals(c[3], write(messginout, "hello"));
			// "next" after a framed message shows that read stops right at the body end, so the
			// next byte is 'n'. An unframed read takes everything available, so nothing is
			// appended and -1 follows.
			InputStream in = stream(c[3] + (c[0].equals("0") ? "" : "next"));
			assertEquals("hello", new String(messginout.read(in), ISO_8859_1));
			assertEquals(c[0].equals("0") ? -1 : 'n', in.read());
		}
	}

	@Test
	void badFramesFail() {
		TdMessageInOut asc = framing(4, "asc", "1");
		// The header says 9, so 5 body bytes are expected, but only 3 arrive.
		assertThrows(EOFException.class, () -> asc.read(stream("0009hel")));
		// Requires exactly IOException, not an EOFException, for the non-digit header.
		assertEquals(IOException.class, assertThrows(IOException.class, () -> asc.read(stream("00x9hello"))).getClass());
		// 10 body bytes need two asc digits, but there is only one.
		assertThrows(IOException.class, () -> write(framing(1, "asc", "0"), "helloworld"));
		// 255 bytes plus the 1-byte header make 256, one more than a single bin byte can hold.
		assertThrows(IOException.class, () -> write(framing(1, "bin", "1"), new String(new char[255])));
	}
}

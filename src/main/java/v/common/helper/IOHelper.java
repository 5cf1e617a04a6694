/*
 * Copies byte streams or char readers to writers in 1024-unit chunks until read returns -1. rw
 * leaves both ends open and does not flush them, while rwWithClose closes both through
 * try-with-resources, also when the copy fails.
 */
package v.common.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * 流读写助手类
 */
public class IOHelper {
	public static final void rw(InputStream is, OutputStream os)
			throws IOException {
		byte[] buf = new byte[1024];
		for (int i = 0; (-1 != (i = is.read(buf)));) os.write(buf, 0, i);
	}

	public static final void rw(Reader r, Writer w) throws IOException {
		char[] buf = new char[1024];
		for (int i = 0; (-1 != (i = r.read(buf)));) w.write(buf, 0, i);
	}

	public static final void rwWithClose(InputStream is, OutputStream os)
			throws IOException {
		try (InputStream in = is; OutputStream out = os) {
			rw(in, out);
		}
	}

	public static final void rwWithClose(Reader r, Writer w) throws IOException {
		try (Reader in = r; Writer out = w) {
			rw(in, out);
		}
	}
}

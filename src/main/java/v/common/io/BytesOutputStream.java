/*
 * Collects written bytes in buf, where count marks how many are valid; each write grows the array
 * first, toByteArray returns a copy, and toInput reads the bytes in place.
 */
package v.common.io;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 基于自动扩容字节数组的输出流
 */
public class BytesOutputStream extends OutputStream {
	protected byte[] buf;
	protected int count;

	public BytesOutputStream(int initialCapacity) {
		buf = new byte[initialCapacity > 0 ? initialCapacity : 32];
	}

	private final void ensure(int len) {
		if (count + len > buf.length) {
			// Grows to double the size, or to the exact size needed if one write is larger, so
			// repeated small writes copy rarely.
			byte[] next = new byte[Math.max(buf.length << 1, count + len)];
			System.arraycopy(buf, 0, next, 0, count);
			buf = next;
		}
	}

	@Override
	public void write(int b) {
		ensure(1);
		buf[count++] = (byte) b;
	}

	@Override
	public void write(byte[] b, int off, int len) {
		ensure(len);
		System.arraycopy(b, off, buf, count, len);
		count += len;
	}

	public byte[] toByteArray() {
		byte[] bs = new byte[count];
		System.arraycopy(buf, 0, bs, 0, count);
		return bs;
	}

	/**
	 * 已写入数据的输入流
	 */
	public InputStream toInput() {
		return new ByteArrayInputStream(buf, 0, count);
	}
}

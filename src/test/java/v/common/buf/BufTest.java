package v.common.buf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class BufTest {
	private static final long[] NUMBERS = {0, 63, -64, 1L << 27, Integer.MAX_VALUE, -123456789012L, Long.MIN_VALUE, Long.MAX_VALUE};

	private static void writeAll(VBuf<?> buf) {
		for (int i = 0; i < 10; i++) {
			buf.writeByte(-5);
			buf.writeShort(-1234);
			buf.writeInt(0x12345678);
			buf.writeLong(-0x1122334455667788L);
			buf.writeFloat(1.5f);
			buf.writeDouble(-2.25);
			buf.writeBoolean(true);
			buf.write(new byte[] {1, 2, 3});
			for (long n : NUMBERS) buf.writeNumber(n);
		}
	}

	private static void readAll(VBuf<?> buf) {
		for (int i = 0; i < 10; i++) {
			assertEquals(-5, buf.readByte());
			assertEquals(-1234, buf.readShort());
			assertEquals(0x12345678, buf.readInt());
			assertEquals(-0x1122334455667788L, buf.readLong());
			assertEquals(1.5f, buf.readFloat());
			assertEquals(-2.25, buf.readDouble());
			assertTrue(buf.readBoolean());
			byte[] bs = new byte[3];
			buf.readFully(bs);
			assertArrayEquals(new byte[] {1, 2, 3}, bs);
			for (long n : NUMBERS) assertEquals(n, buf.readNumber());
		}
		assertEquals(0, buf.remain());
	}

	@Test
	void typedValuesRoundTripInEveryBufferGrownPastItsCapacity() {
		VBuf<?>[] bufs = {new SingleByteArray(32, 32), new SingleBufArray(false, 32, 32), new SingleBufArray(true, 32, 32), new MultiBufArray(false, 32, 32)};
		for (VBuf<?> buf : bufs) {
			writeAll(buf);
			assertTrue(buf.capacity() > 32, buf.getClass().getName());
			readAll(buf);
		}
	}

	@Test
	void streamsWriteAndReadThroughTheBuffer() throws Exception {
		for (VBuf<?> buf : new VBuf<?>[] {new SingleByteArray(), new SingleBufArray(false), new MultiBufArray(false)}) {
			OutputStream out = VBufUtil.buildOutput(buf);
			out.write("hello, ".getBytes(StandardCharsets.UTF_8));
			out.write('w');
			out.write("orld".getBytes(StandardCharsets.UTF_8));
			InputStream in = VBufUtil.buildInput(buf);
			assertEquals(12, in.available());
			assertEquals('h', in.read());
			in.mark(1);// a small read limit keeps the rest of the data
			assertEquals(6, in.skip(6));
			byte[] rest = new byte[10];
			assertEquals(5, in.read(rest));
			assertEquals("world", new String(rest, 0, 5, StandardCharsets.UTF_8));
			assertEquals(-1, in.read());
			in.reset();
			assertEquals('e', in.read());
		}
	}

	@Test
	void toArrayAndToStringLeaveTheDataInPlace() {
		for (VBuf<?> buf : new VBuf<?>[] {new SingleByteArray(), new SingleBufArray(false), new MultiBufArray(false)}) {
			buf.write("hello".getBytes(StandardCharsets.UTF_8));
			assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), buf.toArray());
			assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), buf.toArray());
			assertEquals("hello", buf.toString("UTF-8"));
			assertEquals(5, buf.remain(), buf.getClass().getName());
		}
	}

	@Test
	void readsPastTheDataAndFixedBuffersFail() {
		SingleByteArray bytes = new SingleByteArray(new byte[4], 0, 2);
		bytes.readShort();
		assertEquals("buf is not enough.", assertThrows(RuntimeException.class, bytes::readByte).getMessage());
		bytes.writeShort(1);
		assertEquals("buf write out of capacity.", assertThrows(RuntimeException.class, () -> bytes.writeByte(1)).getMessage());

		SingleBufArray wrapped = new SingleBufArray(java.nio.ByteBuffer.allocate(4), 0, 0);
		wrapped.writeInt(7);
		assertEquals("buf write out of capacity.", assertThrows(RuntimeException.class, () -> wrapped.writeByte(1)).getMessage());
		assertEquals(7, wrapped.readInt());
		assertThrows(RuntimeException.class, wrapped::readByte);
		assertThrows(RuntimeException.class, new MultiBufArray(false)::readInt);
	}

	@Test
	void clearKeepsTheCapacity() {
		SingleByteArray fixed = new SingleByteArray(new byte[100], 0, 10);
		fixed.clear();
		fixed.writeByte(7);
		assertEquals(7, fixed.readByte());
		assertEquals(100, fixed.capacity());

		SingleByteArray growable = new SingleByteArray(64, 32);
		growable.writeLong(1);
		byte[] array = growable.buf();
		growable.clear();
		growable.writeLong(2);
		assertSame(array, growable.buf());
		assertEquals(2, growable.readLong());
	}

	@Test
	void markAndResetRestoreBothPositions() {
		Supplier<VBuf<?>>[] makers = new Supplier[] {SingleByteArray::new, () -> new SingleBufArray(false), () -> new MultiBufArray(false, 32, 32)};
		for (Supplier<VBuf<?>> maker : makers) {
			VBuf<?> buf = maker.get();
			buf.writeInt(1);
			buf.markPos();
			buf.writeLong(2);
			assertEquals(1, buf.readInt());
			buf.resetMark();
			assertEquals(4, buf.writePos());
			assertEquals(0, buf.readPos());
			buf.writeInt(3);
			buf.readInt();
			buf.markReadPos();
			assertEquals(3, buf.readInt());
			buf.resetReadMark();
			assertEquals(3, buf.readInt());
			for (int i = 0; i < 20; i++) buf.writeLong(i);// past the first block of MultiBufArray
			buf.markWritePos();
			buf.writeInt(9);
			buf.resetWriteMark();
			buf.writeInt(10);
			for (int i = 0; i < 20; i++) assertEquals(i, buf.readLong());
			assertEquals(10, buf.readInt());
		}
	}

	@Test
	void numbersTakeTheShortestEncoding() {
		long[] maxima = {0x3fL, 0x1fffL, 0xfffffL, 0x7ffffffL, 0x3ffffffffL, 0x1ffffffffffL, 0xffffffffffffL, 0x7fffffffffffffL, 0x3fffffffffffffffL, Long.MAX_VALUE};
		SingleByteArray buf = new SingleByteArray();
		for (int i = 0; i < maxima.length; i++) {
			assertEquals(i + 1, buf.writeNumber(maxima[i]), "max of " + (i + 1));
			assertEquals(i + 1, buf.writeNumber(-maxima[i]));
			if (i + 1 < maxima.length) assertEquals(i + 2, buf.writeNumber(maxima[i] + 1));
		}
		assertEquals(1, buf.writeNumber(Long.MIN_VALUE));
		for (int i = 0; i < maxima.length; i++) {
			assertEquals(maxima[i], buf.readNumber());
			assertEquals(-maxima[i], buf.readNumber());
			if (i + 1 < maxima.length) assertEquals(maxima[i] + 1, buf.readNumber());
		}
		assertEquals(Long.MIN_VALUE, buf.readNumber());
	}
}

/*
 * Growable big-endian byte buffer over one byte array, with separate read and write positions:
 * writes append at writePos, reads consume from readPos, and the readable bytes are those between
 * them. Each write first calls checkCapacity, which may swap in a larger array. Each fixed-size
 * read first calls checkRemain, which throws when too few bytes are readable. Marks save either
 * position so it can be restored later. Arrays passed in by callers are wrapped with growth turned
 * off, so writing past their end throws.
 */
package v.common.buf;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import v.common.helper.NumberHelper;

public class SingleByteArray implements VBuf<byte[]> {

    protected byte[] buf;

    protected int writePos;
    protected int readPos;
    protected int capacity;

    protected int writeMark;// writePos mark
    protected int readMark;// readPos mark
    /**
     * Growth step used by checkCapacity; the sizing constructor clamps it to at least 32, while
     * the wrapping constructors set it to 0.
     */
    protected final int incCapacity;// <=0: expansion prohibited

    public SingleByteArray() {
        this(32, 32);
    }

    /**
     * Both sizes are raised to at least 32, so (10, 5) gives a 32-byte array with a growth step of
     * 32 and both positions at 0.
     */
    public SingleByteArray(int capacity, int incCapacity) {
        this(0, 0, incCapacity > 32 ? incCapacity : 32,//
                new byte[capacity > 32 ? capacity : 32]);
    }

    public SingleByteArray(byte[] buf) {
        this(buf, 0, buf.length);
    }

    /**
     * Wraps the caller's array without copying it: bytes off to off + len are readable at once,
     * writing continues at off + len, and growth is off.
     */
    public SingleByteArray(byte[] buf, int off, int len) {
        this(off, off + len, 0, buf);
    }

    private SingleByteArray(int srPos, int swPos, int incCapacity, byte[] buf) {
        this.buf = buf;
        this.readPos = srPos;
        this.readMark = srPos;
        this.writePos = swPos;
        this.writeMark = swPos;
        this.capacity = this.buf.length;
        this.incCapacity = incCapacity;
    }

    /**
     * Ensures len more bytes fit after writePos. When they do not, the new array holds only bytes
     * 0 to writePos, so anything stored past writePos is not carried over.
     */
    public void checkCapacity(int len) {
        int cap = len + writePos;
        if (cap > capacity) {
            if (incCapacity <= 0) {
                throw new RuntimeException("buf write out of capacity.");
            }
            byte[] next = new byte[capacity + NumberHelper.cell(cap - capacity, incCapacity)];
            System.arraycopy(buf, 0, next, 0, writePos);
            this.buf = next;
            this.capacity = buf.length;
        }
    }

    /**
     * Throws unless at least len bytes lie between readPos and writePos; readFully and the
     * fixed-width reads call it before touching the array.
     */
    public void checkRemain(int len) {
        if (readPos + len > writePos) {
            throw new RuntimeException("buf is not enough.");
        }
    }

    @Override
    public int remain() {
        return writePos - readPos;
    }

    /**
     * Saves the current write position and returns it; resetWriteMark later moves back to it and
     * returns the position it left.
     */
    @Override
    public int markWritePos() {
        return writeMark = writePos;
    }

    @Override
    public int resetWriteMark() {
        return writePos(writeMark);
    }

    @Override
    public int writePos() {
        return writePos;
    }

    /**
     * Sets the write position and returns the old one, so a caller can restore it afterwards;
     * readPos(int) works the same way.
     */
    @Override
    public int writePos(int pos) {
        int org = writePos;
        writePos = pos;
        return org;
    }

    @Override
    public int markReadPos() {
        return readMark = readPos;
    }

    @Override
    public int resetReadMark() {
        return readPos(readMark);
    }

    @Override
    public int readPos() {
        return readPos;
    }

    @Override
    public int readPos(int pos) {
        int org = readPos;
        readPos = pos;
        return org;
    }

    /**
     * Sets both positions and both marks to 0 but leaves the array contents, which later writes
     * overwrite.
     */
    @Override
    public void clear() {
        this.readMark = 0;
        this.writeMark = 0;
        this.readPos = 0;
        this.writePos = 0;
    }

    @Override
    public int capacity() {
        return capacity;
    }

    @Override
    public void markPos() {
        markReadPos();
        markWritePos();
    }

    @Override
    public void resetMark() {
        resetReadMark();
        resetWriteMark();
    }

    /**
     * Returns the backing array itself; checkCapacity replaces it on growth, so a reference held
     * from before then no longer sees new writes.
     */
    @Override
    public byte[] buf() {
        return buf;
    }

    /**
     * Copies the readable bytes without moving readPos.
     */
    @Override
    public byte[] toArray() {
        byte[] bs = new byte[remain()];
        System.arraycopy(buf, readPos, bs, 0, bs.length);
        return bs;
    }

    @Override
    public String toString(String charset) {
        return toString(Charset.forName(charset));
    }

    /**
     * Decodes the readable bytes without consuming them.
     */
    @Override
    public String toString(Charset charset) {
        return new String(buf, readPos, remain(), charset);
    }

    // --- OutputDataView ---//
    @Override
    public void write(byte[] buf) {
        write(buf, 0, buf.length);
    }

    @Override
    public void write(byte[] buf, int off, int len) {
        checkCapacity(len);
        System.arraycopy(buf, off, this.buf, writePos, len);
        writePos += len;
    }

    @Override
    public void write(ByteBuffer buffer) {
        // Takes every remaining byte of buffer, which advances that buffer's position to its
        // limit.
        int len = buffer.remaining();
        checkCapacity(len);
        buffer.get(buf, writePos, len);
        writePos += len;
    }

    @Override
    public void writeBoolean(boolean b) {
        checkCapacity(1);
        buf[writePos++] = b ? VBuf.B_TURE : VBuf.B_FALSE;
    }

    @Override
    public void writeByte(int b) {
        checkCapacity(1);
        buf[writePos++] = (byte) b;
    }

    /**
     * Big-endian, so writeShort(0x1234) stores 0x12 then 0x34; only the low 16 bits of s are kept.
     */
    @Override
    public void writeShort(int s) {
        checkCapacity(2);
        buf[writePos++] = (byte) (0xff & (s >>> 8));
        buf[writePos++] = (byte) (0xff & s);
    }

    @Override
    public void writeInt(int i) {
        checkCapacity(4);
        buf[writePos++] = (byte) (0xff & (i >>> 24));
        buf[writePos++] = (byte) (0xff & (i >>> 16));
        buf[writePos++] = (byte) (0xff & (i >>> 8));
        buf[writePos++] = (byte) (0xff & i);
    }

    @Override
    public void writeLong(long l) {
        checkCapacity(8);
        buf[writePos++] = (byte) (0xff & (l >>> 56));
        buf[writePos++] = (byte) (0xff & (l >>> 48));
        buf[writePos++] = (byte) (0xff & (l >>> 40));
        buf[writePos++] = (byte) (0xff & (l >>> 32));
        buf[writePos++] = (byte) (0xff & (l >>> 24));
        buf[writePos++] = (byte) (0xff & (l >>> 16));
        buf[writePos++] = (byte) (0xff & (l >>> 8));
        buf[writePos++] = (byte) (0xff & l);
    }

    @Override
    public int writeNumber(long l) {
        return VBufUtil.encodeNumber(l, this);
    }

    /**
     * Stores the raw bit pattern through writeInt, so readFloat gets back the same bits, NaN
     * payloads included.
     */
    @Override
    public void writeFloat(float b) {
        writeInt(Float.floatToRawIntBits(b));
    }

    @Override
    public void writeDouble(double b) {
        writeLong(Double.doubleToRawLongBits(b));
    }

    // --- InputDataView ---//
    @Override
    public void readFully(byte[] dst) {
        readFully(dst, 0, dst.length);
    }

    @Override
    public void readFully(byte[] dst, int off, int len) {
        checkRemain(len);
        System.arraycopy(buf, readPos, dst, off, len);
        readPos += len;
    }

    @Override
    public int read(byte[] dst) {
        return read(dst, 0, dst.length);
    }

    /**
     * Unlike readFully, this copies at most the readable bytes and returns the count. It returns 0
     * when len is below 1 and -1 when nothing is readable, as InputStream does.
     */
    @Override
    public int read(byte[] dst, int off, int len) {
        if (len < 1) {
            return 0;
        }
        int remain = writePos - readPos;
        if (remain < len) {
            len = remain;
        }
        if (len > 0) {
            System.arraycopy(buf, readPos, dst, off, len);
            readPos += len;
            return len;
        }
        return -1;
    }

    @Override
    public int read(ByteBuffer buffer) {
        // Copies the smaller of remain() and buffer.remaining(), with the same 0 and -1 results as
        // read(byte[], int, int).
        final int len = buffer.remaining();
        if (len < 1) {
            return 0;
        }
        int remain = remain();
        int v = remain < len ? remain : len;
        if (v > 0) {
            buffer.put(buf, readPos, v);
            readPos += v;
            return v;
        }
        return -1;
    }

    @Override
    public boolean readBoolean() {
        checkRemain(1);
        // Any non-zero byte reads as true, not only B_TURE.
        return buf[readPos++] != VBuf.B_FALSE;
    }

    @Override
    public byte readByte() {
        checkRemain(1);
        return buf[readPos++];
    }

    @Override
    public int readUnsignedByte() {
        checkRemain(1);
        return (0xff & buf[readPos++]);
    }

    @Override
    public short readShort() {
        checkRemain(2);
        // The first byte is not masked, so its sign survives the cast: bytes 0xFF 0x80 give -128.
        return (short) ((buf[readPos++] << 8) | (0xff & buf[readPos++]));
    }

    @Override
    public int readUnsignedShort() {
        checkRemain(2);
        return ((0xff & buf[readPos++]) << 8) | (0xff & buf[readPos++]);
    }

    @Override
    public int readInt() {
        checkRemain(4);
        // The sign extension of the unmasked first byte is shifted out by the three later shifts,
        // so bytes 80 00 00 01 give 0x80000001.
        return ((buf[readPos++] << 8 | (0xff & buf[readPos++])) << 8 | (0xff & buf[readPos++])) << 8 | (0xff & buf[readPos++]);
    }

    @Override
    public long readLong() {
        checkRemain(8);
        // The first byte is cast to long before shifting, so its bits reach the top 8 bits instead
        // of being lost to int overflow.
        return (((((((long) buf[readPos++] << 8 | (0xff & buf[readPos++])) << 8 | (0xff & buf[readPos++])) << 8 //
                | (0xff & buf[readPos++])) << 8 |//
                (0xff & buf[readPos++])) << 8 | (0xff & buf[readPos++])) << 8 | (0xff & buf[readPos++])) << 8
                | (0xff & buf[readPos++]);
    }

    @Override
    public long readNumber() {
        return VBufUtil.decodeNumber(this);
    }

    @Override
    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    @Override
    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }
}

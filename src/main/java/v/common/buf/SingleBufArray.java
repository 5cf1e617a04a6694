/*
 * Keeps one ByteBuffer as a growable byte queue with separate read and write cursors: writes
 * append at writePos and reads consume from readPos, so the unread bytes are always those between
 * the two. Each typed write goes through writeBufWithCheck, which rejects read-only buffers, grows
 * the storage when incCapacity allows it, and positions the buffer at writePos. Each typed read
 * goes through readBufWithCheck, which throws unless enough written bytes remain and frames the
 * buffer from readPos to writePos. The ByteBuffer's own position and limit are reset before every
 * access, so only the two int cursors carry state between calls.
 */
package v.common.buf;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import v.common.helper.NumberHelper;

/**
 * 基于字节缓存的队列<br>
 * 该队列可以写入数据,也可以读取数据<br>
 * 即可写入 也可读取 即可扩容 也可标记<br>
 * 数据量可以按需扩展<br><br>
 * <p>
 * writeXxx 以及 readXxx 方法都是封装后的写入和读取方法<br>
 * 整个对象读写剔除不适用
 */
public class SingleBufArray implements VBuf<ByteBuffer> {

    /**
     * 缓存不够时swap扩容量
     */
    protected final int incCapacity;

    /**
     * 是否只读
     */
    protected final boolean readOnly;

    /**
     * buf
     */
    protected ByteBuffer buf;

    /**
     * buf可写位置
     */
    protected int writePos;

    /**
     * buf可读位置
     */
    protected int readPos;

    /**
     * 容量
     */
    protected int capacity;

    /**
     * 可写位置标记
     */
    protected int writeMark;

    /**
     * 可读取位置标记
     */
    protected int readMark;


    /**
     * Starts with 64 bytes and grows by steps based on 64.
     */
    public SingleBufArray(boolean direct) {
        this(direct, 64, 64);
    }

    /**
     * Sizes below 32 are raised to 32, so growth is never disabled here.
     */
    public SingleBufArray(boolean direct, int size, int incSize) {
        this(VBufUtil.allocate(direct, size > 32 ? size : 32), 0, 0, incSize > 32 ? incSize : 32);
    }

    /**
     * Uses the buffer's position as the read cursor and its limit as the write cursor, so the
     * bytes between them become readable.
     */
    public SingleBufArray(ByteBuffer byteBuffer) {
        this(byteBuffer, byteBuffer.position(), byteBuffer.limit());
    }

    public SingleBufArray(ByteBuffer byteBuffer, int readPos, int writePos) {
        // Passes incCapacity 0, so this buffer never grows and writing past its capacity throws.
        this(byteBuffer, readPos, writePos, 0);
    }

    /**
     * Both marks start at the starting cursors, so resetting before any mark returns to them.
     */
    protected SingleBufArray(ByteBuffer byteBuffer, int readPos, int writePos, int incCapacity) {
        this.readOnly = byteBuffer.isReadOnly();
        this.buf = byteBuffer;
        this.capacity = byteBuffer.capacity();
        this.writePos = writePos;
        this.writeMark = writePos;
        this.readPos = readPos;
        this.readMark = readPos;
        this.incCapacity = incCapacity;
    }

    /**
     * For n bytes, throws when the buffer is read-only or when writePos + n exceeds a fixed
     * capacity. When growth is allowed, the new size is the old capacity plus NumberHelper.cell of
     * the shortfall and incCapacity: at capacity 64 and writePos 60, writeLong needs 68, so the
     * shortfall of 4 is passed. The returned buffer sits at writePos, but the caller must still
     * advance writePos itself.
     */
    protected ByteBuffer writeBufWithCheck(int n) {
        if (this.readOnly) {
            throw new RuntimeException("buf read only.");
        }
        n += this.writePos;
        if (n > this.capacity) {
            if (this.incCapacity <= 0) {
                throw new RuntimeException("buf write out of capacity.");
            }
            ByteBuffer nbb = VBufUtil.allocate(this.buf.isDirect(),
                    NumberHelper.cell(n - this.capacity, this.incCapacity) + this.capacity);
            // clear makes put copy the whole old buffer from index 0, including bytes already
            // read, so both cursors keep their meaning in the new buffer.
            this.buf.clear();
            nbb.put(this.buf);
            this.buf = nbb;
            this.capacity = this.buf.capacity();
        }
        // Limit becomes capacity so the put can reach past the old write end.
        this.buf.clear().position(this.writePos);
        return this.buf;
    }


    @Override
    public void write(byte[] buf) {
        write(buf, 0, buf.length);
    }

    @Override
    public void write(byte[] buf, int begin, int length) {
        // The cursor advances only after the put succeeds, so a failed check leaves writePos
        // unchanged.
        writeBufWithCheck(length).put(buf, begin, length);
        this.writePos += length;
    }

    @Override
    public void write(ByteBuffer byteBuffer) {
        int length = byteBuffer.remaining();
        // Consumes all remaining bytes of the source buffer.
        writeBufWithCheck(length).put(byteBuffer);
        this.writePos += length;
    }

    @Override
    public void writeBoolean(boolean v) {
        writeBufWithCheck(1).put(v ? VBuf.B_TURE : VBuf.B_FALSE);
        this.writePos += 1;
    }

    @Override
    public void writeByte(int b) {
        writeBufWithCheck(1).put((byte) b);
        this.writePos += 1;
    }

    @Override
    public void writeShort(int s) {
        writeBufWithCheck(2).putShort((short) s);
        this.writePos += 2;
    }

    @Override
    public void writeInt(int i) {
        writeBufWithCheck(4).putInt(i);
        this.writePos += 4;
    }

    @Override
    public void writeLong(long l) {
        writeBufWithCheck(8).putLong(l);
        this.writePos += 8;
    }

    @Override
    public int writeNumber(long value) {
        return VBufUtil.encodeNumber(value, this);
    }

    @Override
    public void writeFloat(float f) {
        // Raw bits are kept, so NaN payloads survive a round trip through readFloat.
        writeInt(Float.floatToRawIntBits(f));
    }

    @Override
    public void writeDouble(double d) {
        writeLong(Double.doubleToRawLongBits(d));
    }

    /**
     * Does not move readPos; each caller adds the bytes it consumed.
     */
    protected ByteBuffer readBufWithCheck(int n) {
        if (this.readPos + n > this.writePos) {
            throw new RuntimeException("buf is not enough.");
        }
        this.buf.limit(this.writePos).position(this.readPos);
        return buf;
    }

    @Override
    public void readFully(byte[] buf) {
        readFully(buf, 0, buf.length);
    }

    @Override
    public void readFully(byte[] buf, int begin, int length) {
        // The check guarantees all length bytes are there, so this never copies fewer.
        read(readBufWithCheck(length), buf, begin, length);
    }

    @Override
    public int read(byte[] buf) {
        return read(buf, 0, buf.length);
    }

    @Override
    public int read(byte[] buf, int begin, int length) {
        // Unlike readFully there is no length check; a short read is clamped instead.
        this.buf.limit(this.writePos).position(this.readPos);
        return read(this.buf, buf, begin, length);
    }

    /**
     * Returns 0 for a length below 1, the clamped count when bytes remain, and -1 when none
     * remain. With 3 bytes left, asking for 10 copies 3 and returns 3; the next call returns -1.
     */
    protected int read(ByteBuffer bb, byte[] buf, int begin, int length) {
        if (length < 1) {
            return 0;
        }
        int i = bb.remaining();
        if (i < length)
            length = i;
        if (length > 0) {
            bb.get(buf, begin, length);
            this.readPos += length;
            return length;
        } else {
            return -1;
        }
    }

    @Override
    public int read(ByteBuffer byteBuffer) {
        int length = byteBuffer.remaining();
        if (length < 1) {
            return 0;
        }
        int i = this.remain();
        if (i < length) {
            length = i;
        }
        if (length > 0) {
            // Limiting to readPos + length stops put from copying more than the target can hold.
            this.buf.limit(this.readPos + length).position(this.readPos);
            byteBuffer.put(this.buf);
            this.readPos += length;
            return length;
        } else {
            return -1;
        }
    }

    @Override
    public boolean readBoolean() {
        // Any byte other than B_FALSE reads as true.
        boolean b = readBufWithCheck(1).get() != VBuf.B_FALSE;
        this.readPos += 1;
        return b;
    }

    @Override
    public byte readByte() {
        byte b = readBufWithCheck(1).get();
        this.readPos += 1;
        return b;
    }

    @Override
    public int readUnsignedByte() {
        // The mask drops sign extension, so byte -1 becomes 255.
        return 0xFF & readByte();
    }

    @Override
    public short readShort() {
        short s = readBufWithCheck(2).getShort();
        this.readPos += 2;
        return s;
    }

    @Override
    public int readUnsignedShort() {
        return 0xFFFF & readShort();
    }

    @Override
    public int readInt() {
        int i = readBufWithCheck(4).getInt();
        this.readPos += 4;
        return i;
    }

    @Override
    public long readLong() {
        long l = readBufWithCheck(8).getLong();
        this.readPos += 8;
        return l;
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

    @Override
    public int remain() {
        return this.writePos - this.readPos;
    }

    @Override
    public int markWritePos() {
        return this.writeMark = this.writePos;
    }

    @Override
    public int writePos() {
        return this.writePos;
    }

    @Override
    public int resetWriteMark() {
        return writePos(this.writeMark);
    }

    /**
     * Sets the cursor with no range check and returns the previous value; resetWriteMark uses it
     * too.
     */
    @Override
    public int writePos(int pos) {
        int old = this.writePos;
        this.writePos = pos;
        return old;
    }

    @Override
    public int markReadPos() {
        return this.readMark = this.readPos;
    }

    @Override
    public int readPos() {
        return this.readPos;
    }

    @Override
    public int resetReadMark() {
        return readPos(this.readMark);
    }

    @Override
    public int readPos(int pos) {
        int old = this.readPos;
        this.readPos = pos;
        return old;
    }

    @Override
    public void markPos() {
        markWritePos();
        markReadPos();
    }

    @Override
    public void resetMark() {
        resetWriteMark();
        resetReadMark();
    }

    /**
     * Only the cursors and marks go back to zero; the storage and its capacity are kept for reuse.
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
        return this.capacity;
    }

    /**
     * The returned buffer is framed on the unread bytes, but a later write that grows the storage
     * replaces it, so a held reference can go stale.
     */
    @Override
    public ByteBuffer buf() {
        this.buf.limit(this.writePos).position(this.readPos);
        return this.buf;
    }

    @Override
    public byte[] toArray() {
        // readPos is saved and restored, so copying the unread bytes does not consume them.
        byte[] bytes = new byte[this.remain()];
        int pos = this.readPos;
        read(bytes);
        this.readPos = pos;
        return bytes;
    }

    @Override
    public String toString() {
        // Uses the platform default charset, so the text can differ between machines.
        return toString(Charset.defaultCharset());
    }

    @Override
    public String toString(String charset) {
        return toString(Charset.forName(charset));
    }

    @Override
    public String toString(Charset charset) {
        return new String(toArray(), charset);
    }
}

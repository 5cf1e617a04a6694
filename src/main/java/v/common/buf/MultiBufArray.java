package v.common.buf;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Enumeration;

import v.common.util.AutoArray;

/**
 * 基于字节缓存的队列<br>
 * 该队列可以写入数据,也可以读取数据<br>
 * 即可写入 也可读取 即可扩容 也可标记<br>
 * 数据量可以按需扩展<br><br>
 * <p>
 * writeXxx 以及 readXxx 方法都是封装后的写入和读取方法<br>
 * 整个对象读写剔除不适用
 */
public class MultiBufArray implements VBuf<AutoArray<ByteBuffer>> {

    /**
     * 是否使用堆外直接内存
     */
    protected boolean direct;

    /**
     * buf扩容量
     */
    protected final int incCapacity;

    /**
     * bufs
     */
    protected final AutoArray<ByteBuffer> bufs;

    /**
     * read buf的下标
     */
    protected int readIdx;

    /**
     * buf可读位置
     */
    protected int readPos;

    /**
     * 当前buf可读的位置
     */
    protected int readCPos;

    /**
     * 可读取位置标记
     */
    protected int maskRIdx;

    /**
     * 可读取位置标记
     */
    protected int maskRPos;

    /**
     * 可读取位置标记
     */
    protected int maskRCPos;

    /**
     * write buf的下标
     */
    protected int writeIdx;

    /**
     * buf可写位置
     */
    protected int writePos;

    /**
     * 当前buf可写的位置
     */
    protected int writeCPos;

    /**
     * 可写位置标记
     */
    protected int maskWIdx;

    /**
     * 可写位置标记
     */
    protected int maskWPos;

    /**
     * 可写位置标记
     */
    protected int maskWCPos;

    /**
     * 容量
     */
    protected int capacity;

    /**
     * Both constructors build the same layout: a list of chunks where each new chunk adds
     * incCapacity bytes.
     */
    public MultiBufArray(boolean direct) {
        this(direct, 64, 64);
    }

    /**
     * Both sizes are raised to at least 32. clear() zeroes every cursor before the first chunk is
     * added, so the buffer starts empty with one chunk of the initial size.
     */
    public MultiBufArray(boolean direct, int size, int incSize) {
        incSize = incSize > 32 ? incSize : 32;
        this.direct = direct;
        this.incCapacity = incSize;
        this.bufs = new AutoArray<>(16, 16);
        clear();
        capacity = 0;
        incBuf(size > 32 ? size : 32);
    }


    /**
     * Appends chunks of incCapacity bytes until writePos + n fits. Example: with capacity 64,
     * writePos 60 and n 100, the target is 160, so two 64-byte chunks are added and capacity
     * becomes 192. Every writer calls this first, so writeBuf can always step into the next chunk.
     */
    private void checkCapacity(int n) {
        int target = n + this.writePos;
        if (target > this.capacity) {
            do {
                incBuf(this.incCapacity);
            } while (target > this.capacity);
        }
    }

    private void incBuf(int n) {
        ByteBuffer buf = VBufUtil.allocate(this.direct, n);
        this.bufs.add(buf);
        this.capacity += n;
    }

    /**
     * Returns the current write chunk positioned at writeCPos, with its limit at full capacity.
     * When that chunk is full, it moves to the next one and resets writeCPos. The cursors
     * themselves only advance through incWritePos.
     */
    private ByteBuffer writeBuf() {
        ByteBuffer buf = this.bufs.get(this.writeIdx);
        buf.clear().position(this.writeCPos);
        if (buf.hasRemaining()) {
            return buf;
        }
        this.writeCPos = 0;
        buf = this.bufs.get(++this.writeIdx);
        buf.clear();
        return buf;
    }

    /**
     * writePos counts across all chunks, while writeCPos counts only inside the current chunk.
     * Both must always move together.
     */
    private void incWritePos(int n) {
        this.writePos += n;
        this.writeCPos += n;
    }

    private void writeByte0(byte b) {
        writeBuf().put(b);
        incWritePos(1);
    }

    @Override
    public void write(byte[] bs) {
        write(bs, 0, bs.length);
    }

    @Override
    public void write(byte[] bs, int begin, int length) {
        checkCapacity(length);
        // Copies chunk by chunk, so one array can span several chunks.
        while (length > 0) {
            ByteBuffer buf = writeBuf();
            int i = buf.remaining();
            if (i > length)
                i = length;
            buf.put(bs, begin, i);
            begin += i;
            length -= i;
            incWritePos(i);
        }
    }

    @Override
    public void write(ByteBuffer byteBuffer) {
        int length = byteBuffer.remaining();
        checkCapacity(length);
        while (length > 0) {
            ByteBuffer buf = writeBuf();
            int i = buf.remaining();
            if (i > length)
                i = length;
            // Narrows the source limit so put never copies more than the chunk has room for.
            // Otherwise put would throw BufferOverflowException.
            byteBuffer.limit(byteBuffer.position() + i);
            buf.put(byteBuffer);
            length -= i;
            incWritePos(i);
        }
    }

    @Override
    public void writeBoolean(boolean value) {
        checkCapacity(1);
        writeByte0(value ? VBuf.B_TURE : VBuf.B_FALSE);
    }

    @Override
    public void writeByte(int value) {
        checkCapacity(1);
        writeByte0((byte) value);
    }

    @Override
    public void writeShort(int v) {
        checkCapacity(2);
        ByteBuffer buf = writeBuf();
        // If the value would cross a chunk boundary, it is written one byte at a time, high byte
        // first. This is the same order ByteBuffer uses by default.
        if (buf.remaining() < 2) {
            writeByte0((byte) (0xFF & (v >>> 8)));
            writeByte0((byte) (0xFF & (v)));
        } else {
            buf.putShort((short) v);
            incWritePos(2);
        }
    }

    @Override
    public void writeInt(int v) {
        checkCapacity(4);
        ByteBuffer buf = writeBuf();
        // If the value would cross a chunk boundary, it is written one byte at a time, high byte
        // first.
        if (buf.remaining() < 4) {
            writeByte0((byte) (0xFF & (v >>> 24)));
            writeByte0((byte) (0xFF & (v >>> 16)));
            writeByte0((byte) (0xFF & (v >>> 8)));
            writeByte0((byte) (0xFF & (v)));
        } else {
            buf.putInt(v);
            incWritePos(4);
        }
    }

    @Override
    public void writeLong(long v) {
        checkCapacity(8);
        ByteBuffer buf = writeBuf();
        // If the value would cross a chunk boundary, it is written one byte at a time, high byte
        // first.
        if (buf.remaining() < 8) {
            writeByte0((byte) (0xFF & (v >>> 56)));
            writeByte0((byte) (0xFF & (v >>> 48)));
            writeByte0((byte) (0xFF & (v >>> 40)));
            writeByte0((byte) (0xFF & (v >>> 32)));
            writeByte0((byte) (0xFF & (v >>> 24)));
            writeByte0((byte) (0xFF & (v >>> 16)));
            writeByte0((byte) (0xFF & (v >>> 8)));
            writeByte0((byte) (0xFF & (v)));
        } else {
            buf.putLong(v);
            incWritePos(8);
        }
    }

    @Override
    public int writeNumber(long value) {
        return VBufUtil.encodeNumber(value, this);
    }

    @Override
    public void writeFloat(float v) {
        writeInt(Float.floatToRawIntBits(v));
    }

    @Override
    public void writeDouble(double v) {
        writeLong(Double.doubleToRawLongBits(v));
    }

    /**
     * Throws when fewer than n written bytes lie between readPos and writePos.
     */
    private void checkRemain(int n) {
        if (this.readPos + n > this.writePos) {
            throw new RuntimeException("buf is not enough.");
        }
    }

    /**
     * In the chunk the writer is in, the limit is set to writeCPos, so unwritten bytes are never
     * read. In earlier chunks the whole chunk is readable. When a chunk is used up, reading moves
     * to the next chunk, which is again capped at writeCPos if it is the writer's chunk.
     */
    private ByteBuffer readBuf() {
        ByteBuffer buf = this.bufs.get(this.readIdx);
        if (this.readIdx == this.writeIdx) {
            buf.limit(this.writeCPos).position(this.readCPos);
        } else {
            buf.clear().position(this.readCPos);
            if (!buf.hasRemaining()) {
                this.readCPos = 0;
                buf = this.bufs.get(++this.readIdx);
                buf.clear();
                if (this.readIdx == this.writeIdx) {
                    buf.limit(this.writeCPos);
                }
            }
        }
        return buf;
    }

    private void incReadPos(int n) {
        this.readCPos += n;
        this.readPos += n;
    }

    private byte readByte0() {
        byte b = readBuf().get();
        incReadPos(1);
        return b;
    }

    @Override
    public void readFully(byte[] buf) {
        readFully(buf, 0, buf.length);
    }

    @Override
    public void readFully(byte[] buf, int begin, int length) {
        checkRemain(length);
        read(buf, begin, length);
    }

    @Override
    public int read(byte[] buf) {
        return read(buf, 0, buf.length);
    }

    @Override
    public int read(byte[] buf, int begin, int length) {
        if (length < 1) {
            return 0;
        }
        int sum = 0;
        // Stops at the written end instead of throwing, so a short read returns fewer bytes than
        // asked for.
        while (length > 0 && this.readPos < this.writePos) {
            ByteBuffer bb = readBuf();
            int i = bb.remaining();
            if (i > length) {
                i = length;
            }
            bb.get(buf, begin, i);
            length -= i;
            begin += i;
            sum += i;
            incReadPos(i);
        }
        // Returns -1 when no bytes were available. It returns 0 only for a length below 1.
        return sum == 0 ? -1 : sum;
    }

    @Override
    public int read(ByteBuffer byteBuffer) {
        int length = byteBuffer.remaining();
        if (length < 1) {
            return 0;
        }
        int sum = 0;
        while (length > 0 && this.readPos < this.writePos) {
            ByteBuffer bb = readBuf();
            int i = bb.remaining();
            if (i > length) {
                i = length;
                // Caps the source chunk so put cannot overflow the destination.
                bb.limit(bb.position() + i);
            }
            byteBuffer.put(bb);
            length -= i;
            sum += i;
            incReadPos(i);
        }
        return sum == 0 ? -1 : sum;
    }

    @Override
    public boolean readBoolean() {
        checkRemain(1);
        return readByte0() != VBuf.B_FALSE;
    }

    @Override
    public byte readByte() {
        checkRemain(1);
        return readByte0();
    }

    @Override
    public int readUnsignedByte() {
        return 0xFF & readByte();
    }

    @Override
    public short readShort() {
        checkRemain(2);
        ByteBuffer buf = readBuf();
        // The value spans two chunks, so its bytes are assembled high byte first. readByte0 moves
        // to the next chunk by itself.
        if (buf.remaining() < 2) {
            return (short) ((this.readByte0() << 8) | (0xFF & this.readByte0()));
        } else {
            incReadPos(2);
            return buf.getShort();
        }
    }

    @Override
    public int readUnsignedShort() {
        return 0xFFFF & readShort();
    }

    @Override
    public int readInt() {
        checkRemain(4);
        ByteBuffer buf = readBuf();
        if (buf.remaining() < 4) {
            // The value spans chunks, so its four bytes are assembled high byte first.
            return ((((((this.readByte0() << 8)
                    | (0xFF & this.readByte0())) << 8)
                    | (0xFF & this.readByte0())) << 8)
                    | (0xFF & this.readByte0()));
        } else {
            incReadPos(4);
            return buf.getInt();
        }
    }

    @Override
    public long readLong() {
        checkRemain(8);
        ByteBuffer buf = readBuf();
        // The value spans chunks. The first byte is sign-extended, but the seven later shifts push
        // those extra bits out.
        if (buf.remaining() < 8) {
            long v = this.readByte0();
            return (((((((((((((((v << 8)
                    | (0xFFL & this.readByte0())) << 8)
                    | (0xFFL & this.readByte0())) << 8)
                    | (0xFFL & this.readByte0())) << 8)
                    | (0xFFL & this.readByte0())) << 8)
                    | (0xFFL & this.readByte0())) << 8)
                    | (0xFFL & this.readByte0())) << 8)
                    | (0xFFL & this.readByte0())));
        }
        incReadPos(8);
        return buf.getLong();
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

    /**
     * The chunk index and in-chunk offset are saved along with the position, so a reset needs no
     * walk over the chunks.
     */
    @Override
    public int markWritePos() {
        this.maskWIdx = this.writeIdx;
        this.maskWCPos = this.writeCPos;
        return this.maskWPos = this.writePos;
    }

    @Override
    public int writePos() {
        return this.writePos;
    }

    @Override
    public int resetWriteMark() {
        this.writeIdx = this.maskWIdx;
        this.writeCPos = this.maskWCPos;
        int pos = this.writePos;
        this.writePos = this.maskWPos;
        return pos;
    }

    /**
     * Maps an absolute position to a chunk and an offset by subtracting chunk capacities. Because
     * the test is <=, a position exactly at a chunk's end stays in that chunk, with the offset
     * equal to its capacity; writeBuf then moves on. Example: with two 64-byte chunks, pos 64
     * gives chunk 0, offset 64, and pos 65 gives chunk 1, offset 1.
     */
    @Override
    public int writePos(int pos) {
        int old = this.writePos;
        this.writePos = pos;
        for (int i = 0, len = this.bufs.length(); i < len; i++) {
            ByteBuffer bb = this.bufs.get(i);
            if (pos <= bb.capacity()) {
                this.writeIdx = i;
                this.writeCPos = pos;
                break;
            }
            pos -= bb.capacity();
        }
        return old;
    }

    @Override
    public int markReadPos() {
        this.maskRIdx = this.readIdx;
        this.maskRCPos = this.readCPos;
        return this.maskRPos = this.readPos;
    }

    @Override
    public int readPos() {
        return this.readPos;
    }

    @Override
    public int resetReadMark() {
        this.readIdx = this.maskRIdx;
        this.readCPos = this.maskRCPos;
        int pos = this.readPos;
        this.readPos = this.maskRPos;
        return pos;
    }

    /**
     * Uses the same position-to-chunk mapping as writePos(int), applied to the read cursor.
     */
    @Override
    public int readPos(int pos) {
        int old = this.readPos;
        this.readPos = pos;
        for (int i = 0, len = this.bufs.length(); i < len; i++) {
            ByteBuffer bb = this.bufs.get(i);
            if (pos <= bb.capacity()) {
                this.readIdx = i;
                this.readCPos = pos;
                break;
            }
            pos -= bb.capacity();
        }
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
     * Resets only cursors and marks. Allocated chunks and capacity are kept for reuse.
     */
    @Override
    public void clear() {
        this.readIdx = 0;
        this.readPos = 0;
        this.readCPos = 0;
        this.maskRIdx = 0;
        this.maskRPos = 0;
        this.maskRCPos = 0;
        this.writeIdx = 0;
        this.writePos = 0;
        this.writeCPos = 0;
        this.maskWIdx = 0;
        this.maskWPos = 0;
        this.maskWCPos = 0;
    }

    @Override
    public int capacity() {
        return this.capacity;
    }

    @Override
    public AutoArray<ByteBuffer> buf() {
        return this.bufs;
    }

    /**
     * Copies the unread bytes without moving readPos, by iterating over a snapshot of the read
     * cursor. It does change the position and limit of the shared chunks.
     */
    @Override
    public byte[] toArray() {
        byte[] bs = new byte[this.remain()];
        int offset = 0;
        for (BufEnum itr = new BufEnum(this); itr.hasMoreElements(); ) {
            ByteBuffer bb = itr.nextElement0();
            int i = bb.remaining();
            bb.get(bs, offset, i);
            offset += i;
        }
        return bs;
    }

    @Override
    public String toString() {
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

    /**
     * Yields the unread range chunk by chunk without consuming it. Each element is a read-only
     * view over the same chunk.
     */
    public Enumeration<ByteBuffer> enumrationFlip() {
        return new BufEnum(this);
    }

    /**
     * Keeps its own copy of the read index, offset and remaining count, so iterating leaves the
     * owner's cursors unchanged. Bytes written after construction are not included.
     */
    private static final class BufEnum implements Enumeration<ByteBuffer> {

        protected final AutoArray<ByteBuffer> bufs;

        protected int remain;

        protected int readIdx;

        protected int readCPos;

        public BufEnum(MultiBufArray bufs) {
            this.bufs = bufs.bufs;
            this.remain = bufs.remain();
            this.readIdx = bufs.readIdx;
            this.readCPos = bufs.readCPos;
        }

        @Override
        public boolean hasMoreElements() {
            return this.remain > 0;
        }

        @Override
        public ByteBuffer nextElement() {
            return nextElement0().asReadOnlyBuffer();
        }

        /**
         * Positions the chunk at the saved offset and caps its limit at the remaining count, so
         * the last chunk ends at the written end. Only the first chunk starts at a nonzero offset.
         */
        public ByteBuffer nextElement0() {
            ByteBuffer buf = this.bufs.get(this.readIdx++);
            buf.clear().position(this.readCPos);
            if (buf.remaining() > this.remain) {
                buf.limit(this.readCPos + this.remain);
            }
            this.remain -= buf.remaining();
            this.readCPos = 0;
            return buf;
        }
    }
}

/*
 * Adapts a VBuf to InputStream: reads, skip and available consume or report the buffer's readable
 * bytes. mark and reset map onto the buffer's read mark, and readlimit is ignored. close does
 * nothing, so the buffer stays usable afterwards.
 */
package v.common.buf;

import java.io.InputStream;

public final class VBufInputStream extends InputStream {

    private final VBuf buf;

    VBufInputStream(VBuf buf) {
        this.buf = buf;
    }

    @Override
    public int read() {
        return this.buf.remain() > 0 ? this.buf.readUnsignedByte() : -1;
    }

    @Override
    public int read(byte[] b) {
        return buf.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) {
        return buf.read(b, off, len);
    }

    /**
     * Clamps n to the readable count and moves readPos forward by that amount.
     */
    @Override
    public long skip(long n) {
        int remain = buf.remain();
        if (remain < n) {
            n = remain;
        }
        buf.readPos((int) (buf.readPos() + n));
        return n;
    }

    @Override
    public int available() {
        return buf.remain();
    }

    @Override
    public void close() {
    }

    @Override
    public void mark(int readlimit) {
        buf.markReadPos();
    }

    @Override
    public void reset() {
        buf.resetReadMark();
    }

    @Override
    public boolean markSupported() {
        return true;
    }

}

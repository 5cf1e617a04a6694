/*
 * Adapts a VBuf to java.io.OutputStream by passing each write straight to the buffer; flush and
 * close do nothing, so the buffer stays usable after close.
 */
package v.common.buf;

import java.io.OutputStream;

public final class VBufOutputStream extends OutputStream {

    protected final VBuf buf;

    VBufOutputStream(VBuf buf) {
        this.buf = buf;
    }

    @Override
    public void write(int b) {
        this.buf.writeByte(b);
    }

    @Override
    public void write(byte[] b) {
        buf.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        buf.write(b, off, len);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

}

/*
 * Contract for a position-tracked byte buffer: it joins the OutputDataView and InputDataView
 * operations with read and write positions, marks, capacity, access to a backing store of type T,
 * and copying or decoding of the content.
 */
package v.common.buf;

import java.nio.charset.Charset;

public interface VBuf<T> extends OutputDataView, InputDataView {
    public static final byte B_TURE = 1;
    public static final byte B_FALSE = 0;

    public int remain();

    public int markWritePos();

    public int writePos();

    public int resetWriteMark();

    public int writePos(int pos);

    public int markReadPos();

    public int readPos();

    public int resetReadMark();

    public int readPos(int pos);

    public void markPos();

    public void resetMark();

    public void clear();

    public int capacity();

    public T buf();

    public byte[] toArray();

    public String toString(String charset);

    public String toString(Charset charset);

}

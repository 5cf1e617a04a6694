package v.common.buf;

import java.nio.ByteBuffer;

/**
 * 输出数据视图接口<br>
 * 可以进行写操作
 */
public interface OutputDataView {

    /**
     * 将 byte[]写入buf
     */
    void write(byte[] bs);

    /**
     * 将 byte[] 内 begin 开始到 length 长度的数据写入buf
     */
    void write(byte[] bs, int begin, int length);

    /**
     * 将 数据从ByteBuffer写入buf
     */
    void write(ByteBuffer byteBuffer);

    /**
     * 写入 {@code boolean} 变量
     *
     * @param value {@code true} 或 {@code false}
     */
    void writeBoolean(boolean value);


    /**
     * 写入 {@code byte} 变量
     *
     * @param value byte
     */
    void writeByte(int value);


    /**
     * 写入 {@code short} 变量
     *
     * @param value short
     */
    void writeShort(int value);


    /**
     * 写入 {@code int} 变量
     *
     * @param value int
     */
    void writeInt(int value);


    /**
     * 写入 {@code long} 变量
     *
     * @param value long
     */
    void writeLong(long value);


    /**
     * 写入一个以int解码的数字,如果此long数字本就是int范围则强制转换,否则按照long写入<br>
     * 返回写入的字节量
     *
     * @param value long
     * @return 写入字节量
     */
    int writeNumber(long value);

    /**
     * 写入 {@code float} 变量<br>
     *
     * @param value float
     */
    void writeFloat(float value);


    /**
     * 写入 {@code double} 变量<br>
     *
     * @param value double
     */
    void writeDouble(double value);
}

package v.common.buf;

import java.nio.ByteBuffer;

/**
 * 输入数据视图接口<br>
 * 可以进行读操作
 */
public interface InputDataView {

    /**
     * 从buf读取数据填满整个 byte[]
     */
    void readFully(byte[] bs);

    /**
     * 从buf读取 length 长度的数据连续写入 byte[] 内 begin 开始的位置
     */
    void readFully(byte[] bs, int begin, int length);

    /**
     * 从buf读取数据到 byte[]
     */
    int read(byte[] bs);

    /**
     * 从buf读取最多 length 长度的数据到 byte[] 内 begin 开始的位置
     */
    int read(byte[] bs, int begin, int length);

    /**
     * 将数据读到ByteBuffer
     */
    int read(ByteBuffer byteBuffer);

    /**
     * 读取 {@code boolean} 变量
     *
     * @return {@code true} 或 {@code false}
     */
    boolean readBoolean();


    /**
     * 读取 {@code byte} 变量
     *
     * @return byte
     */
    byte readByte();

    /**
     * 读取 {@code byte} 变量，按照无符号计算<br>
     *
     * @return int
     */
    int readUnsignedByte();

    /**
     * 读取 {@code short} 变量
     *
     * @return short
     */
    short readShort();

    /**
     * 读取 {@code short} 变量，按照无符号计算
     *
     * @return int
     */
    int readUnsignedShort();

    /**
     * 读取 {@code int} 变量
     *
     * @return int
     */
    int readInt();


    /**
     * 读取 {@code long} 变量
     *
     * @return long
     */
    long readLong();


    /**
     * 读取一个以int解码的数字,如果此long数字本就是int范围则强制转换,否则按照long读取
     */
    long readNumber();

    /**
     * 读取 {@code float} 变量<br>
     *
     * @return float
     */
    float readFloat();

    /**
     * 读取 {@code double} 变量<br>
     *
     * @return double
     */
    double readDouble();
}

package v;

import java.nio.charset.Charset;

/**
 * V上下文，含一些基础全局变量
 */
public class VContext {

    /**
     * cpu核心数量
     */
    public static final int CORE_NUM = Runtime.getRuntime().availableProcessors() > 0 ? Runtime.getRuntime().availableProcessors() : 1;

    /**
     * 2倍CPU核数
     */
    public static final int CORE_NUM_DOUBLE = CORE_NUM << 1;

    /**
     * 操作系统默认字符集
     */
    public static final Charset DEF_CHARSET = Charset.defaultCharset();

    /**
     * utf-8字符集
     */
    public static final Charset UTF_8 = Charset.forName("utf-8");

    /**
     * ISO-8859-1字符集
     */
    public static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

    /**
     * GBK字符集
     */
    public static final Charset GBK = Charset.forName("gbk");
}

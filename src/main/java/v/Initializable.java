package v;

/**
 * 初始化接口
 */
public interface Initializable {

    /**
     * 对象内部的一些属性资源需要被初始化
     */
    void init();
}

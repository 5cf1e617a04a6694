package v;

/**
 * 可清理
 * <p>
 * 主要用在对象池中资源回收
 */
public interface Clearable {

    /**
     * 清理对象内部的属性资源
     */
    void clear();
}

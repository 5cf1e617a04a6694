package v;

/**
 * 对象构造器
 */
public interface ObjBuilder<T> {

    /**
     * 生产一个对象
     *
     * @return T
     */
    T build();

    /**
     * 构造出来的对象类
     *
     * @return Class<T>
     */
    Class<T> getType();
}

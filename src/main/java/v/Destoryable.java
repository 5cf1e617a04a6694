package v;

/**
 * 销毁接口
 * <p>
 * 当对象确定不再使用时
 */
public interface Destoryable {

    /**
     * 销毁对象,因为一些原因一些组件不再需要被使用了,应该销毁释放掉
     */
    void destory();
}

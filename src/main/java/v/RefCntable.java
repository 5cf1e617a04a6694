package v;

/**
 * 引用计数接口
 */
public interface RefCntable extends Releasable {

    /**
     * 引用计数生效,计数加1
     *
     * @return 是否可以自增,如果当前已经是0,那么说明此对象已经被释放,尝试自增会失败
     */
    boolean retain();

    /**
     * 当前计数
     *
     * @return int
     */
    int refCnt();
}

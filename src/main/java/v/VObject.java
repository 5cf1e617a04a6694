package v;

/**
 * V基础对象
 * <p>
 * 基本2种状态 - 正常 | 销毁
 */
public interface VObject extends Destoryable {

    /**
     * 是否初始化完毕
     *
     * @return Boolean
     */
    boolean isInit();

    /**
     * 是否已被销毁
     *
     * @return Boolean
     */
    boolean isDestory();
}

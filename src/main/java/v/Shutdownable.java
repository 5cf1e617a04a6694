package v;

/**
 * 关闭接口
 * <p>
 * 当组件明确需要关闭终止时
 */
public interface Shutdownable extends Destoryable {

    /**
     * 关闭并终止某些服务或者动作,如果尚未完成,则立刻中断并执行柄销处理
     */
    void destoryNow();
}

package v;

/**
 * 释放的接口
 */
public interface Releasable {

    /**
     * 释放掉使用后的占用资源或者做相关需要的释放动作,根据具体实现意义进行描述
     */
    void release();
}

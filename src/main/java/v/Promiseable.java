package v;

import v.common.util.VNode;

/**
 * 异步处理结果获取接口<br>
 * 定义了一个承诺,某件事接口会返回一个结果,{@link T}根据自身处理情况提供结果<br>
 * 这件事可能随时会成功,又随时会失败。
 */
public interface Promiseable<T extends Promiseable> {

    /**
     * 同步阻塞,等待结果
     * @return 处理好的结果
     */
    T sync() throws InterruptedException;

    /**
     * 同步阻塞,等待结果
     * @param timeout 最长可阻塞的时间
     * @return 处理好的结果
     */
    T sync(long timeout) throws InterruptedException;

    /**
     * 结果是否已经出来
     */
    boolean isFinish();

    /**
     * 当结果出来之后会执行回调接口
     * @param callback 回调接口
     * @return 结果对象本身
     */
    T addCallback(PromiseCallback<T> callback);


    class CallbackNode extends VNode<CallbackNode> {

        public final PromiseCallback callback;

        public CallbackNode(PromiseCallback callback) {
            this.callback = callback;
        }

        public void setNext(CallbackNode nxt) {
            next = nxt;
        }
    }


    interface PromiseCallback<T extends Promiseable> {

        /**
         * 回调方法接口
         * @param result 结果对象
         */
        void onResult(T result);
    }
}

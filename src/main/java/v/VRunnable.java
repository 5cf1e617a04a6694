package v;

/**
 * V可执行对象
 */
public interface VRunnable extends Runnable {

    /**
     * 一个执行体当{@link VRunnable#run()}出现异常时,应执行带{@link Throwable}参数的故障执行方法
     *
     * @param cause 故障原因
     */
    void cause(Throwable cause);
}

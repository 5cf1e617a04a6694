/*
 * Links nodes through next; compareTo returns 0 unless a subclass overrides it.
 */
package v.common.util;

/**
 * 单向链表结点, 默认各结点相等(按加入顺序排列)
 */
public class VNode<T extends VNode<T>> implements Comparable<T> {
    protected T next;

    public T next() {
        return next;
    }

    @Override
    public int compareTo(T node) {
        return 0;
    }
}

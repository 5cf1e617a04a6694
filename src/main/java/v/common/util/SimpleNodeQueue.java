/*
 * Keeps a singly linked list that starts at head and links through each node's own next field;
 * popFirstNode unlinks the head and clears its next.
 */
package v.common.util;

/**
 * 单向链表队列(非线程安全), 可按compareTo升序插入
 */
public class SimpleNodeQueue<T extends VNode<T>> {
    protected T head;

    public final T firstNode() {
        return head;
    }

    public final T popFirstNode() {
        final T node = head;
        if (node != null) {
            head = node.next;
            node.next = null;
        }
        return node;
    }

    /**
     * 升序插入, 相等的结点排在已有结点之后
     */
    public final void addNodeSort(T node) {
        if (head == null || node.compareTo(head) < 0) {
            node.next = head;
            head = node;
            return;
        }
        T prev = head;
        // The >= 0 test walks past equal nodes, so with VNode's default compareTo of 0 each new
        // node goes to the tail.
        while (prev.next != null && node.compareTo(prev.next) >= 0)
            prev = prev.next;

        node.next = prev.next;
        prev.next = node;
    }
}

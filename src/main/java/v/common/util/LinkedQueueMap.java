/*
 * Maps keys to values in a singly linked chain of nodes kept in insertion order. The map, its
 * iterators and its view sets share head, tail and size. Every lookup scans from head and matches
 * a key by identity or equals, so operations take time linear in size. New keys are appended at
 * tail by addNode. A node is removed by relinking its predecessor, either in removeNode or in an
 * iterator. keySet, values and entrySet return live views over the same nodes: their add and
 * remove methods return false without changing anything, but their clear and iterator remove do
 * change the map.
 */
package v.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

public class LinkedQueueMap<K, V> implements Map<K, V>, Iterable<Map.Entry<K, V>> {
    /**
     * head is null exactly when the map has no nodes; tail is the last node, where addNode
     * appends.
     */
    private Node head;
    private Node tail;

    private int size = 0;

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean isEmpty() {
        // Emptiness is read from head rather than from size.
        return head == null;
    }

    @Override
    public boolean containsKey(Object key) {
        // put never stores a null key, so a null key is reported absent without scanning.
        if(key == null)
            return false;

        for (Node i=head; i!=null; i=i.next)
            if(key == i.key || i.key.equals(key))
                return true;

        return false;
    }

    @Override
    public boolean containsValue(Object val) {
        if(val == null)
            return false;

        for (Node i=head; i!=null; i=i.next)
            if(val == i.value || val.equals(i.value))
                return true;

        return false;
    }

    @Override
    public V get(Object key) {
        return getOrDefault(key, null);
    }

    @Override
    public V getOrDefault(Object key, V val) {
        if(key == null)
            return val;

        for (Node i=head; i!=null; i=i.next)
            if(i.key == key || i.key.equals(key))
                return i.value;

        return val;
    }

    @Override
    public V put(K key, V val) {
        // Null keys are rejected. An existing key keeps its node and position; only its value is
        // replaced and the old value returned.
        if(key == null)
            throw new NullPointerException("key is null");

        for (Node i=head; i!=null; i=i.next)
            if(i.key == key || i.key.equals(key))
                return i.setValue(val);

        addNode(key, val);

        return null;
    }

    @Override
    public V putIfAbsent(K key, V val) {
        if(key == null)
            throw new NullPointerException("key is null");

        for (Node i=head; i!=null; i=i.next)
            if(i.key == key || i.key.equals(key))
                return i.value;

        addNode(key, val);

        return null;
    }

    @Override
    public boolean replace(K key, V oldVal, V newVal) {
        // Matches only when the key is present and its current value equals oldVal, with a null
        // oldVal matching a null value.
        for (Node i=head; i!=null; i=i.next)
            if((i.key == key || i.key.equals(key)) && i.equalsValue(oldVal)) {
                i.setValue(newVal);
                return true;
            }

        return false;
    }

    @Override
    public V replace(K key, V val) {
        for (Node i=head; i!=null; i=i.next)
            if(i.key == key || i.key.equals(key))
                return i.setValue(val);

        return null;
    }

    /**
     * Appending at tail keeps insertion order; on an empty chain head and tail become the same
     * node.
     */
    private LinkedQueueMap<K, V>.Node addNode(K key, V val) {
        Node node = new Node(key, val);
        if(tail == null) {
            head = tail = node;
        }else {
            tail = tail.next = node;
        }
        size += 1;
        return node;
    }

    @Override
    public V remove(Object key) {
        // prev trails one node behind i so removeNode can relink the predecessor.
        Node prev = null;
        for (Node i=head; i!=null; prev = i, i = i.next) {
            if(i.key == key || i.key.equals(key)) {
                removeNode(prev, i);
                return i.value;
            }
        }
        return null;
    }

    @Override
    public boolean remove(Object key, Object val) {
        Node prev = null;
        for (Node i=head; i!=null; prev = i, i = i.next)
            if(i.key == key || i.key.equals(key)) {
                if(i.equalsValue(val)) {
                    removeNode(prev, i);
                    return true;
                }
                return false;
            }

        return false;
    }

    /**
     * Fixes tail when the removed node was last and head when it was first. For a→b→c, removing c
     * with prev b sets tail to b and b.next to null.
     */
    private void removeNode(Node prev, Node curr) {
        if(curr.next == null)
            tail = prev;

        if(prev == null)
            head = curr.next;
        else
            prev.next = curr.next;

        size -= 1;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        for (Map.Entry<? extends K, ? extends V> e : m.entrySet())
            put(e.getKey(), e.getValue());
    }

    @Override
    public void clear() {
        // Drops the whole chain at once; nodes are not unlinked one by one.
        size = 0;
        tail = head = null;
    }

    @Override
    public Set<K> keySet() {
        return new KeySet();
    }

    @Override
    public Collection<V> values() {
        return new ValueSet();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return new EntrySet();
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        return new EntryIt();
    }

    @Override
    public String toString() {
        if(head == null)
            return "[]";

        StringBuilder builder = new StringBuilder(size * 16);
        builder.append('[');

        for (Map.Entry<K, V> i : this)
            builder.append(i.getKey()).append('=').append(i.getValue()).append(',');

        // The comma after the last entry becomes the closing bracket; the length-1 branch covers
        // the case where no entry was written.
        if(builder.length() == 1)
            builder.append(']');
        else
            builder.setCharAt(builder.length() - 1, ']');

        return builder.toString();
    }

    @Override
    public void forEach(BiConsumer<? super K, ? super V> action) {
        for (Node i=head; i!=null; i=i.next)
            action.accept(i.key, i.value);
    }

    @Override
    public void replaceAll(BiFunction<? super K, ? super V, ? extends V> function) {
        // Values are replaced in place and order is unchanged; a null result is stored as is
        // rather than removing the entry.
        for (Node i=head; i!=null; i=i.next)
            i.value = function.apply(i.key, i.value);
    }

    @Override
    public V compute(K key, BiFunction<? super K, ? super V, ? extends V> function) {
        for (Node i=head; i!=null; i=i.next)
            if(i.key == key || i.key.equals(key))
                return setOrRemove(i, function.apply(i.key, i.value));

        // For an absent key the function sees a null old value, and a null result adds nothing.
        V val = function.apply(key, null);
        if(val != null)
            addNode(key, val);
        return val;
    }

    @Override
    public V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {
        for (Node i=head; i!=null; i=i.next)
            if(i.key == key || i.key.equals(key))
                return i.value;

        V val = mappingFunction.apply(key);
        if(val != null)
            addNode(key, val);
        return val;
    }

    @Override
    public V computeIfPresent(K key, BiFunction<? super K, ? super V, ? extends V> remappingFunction) {
        for (Node i=head; i!=null; i=i.next) {
            if (i.key == key || i.key.equals(key))
                return setOrRemove(i, remappingFunction.apply(i.key, i.value));
        }

        return null;
    }

    @Override
    public V merge(K key, V value, BiFunction<? super V, ? super V, ? extends V> remappingFunction) {
        for (Node i=head; i!=null; i=i.next) {
            if (i.key == key || i.key.equals(key))
                return setOrRemove(i, remappingFunction.apply(i.value, value));
        }

        // An absent key is appended with the given value without calling the function.
        return addNode(key, value).value;
    }

    /**
     * Stores the new value, and if it is null removes the entry by key, which rescans from head.
     * The returned value is the new one, so it is null when the entry was removed.
     */
    private V setOrRemove(Node node, V val) {
        if((node.value = val) == null)
            remove(node.key);
        return val;
    }

    @Override
    public void forEach(Consumer<? super Map.Entry<K, V>> action) {
        // Passes the nodes themselves, so setValue on a received entry writes through to the map.
        for (Node i=head; i!=null; i=i.next)
            action.accept(i);
    }

    /**
     * Each node keeps a key fixed at creation, a mutable value, and a next link that is null at
     * tail.
     */
    private class Node implements Map.Entry<K, V> {
        final K key;
        V value;

        Node next;

        public Node(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public V setValue(V value) {
            V val = this.value;
            this.value = value;

            return val;
        }

        /**
         * The identity test lets two nulls match; otherwise a null argument never equals a
         * non-null value.
         */
        public boolean equalsValue(Object val) {
            if(value == val)
                return true;

            if(val == null)
                return false;

            return val.equals(value);
        }

        @Override
        public String toString() {
            return "[key="+key+", value="+value+']';
        }

        /**
         * Equal to any Map.Entry with an equal key and value, so nodes also compare equal to
         * entries of other maps.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof Map.Entry))
                return false;
            Map.Entry<?, ?> node = (Map.Entry<?, ?>) o;

            if (key == null) {
                if (node.getKey() != null)
                    return false;
            } else if (!key.equals(node.getKey())) {
                return false;
            }

            return equalsValue(node.getValue());
        }

        @Override
        public int hashCode() {
            // XOR of the key and value hash codes, the combination Map.Entry specifies, which
            // keeps it consistent with equals.
            return Objects.hashCode(key) ^ Objects.hashCode(value);
        }
    }

    /**
     * prev is the node before the last one returned, curr is the last one returned, and next is
     * the node to return next; next starts at head.
     */
    private abstract class AbsIt<E> implements Iterator<E> {
        Node prev;
        Node curr;
        Node next;

        public AbsIt() {
            this.next = head;
        }

        @Override
        public final boolean hasNext() {
            return next != null;
        }

        Node nextNode() {
            this.prev = curr;
            this.curr = next;
            // next is captured before any remove, so unlinking curr does not stop the walk.
            this.next = next.next;
            return curr;
        }

        /**
         * Unlinks curr through prev, updating head or tail when curr was first or last. Setting
         * curr back to prev makes the following nextNode record the right predecessor, since the
         * removed node has left the chain.
         */
        @Override
        public final void remove() {
            if (prev == null) {
                head = curr.next;
            } else {
                prev.next = curr.next;
            }

            if (curr.next == null)
                tail = prev;

            // Detaches the removed node; its successor is already held in next.
            this.curr.next = null;
            this.curr = prev;

            size -= 1;
        }
    }

    private class KeyIt extends AbsIt<K> {
        @Override
        public K next() {
            return nextNode().key;
        }
    }

    private class ValueIt extends AbsIt<V> {

        @Override
        public V next() {
            return nextNode().value;
        }
    }

    private class EntryIt extends AbsIt<Map.Entry<K, V>> {

        @Override
        public Map.Entry<K, V> next() {
            return nextNode();
        }
    }

    /**
     * Base for the live views. size, isEmpty and clear read or reset the map's own fields, while
     * add, addAll, remove, retainAll and removeAll leave the map unchanged and return false.
     */
    private abstract class AbsSet<E> implements Set<E> {
        @Override
        public final boolean add(E k) {
            return false;
        }

        @Override
        public final boolean addAll(Collection<? extends E> c) {
            return false;
        }

        @Override
        public final boolean remove(Object o) {
            return false;
        }

        @Override
        public final boolean retainAll(Collection<?> c) {
            return false;
        }

        @Override
        public final boolean removeAll(Collection<?> c) {
            return false;
        }

        @Override
        public final int size() {
            return size;
        }

        @Override
        public final boolean isEmpty() {
            return head == null;
        }

        @Override
        public final boolean containsAll(Collection<?> c) {
            for(Object k : c)
                if(!contains(k))
                    return false;

            return true;
        }

        @Override
        public final void clear() {
            // Clears the whole backing map, not just the view.
            tail = head = null;
            size = 0;
        }
    }

    private class KeySet extends AbsSet<K> {
        @Override
        public Iterator<K> iterator() {
            return new KeyIt();
        }

        @Override
        public Object[] toArray() {
            Object[] val = new Object[size];

            int index = 0;
            for (Node node=head; node!=null; node = node.next)
                val[index++] = node.key;

            return val;
        }

        @Override
        public <T> T[] toArray(T[] a) {
            // A too-short array is replaced by a new one of the same component type sized exactly
            // to size. A longer one is filled from index 0, and its remaining slots are left as
            // they were.
            if(a.length < size)
                a = (T[]) Array.newInstance(a.getClass().getComponentType(), size);

            int index = 0;
            for (Node node=head; node!=null; node = node.next)
                a[index++] = (T)node.key;

            return a;
        }

        @Override
        public boolean contains(Object o) {
            return containsKey(o);
        }
    }

    private class ValueSet extends AbsSet<V> {
        @Override
        public Iterator<V> iterator() {
            return new ValueIt();
        }

        @Override
        public Object[] toArray() {
            Object[] val = new Object[size];

            int index = 0;
            for (Node node=head; node!=null; node = node.next)
                val[index++] = node.value;

            return val;
        }

        @Override
        public <T> T[] toArray(T[] a) {
            if(a.length < size)
                a = (T[]) Array.newInstance(a.getClass().getComponentType(), size);

            int index = 0;
            for (Node node=head; node!=null; node = node.next)
                a[index++] = (T)node.value;

            return a;
        }

        @Override
        public boolean contains(Object o) {
            // Linear scan over values; null is never found because containsValue rejects it.
            return containsValue(o);
        }
    }

    private class EntrySet extends AbsSet<Map.Entry<K, V>> {
        @Override
        public final boolean contains(Object o) {
            // An entry counts as contained when some node equals it by both key and value, per
            // Node.equals.
            if(o == null)
                return false;

            for (Node node=head; node!=null; node = node.next) {
                if (node == o || node.equals(o))
                    return true;
            }

            return false;
        }

        @Override
        public Iterator<Map.Entry<K, V>> iterator() {
            return new EntryIt();
        }

        @Override
        public Object[] toArray() {
            Object[] val = new Object[size];

            int index = 0;
            for (Node node=head; node!=null; node = node.next)
                val[index++] = node;

            return val;
        }

        @Override
        public <T> T[] toArray(T[] a) {
            if(a.length < size)
                a = (T[]) Array.newInstance(a.getClass().getComponentType(), size);

            int index = 0;
            for (Node node=head; node!=null; node = node.next)
                a[index++] = (T)node;

            return a;
        }
    }
}

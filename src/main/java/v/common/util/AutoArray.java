/*
 * A growable array with a length you can set directly, where holes are left as null. Reads and
 * writes index a backing array that is copied into a larger one when a write passes its capacity.
 * add grows by one fixed step, while set and setLength grow through getNewCapacity. The
 * enumeration skips null slots, while allIterator visits every slot below length, nulls included.
 */
package v.common.util;

import java.util.Enumeration;
import java.util.Iterator;

import v.Clearable;
import v.common.helper.NumberHelper;

/**
 * 自动扩容数组, 注意：不兼容list
 */
public class AutoArray<V> implements Clearable {
    //扩容步长
    protected final int stepLength;
    //缓存
    protected V[] array;
    //当前长度
    protected int length;
    //缓存容量
    protected int capacity;

    public AutoArray() {
        this(8, 8);
    }

    /**
     * The step is forced into 1..8192 and the starting capacity is at least 8, so AutoArray(3, 0)
     * gets step 1 and capacity 8.
     */
    public AutoArray(int cap, int step) {
        step = step > 0 ? step : 1;

        stepLength = step < 8192 ? step : 8192; //扩容步长最大限制

        length = 0;
        array = (V[]) new Object[cap > 8 ? cap : 8];
        capacity = array.length;
    }

    public final V get(final int index) {
        if (index < length)
            return array[index];

        throw new IndexOutOfBoundsException(String.valueOf(index));
    }

    /**
     * Unlike get, returns null instead of throwing for a negative index or one at or past length.
     */
    public final V opt(final int index) {
        if (index < length && index > -1)
            return array[index];

        return null;
    }

    /**
     * Writing past the end raises length to index + 1; set(10, v) on a length-3 array grows
     * capacity if needed and leaves slots 3 to 9 null.
     */
    public final V set(final int index, final V val) {
        final int index2 = index + 1;
        checkLength(index2);

        length = length > index2 ? length : index2;
        final V obj = array[index];
        array[index] = val;
        return obj;
    }

    public final int add(final V val) {
        checkLength();

        array[length++] = val;

        return length;
    }

    /**
     * Walks back from the end, dropping trailing nulls, and removes the last non-null element; for
     * [a, null, null] it returns a and leaves length 0.
     */
    public final V popLastObj() {
        Object o = null;

        int len = length;

        while (len > 0)
            if ((o = array[--len]) != null) {
                array[len] = null;
                break;
            }

        length = len;

        return (V) o;
    }

    public final V popLast() {
        final V obj = array[--length];

        array[length] = null;

        return obj;
    }

    @Override
    public final void clear() {
        // Nulls every slot up to capacity, not only up to length.
        final Object[] data = array;
        final int len = data.length;
        for (int i = 0; i < len; i++)
            data[i] = null;

        length = 0;
    }

    /**
     * Shrinking nulls the slots between the new and old length; growing only ensures capacity.
     * Returns the previous length.
     */
    public final int setLength(final int length) {
        checkLength(length);

        int prev = this.length;
        this.length = length;
        for (int i = length; i < prev; i++)
            array[i] = null;

        return prev;
    }

    public final int length() {
        return length;
    }

    public final int capacity() {
        return capacity;
    }

    /**
     * Adds to the old capacity a growth amount that NumberHelper.cell derives from the shortfall
     * index - oldCap and the step.
     */
    protected int getNewCapacity(final int index, final int oldCap) {
        return NumberHelper.cell(index - oldCap, stepLength) + oldCap;
    }

    /**
     * 检查扩容
     */
    private final void checkLength(final int index) {
        if (index > capacity) {
            Object[] array2 = new Object[getNewCapacity(index, capacity)];

            System.arraycopy(array, 0, array2, 0, capacity);
            array = (V[]) array2;
            capacity = array2.length;
        }
    }

    /**
     * 检查扩容
     */
    private final void checkLength() {
        // Grows by exactly one step when full, so capacity 8, step 8 and length 8 become capacity
        // 16.
        if (capacity <= length) {
            Object[] as = new Object[capacity+stepLength];

            System.arraycopy(array, 0, as, 0, capacity);
            array = (V[]) as;
            capacity = as.length;
        }
    }

    /**
     * Pre-fetches the first non-null slot, because EnumIt marks its end by a null current element.
     */
    public final Enumeration<V> enumeration() {
        int index = -1;
        Object obj = null;

        while (++index < length && (obj = array[index]) == null)
            ;

        return new EnumIt(index, (V) obj);
    }

    public final Iterator<V> allIterator() {
        return new It();
    }

    @Override
    public final String toString() {
        final Object[] data = this.array;
        final int len = this.length;

        StringBuilder sbd = new StringBuilder(len * 8 + 16);
        for (int i = 0; i < len; i++) {
            sbd.append(',').append(data[i]);
        }

        // Each element is preceded by a comma, so substring(1) drops the leading one.
        return len > 0 ? '['+sbd.substring(1)+']' : "[]";
    }

    private class It implements Iterator<V> {
        private int index;

        public It() {
            this.index = -1;
        }

        @Override
        public boolean hasNext() {
            return index + 1 < length;
        }

        @Override
        public V next() {
            return array[++index];
        }

        @Override
        public void remove() {
            // Clears the slot but leaves length unchanged.
            array[index] = null;
        }
    }

    private class EnumIt implements Enumeration<V> {
        private int index;
        private V obj;

        public EnumIt(int index, V obj) {
            this.index = index;
            this.obj = obj;
        }

        public boolean hasMoreElements() {
            return obj != null;
        }

        public V nextElement() {
            final Object o = obj;
            obj = null;

            // Advances to the next non-null slot below length, leaving obj null when none remain.
            while (++index < length && (obj = array[index]) == null)
                ;

            return (V) o;
        }
    }
}

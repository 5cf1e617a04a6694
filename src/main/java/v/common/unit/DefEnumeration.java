/*
 * Adapts an Iterator to the Enumeration interface by forwarding to hasNext and next, so it shares
 * and advances the iterator's state.
 */
package v.common.unit;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * 以Iterator实现的Enumeration
 */
public class DefEnumeration<T> implements Enumeration<T> {
	private final Iterator<? extends T> it;

	public DefEnumeration(Iterator<? extends T> it) {
		this.it = it;
	}

	@Override
	public boolean hasMoreElements() {
		return it.hasNext();
	}

	@Override
	public T nextElement() {
		return it.next();
	}
}

/*
 * Stand-in for the JDK-internal interface com.sun.xml.internal.ws.Closeable, which is gone from the JDK.
 * v.common.unit.VThread closes thread-local values of this type when the thread ends.
 */
package com.sun.xml.internal.ws;

public interface Closeable extends java.io.Closeable {
}

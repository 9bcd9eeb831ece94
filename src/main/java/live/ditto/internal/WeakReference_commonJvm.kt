/*
 * WeakReference in this package means the JDK's java.lang.ref.WeakReference.
 */
package live.ditto.internal

typealias WeakReference<T> = java.lang.ref.WeakReference<T>

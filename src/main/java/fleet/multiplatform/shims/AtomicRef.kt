/*
 * Maps the multiplatform atomic reference name onto the JVM AtomicReference.
 */
package fleet.multiplatform.shims

typealias AtomicRef<T> = java.util.concurrent.atomic.AtomicReference<T>

/*
 * Runs each release and acquire under one private lock, so concurrent calls never interleave
 * inside the base pool.
 */
package pool

open class SynchronizedObjectPool(max: Int) : BoundedObjectPool(max) {
    private val lock = Any()

    override fun release(instance: Any) = synchronized(lock) { super.release(instance) }

    override fun acquire() = synchronized(lock) { super.acquire() }
}

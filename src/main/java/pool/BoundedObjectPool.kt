/*
 * Keeps released objects in a fixed-size array used as a stack: release pushes while room remains,
 * and acquire pops the most recent entry. Releasing the same instance twice throws.
 */
package pool

import androidx.core.util.Pools

open class BoundedObjectPool(max: Int): Pools.Pool<Any> {
    init {
        if(max <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }
    }

    private val items = arrayOfNulls<Any>(max)
    private var size = 0

    /**
     * Matches by identity and checks only the occupied slots.
     */
    private fun contains(o: Any): Boolean {
        val len = size
        (0 until len).forEach {
            if (items[it] === o) {
                return true
            }
        }
        return false
    }

    override fun release(instance: Any): Boolean {
        if (contains(instance)) {
            throw IllegalStateException("Already in the pool!")
        }

        if (size < items.size) {
            items[size++] = instance
            return true
        }

        // When the pool is full, the instance is not stored, and false tells the caller.
        return false
    }

    override fun acquire(): Any? {
        val len = size
        if(len > 0) {
            val item = items[len - 1]
            // Clearing the slot drops the pool's reference to the handed-out object.
            items[len - 1] = null
            --size
            return item
        }
        return null
    }

}

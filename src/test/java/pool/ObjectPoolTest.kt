package pool

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class ObjectPoolTest {

    @Test
    fun poolHandsBackTheLastReleasedUpToItsCapacity() {
        val pool = BoundedObjectPool(2)
        val a = StringBuilder("a")
        val b = StringBuilder("b")
        assertNull(pool.acquire())
        assertTrue(pool.release(a))
        assertThrows(IllegalStateException::class.java) { pool.release(a) }
        assertTrue(pool.release(b))
        assertFalse(pool.release(StringBuilder("c")))
        assertSame(b, pool.acquire())
        assertSame(a, pool.acquire())
        assertNull(pool.acquire())
        assertThrows(IllegalArgumentException::class.java) { BoundedObjectPool(0) }
    }

    @Test
    fun synchronizedPoolKeepsEveryObjectOnceUnderConcurrentUse() {
        val pool = SynchronizedObjectPool(1000)
        val executor = Executors.newFixedThreadPool(8)
        repeat(1000) { executor.execute { pool.release(Any()) } }
        executor.shutdown()
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS))
        val taken = generateSequence { pool.acquire() }.toList()
        assertEquals(1000, taken.size)
        assertEquals(1000, taken.toSet().size)
    }
}

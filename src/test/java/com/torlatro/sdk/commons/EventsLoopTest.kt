/*
 * Checks the EventsLoop and MutableState. The loop runs posted actions in order on a thread named
 * after it, and cancel drops every scheduled action with a given tag. The state tests check
 * observers and the mutation callback. drain posts a latch action and waits for it, and since
 * actions run in order, everything posted before it has run by then.
 */
package com.torlatro.sdk.commons

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.stateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import java.time.Duration
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class EventsLoopTest {

    /**
     * This only works because the loop runs actions in the order they were posted.
     */
    private fun EventsLoop.drain() {
        val done = CountDownLatch(1)
        post { done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun actionsRunInOrderOnTheLoopThreadAndCancelDropsEveryActionOfItsTag() {
        val loop = EventsLoop.create("test-loop")
        val ran = Collections.synchronizedList(mutableListOf<String>())
        val fired = CountDownLatch(1)

        // posted at once, before the loop's thread may even have its looper
        loop.post { ran += "1:" + Thread.currentThread().name }
        loop.post { ran += "2" }
        // Both actions tagged "a" are dropped by the single cancel("a") below.
        loop.schedule("a", 50, TimeUnit.MILLISECONDS) { ran += "cancelled" }
        loop.schedule("a", 60, TimeUnit.MILLISECONDS) { ran += "cancelled too" }
        loop.schedule("b", 100, TimeUnit.MILLISECONDS) { ran += "scheduled"; fired.countDown() }
        loop.cancel("a")
        // Draining runs the posts before the clock moves, and the cancel has been called by then,
        // so the "a" actions never fire.
        loop.drain()
        // the test's clock stands still until moved on
        ShadowSystemClock.advanceBy(Duration.ofMillis(100))

        // 100 ms of clock time reaches the delay of the "b" action.
        assertTrue(fired.await(5, TimeUnit.SECONDS))
        loop.drain()
        // "1:test-loop" shows that the first action ran on a thread named after the loop.
        assertEquals(listOf("1:test-loop", "2", "scheduled"), ran)
    }

    @Test
    fun stateObserversGetTheCurrentValueThenEachChangeUntilRemoved() {
        val loop = EventsLoop.create("state-loop")
        val mutated = mutableListOf<String>()
        // The callback gets the old and new value of each change, whether or not anyone observes.
        val state = MutableState.create(0) { before, after -> mutated += "$before->$after" }
        val seen = Collections.synchronizedList(mutableListOf<Int>())
        val observer = stateObserver<Int> { seen += it }

        // Adding an observer delivers the current value 0 on the loop.
        state.addObserver(observer, loop)
        // update returns true only when the value changes, here from 0 to 1.
        assertTrue(state.update { it + 1 })
        // the same value is no change
        assertFalse(state.update { it })
        loop.drain()
        // After removal the observer misses the change from 1 to 2, but the mutation callback
        // still records it.
        state.removeObserver(observer)
        state.update { it + 1 }
        loop.drain()

        assertEquals(listOf(0, 1), seen)
        assertEquals(listOf("0->1", "1->2"), mutated)
        assertEquals(2, state.value)
    }
}

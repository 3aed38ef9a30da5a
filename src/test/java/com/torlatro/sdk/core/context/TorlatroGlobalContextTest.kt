/*
 * Checks the registrations of TorlatroGlobalContext.Initializer. A single builds its value on the
 * first get and then returns the same object every time. A factory builds a new value on each get,
 * from the parameters that lookup supplies. Looking up a key that nobody registered throws
 * IllegalStateException. The registrations are made on an object, so they last for the whole JVM.
 */
package com.torlatro.sdk.core.context

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test

class TorlatroGlobalContextTest {
    private class Reporter(val id: String)

    @Test
    fun singlesAreMadeOnceAndFactoriesOnEachLookupWithItsParameters() {
        var made = 0
        /**
         * Registering runs nothing, so made stays 0 until the first get.
         */
        TorlatroGlobalContext.Initializer.single(KeyTag(StringBuilder::class.java, "single")) { _, _ -> made++; StringBuilder() }
        /**
         * This factory builds its Reporter from the first parameter of the lookup.
         */
        TorlatroGlobalContext.Initializer.factory(KeyTag(Reporter::class.java, "PayPal")) { Reporter(it.get(0)) }
        TorlatroGlobalContext.Initializer.factory(KeyTag(Reporter::class.java, "Venmo")) { Reporter("venmo") }

        assertEquals(0, made)
        val first = TorlatroGlobalContext.get(KeyTag(StringBuilder::class.java, "single"))
        /**
         * Passing null parameters returns the same single and does not build it again.
         */
        assertSame(first, TorlatroGlobalContext.get(KeyTag(StringBuilder::class.java, "single"), null))
        assertEquals(1, made)

        /**
         * Each get passes its own parameters and gets a new Reporter, so a has id "a" and b has id
         * "b".
         */
        val a = TorlatroGlobalContext.get(KeyTag(Reporter::class.java, "PayPal")) { listOf("a") }
        val b = TorlatroGlobalContext.get(KeyTag(Reporter::class.java, "PayPal")) { listOf("b") }
        assertNotSame(a, b)
        assertEquals("a" to "b", a.id to b.id)
        assertEquals("venmo", TorlatroGlobalContext.get(KeyTag(Reporter::class.java, "Venmo")).id)
    }

    @Test(expected = IllegalStateException::class)
    fun lookingUpWhatNoOneRegisteredFails() {
        // Thread was never registered under "never", so the lookup throws.
        TorlatroGlobalContext.get(KeyTag(Thread::class.java, "never"))
    }
}

/*
 * Robolectric tests of small helpers in the unnamed package, each called directly and checked by
 * its visible effect. They cover executor type selection, the context-holding provider and the
 * graph it builds, LogEvent equality, dynamic colour role choice and the back-press invoker.
 */
package com.elletix.club

import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcher
import com.google.android.material.color.utilities.DynamicScheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.ArchExecutor
import unnamed.ContextProvider
import unnamed.DynamicColorFunction
import unnamed.LogEvent
import unnamed.SourceInvoker
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UnnamedHelpersTest {
    @Test
    fun archExecutorTypesPickMainThreadDiskIoOrTheCaller() {
        val ran = mutableListOf<String>()
        // Type 0 queues onto the main looper and only runs at idle(), while type 7 runs at once on
        // the caller, so "caller" is recorded first.
        ArchExecutor(0).execute { ran.add("main") }
        ArchExecutor(7).execute { ran.add("caller") }
        assertEquals(listOf("caller"), ran)
        idle()
        assertEquals(listOf("caller", "main"), ran)
        val diskIo = CountDownLatch(1)
        val caller = Thread.currentThread()
        // Type 1 must run off the calling thread; the latch waits up to 5 seconds for it.
        ArchExecutor(1).execute { if (Thread.currentThread() != caller) diskIo.countDown() }
        assertTrue(diskIo.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun contextProviderNeedsAContextAndBuildsANewGraphEachTime() {
        val unset = ContextProvider()
        // buildComponent throws IllegalStateException until value holds a context.
        assertTrue(runCatching { unset.buildComponent() }.exceptionOrNull() is IllegalStateException)
        unset.value = context
        val first = unset.buildComponent()
        // Each build gives a new graph, yet within one graph linkedProvider returns one instance,
        // while type 0 makes a new object per get.
        assertNotSame(first, unset.buildComponent())
        assertSame(first.linkedProvider.get(), first.linkedProvider.get())
        val factory = ContextProvider(first.contextProvider, 0)
        assertNotSame(factory.get(), factory.get())
        assertSame(context, first.contextProvider.get())
    }

    @Test
    fun logEventsWithEqualBytesAreEqual() {
        // The two events hold distinct but equal byte arrays, so equality, hashCode and toString
        // must go by the array contents.
        val a = LogEvent(1L, 5, 2L, byteArrayOf(1, 2), null, 3600L, null)
        val b = LogEvent(1L, 5, 2L, byteArrayOf(1, 2), null, 3600L, null)
        assertEquals(a, b)
        assertEquals(a.hashCode(), b.hashCode())
        assertNotEquals(a, LogEvent(1L, 5, 2L, byteArrayOf(1, 3), null, 3600L, null))
        assertTrue(a.toString().contains("sourceExtension=[1, 2]"))
    }

    @Test
    fun dynamicColorTypeChoosesTheRole() {
        val scheme = DynamicScheme(mapOf("Z1" to 0x111111, "w" to 0x222222))
        // Type 0 must give the colour stored under Z1, and type -4 the one under w.
        assertEquals(0x111111, DynamicColorFunction(null, 0).apply(scheme))
        assertEquals(0x222222, DynamicColorFunction(null, -4).apply(scheme))
    }

    @Test
    fun sourceInvokerPressesBackOnADispatcher() {
        var pressed = false
        val dispatcher = OnBackPressedDispatcher()
        dispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { pressed = true }
        })
        // Type 2 must press back on the dispatcher, reaching its enabled callback.
        SourceInvoker(dispatcher, 2).invoke()
        assertTrue(pressed)
    }
}

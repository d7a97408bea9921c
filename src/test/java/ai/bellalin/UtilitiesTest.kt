/*
 * Checks two utilities: a state machine that moves only along the transitions it was given and
 * passes each accepted event to its handler, and the Logger's publisher level gate together with
 * its splitting of long internal messages.
 */
package ai.bellalin

import ai.bellalin.common.utils.Logger
import ai.bellalin.common.utils.StateMachine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {

    @Test
    fun stateMachineFollowsItsTransitionsOnly() {
        val handled = mutableListOf<String>()
        val machine = StateMachine.create<String, String>("idle") { handled.add(it) }
        machine.addTransition("idle", "load", "loading")
        machine.addTransition("loading", "done", "ready")
        assertTrue(machine.handleEvent("load"))
        assertEquals("loading", machine.getState())
        // No transition leaves loading on load, so handleEvent answers false, the state stays and
        // the handler is not called.
        assertFalse(machine.handleEvent("load"))
        assertEquals("loading", machine.getState())
        assertTrue(machine.handleEvent("done"))
        assertEquals("ready", machine.getState())
        assertEquals(listOf("load", "done"), handled)
    }

    @Test
    fun publisherLevelGatesLogsAndLongInternalMessagesAreSplit() {
        Logger.setLogLevel(Logger.InternalLogLevel.WARNING)
        Logger.log(Logger.InternalLogLevel.ERROR, "any", "error")
        Logger.log(Logger.InternalLogLevel.WARNING, "any", "warning")
        Logger.log(Logger.InternalLogLevel.DEBUG, "any", "debug")
        // At WARNING, ERROR and WARNING messages reach the publisher tag, while DEBUG is dropped.
        assertEquals(listOf("error", "warning"), ShadowLog.getLogsForTag(Logger.PUBLISHER_FACING_LOGS_TAG).map { it.msg })

        Logger.log(Logger.InternalLogLevel.INTERNAL, "internal", "x".repeat(9000))
        // INTERNAL messages go out under their own tag in 4000-character pieces: 9000 characters
        // split into 4000, 4000 and 1000.
        assertEquals(listOf(4000, 4000, 1000), ShadowLog.getLogsForTag("internal").map { it.msg.length })
    }
}

package reader.protocol

import com.fenvevo.reader.core.pinplus.CommunicationFailedException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommunicationStateTest {

    @Test
    fun exchangeResendsTwiceOnMissingAckThenGivesUp() {
        var state = CommunicationState.NOT_READY.resetCounters().onTransportReady().onSend()
        assertEquals(CommunicationState.WAIT_FOR_ACK, state)
        state = state.onAck().onAckTimeout()
        assertEquals(CommunicationState.WAIT_FOR_RESPONSE, state)
        assertEquals(CommunicationState.IDLE, state.onResponse())

        state = CommunicationState.IDLE.onSend().onAckTimeout().onAckTimeout()
        assertEquals(CommunicationState.WAIT_FOR_ACK, state)
        assertThrows(CommunicationFailedException::class.java) { state.onAckTimeout() }
        assertThrows(IllegalStateException::class.java) { CommunicationState.STOPPED.onSend() }
    }
}

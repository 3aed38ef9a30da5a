/*
 * A retry-limited state machine for a command exchange with the reader: each constant answers an
 * event method with the next state, and an event a constant does not override throws
 * IllegalStateException. The caller keeps the current state and replaces it with each returned
 * value; a clean exchange runs IDLE, onSend to WAIT_FOR_ACK, onAck to WAIT_FOR_RESPONSE,
 * onResponse back to IDLE. Retry transitions resend commands or send Nacks through the
 * PinPlusCommunicator singleton and throw CommunicationFailedException once an AttemptCounter
 * limit is reached; the counters are per constant, but the init methods and resetCounters replace
 * them on every constant together.
 */
package reader.protocol;

import logging.Logger;
import com.fenvevo.reader.core.pinplus.CommunicationFailedException;
import com.fenvevo.reader.core.pinplus.PinPlusCommunicator;

public enum CommunicationState {

    /* CONSTANTS */

    NOT_READY {
        @Override
        public CommunicationState onTransportReady() {
            return IDLE;
        }

        @Override
        public CommunicationState onInitError() {
            // An initialisation error keeps the machine in NOT_READY; only onTransportReady leaves
            // it.
            return NOT_READY;
        }
    },
    IDLE {
        @Override
        public CommunicationState onSend() {
            return WAIT_FOR_ACK;
        }

        // In IDLE a stray response, Ack, Nack or broken response is logged and dropped, while
        // either timeout throws CommunicationFailedException.
        @Override
        public CommunicationState onResponse() {
            Logger.warn("Ignoring unexpected response.");
            return IDLE;
        }

        @Override
        public CommunicationState onAck() {
            Logger.warn("Ignoring unexpected Ack in IDLE");
            return IDLE;
        }

        @Override
        public CommunicationState onAckTimeout() throws CommunicationFailedException {
            throw new CommunicationFailedException("acknowledgeTimeout in IDLE");
        }

        @Override
        public CommunicationState onResponseTimeout() throws CommunicationFailedException {
            throw new CommunicationFailedException("responseTimeout in IDLE");
        }

        @Override
        public CommunicationState onNack() {
            Logger.warn("Ignoring unexpected Nack in IDLE");
            return IDLE;
        }

        @Override
        public CommunicationState onBrokenResponse() {
            Logger.warn("Ignoring unexpected broken response in IDLE");
            return IDLE;
        }

        @Override
        public CommunicationState onTransportSleep() {
            // Sleep clears every counter and leaves the machine waiting for onTransportReady.
            return NOT_READY.resetCounters();
        }
    },
    WAIT_FOR_ACK {
        @Override
        public CommunicationState onResponse() {
            // A response may arrive without a preceding Ack and still completes the exchange;
            // resetCounters returns its receiver, so this yields IDLE.
            return IDLE.resetCounters();
        }

        @Override
        public CommunicationState onAck() {
            // Only the resend budget is renewed here; Nack and broken-response counts keep running
            // until a response resets everything.
            initResendCounter();
            return WAIT_FOR_RESPONSE;
        }

        @Override
        public CommunicationState onAckTimeout() throws CommunicationFailedException {
            // Timeouts, Nacks and broken responses all draw on one resend budget: with limit 2 the
            // first two resend and the third throws.
            this.resendCommand();
            return WAIT_FOR_ACK;
        }

        @Override
        public CommunicationState onResponseTimeout() throws CommunicationFailedException {
            this.resendCommand();
            return WAIT_FOR_ACK;
        }

        @Override
        public CommunicationState onNack() throws CommunicationFailedException {
            // The received-Nack count is recorded but never checked here, so only the resend limit
            // ends a run of Nacks.
            nackReceivedCounter.increment();

            try {
                resendCommand();
            } catch (com.fenvevo.reader.core.pinplus.CommunicationFailedException e) {
                nackReceivedCounter.getCount();
                throw e;
            }
            nackReceivedCounter.getCount();
            return WAIT_FOR_ACK;
        }

        @Override
        public CommunicationState onBrokenResponse() throws CommunicationFailedException {
            // Incremented before the check, so with limit 3 the third broken response throws;
            // earlier ones resend, and may throw sooner if timeouts already used the resend
            // budget.
            brokenResponseCounter.increment();

            if (brokenResponseCounter.isLimitReached()) {
                brokenResponseCounter.getCount();
                throw new CommunicationFailedException("Too many broken responses. Communication impossible");
            } else {
                try {
                    resendCommand();
                } catch (com.fenvevo.reader.core.pinplus.CommunicationFailedException e) {
                    resendCounter.getCount();
                    throw e;
                }
            }
            resendCounter.getCount();
            return WAIT_FOR_ACK;
        }

        // Resends the last command unless the resend limit has been reached.
        private boolean resendCommand() throws CommunicationFailedException {
            Logger.debug("resendCommand() -> getNumberOfCommandResends(): " + resendCounter.getCount());
            // The check precedes the increment: counts 0 and 1 resend, count 2 throws without
            // sending, so one command goes out at most three times.
            if (resendCounter.isLimitReached()) {
                Logger.error("Too many command resends. Bailing out.");
                throw new CommunicationFailedException("Too many resends necessary. Communication impossible");
            }

            PinPlusCommunicator.getInstance().resendLastCommand();
            resendCounter.increment();
            return true;
        }
    },
    WAIT_FOR_RESPONSE {
        @Override
        public CommunicationState onResponse() {
            return IDLE.resetCounters();
        }

        @Override
        public CommunicationState onAck() {
            // Once an Ack has moved the machine here, further Acks and Ack timeouts leave it
            // unchanged.
            return WAIT_FOR_RESPONSE;
        }

        @Override
        public CommunicationState onAckTimeout() {
            return WAIT_FOR_RESPONSE;
        }

        @Override
        public CommunicationState onResponseTimeout() throws CommunicationFailedException {
            Logger.warn("responseTimeout received in WAIT_FOR_RESPONSE");

            // The check precedes the increment, so with limit 3 three Nacks go out and the fourth
            // response timeout throws.
            if (nackSentCounter.isLimitReached()) {
                throw new CommunicationFailedException("Sent too many Nacks. Communication impossible");
            }

            nackSentCounter.increment();
            PinPlusCommunicator.getInstance().sendNack();
            return WAIT_FOR_RESPONSE;
        }

        @Override
        public CommunicationState onNack() throws CommunicationFailedException {
            // Incremented before the check, so the first two Nacks received are answered with a
            // Nack and the third throws.
            nackReceivedCounter.increment();
            nackReceivedCounter.getCount();

            if (nackReceivedCounter.isLimitReached()) {
                throw new CommunicationFailedException("Received too many Nacks. Communication impossible");
            }

            PinPlusCommunicator.getInstance().sendNack();
            return WAIT_FOR_RESPONSE;
        }

        @Override
        public CommunicationState onBrokenResponse() throws CommunicationFailedException {
            // The broken response is counted, but the limit tested is the sent-Nack one shared
            // with response timeouts: two timeouts and one broken response use all three Nacks,
            // and the next of either throws.
            brokenResponseCounter.increment();
            nackSentCounter.getCount();

            if (nackSentCounter.isLimitReached()) {
                throw new CommunicationFailedException("Too many NACKs send. Communication impossible");
            }

            nackSentCounter.increment();
            PinPlusCommunicator.getInstance().sendNack();
            return WAIT_FOR_RESPONSE;
        }
    },
    /**
     * STOPPED overrides no event, so every call on it throws IllegalStateException.
     */
    STOPPED {
    };

    /* ATTRIBUTES */

    public AttemptCounter nackReceivedCounter;
    /**
     * All four counters start null and only the init methods set them, so the counting transitions
     * need resetCounters to have run first; IDLE.onTransportSleep and each onResponse returning
     * IDLE call it.
     */
    public AttemptCounter nackSentCounter;
    public AttemptCounter resendCounter;
    public AttemptCounter brokenResponseCounter;

    /**
     * Each init method gives every constant its own fresh counter rather than one shared object,
     * so counts made in WAIT_FOR_ACK are not seen in WAIT_FOR_RESPONSE; returning this allows
     * chaining.
     */
    public CommunicationState initBrokenCounter() {
        for (CommunicationState state : CommunicationState.values()) {
            state.brokenResponseCounter = new AttemptCounter(3);
        }
        return this;
    }

    public CommunicationState initResendCounter() {
        for (CommunicationState state : CommunicationState.values()) {
            state.resendCounter = new AttemptCounter(2);
        }
        return this;
    }

    public CommunicationState initNackReceivedCounter() {
        for (CommunicationState state : CommunicationState.values()) {
            state.nackReceivedCounter = new AttemptCounter(3);
        }
        return this;
    }

    public CommunicationState initNackSentCounter() {
        for (CommunicationState state : CommunicationState.values()) {
            state.nackSentCounter = new AttemptCounter(3);
        }
        return this;
    }

    /**
     * These defaults reject events a constant does not override; some signatures declare
     * CommunicationFailedException only so overrides may throw it, while the defaults throw the
     * unchecked IllegalStateException.
     */
    public CommunicationState onSend() {
        throw new IllegalStateException("Illegal transition: send() in " + this);
    }

    public CommunicationState onResponse() {
        throw new IllegalStateException("Illegal transition: responseReceived() in " + this);
    }

    public CommunicationState onAck() {
        throw new IllegalStateException("Illegal transition: ackReceived() in " + this);
    }

    public CommunicationState onAckTimeout() throws CommunicationFailedException {
        throw new IllegalStateException("Illegal transition: acknowledgeTimeout() in " + this);
    }

    public CommunicationState onResponseTimeout() throws CommunicationFailedException {
        throw new IllegalStateException("Illegal transition: responseTimeout() in " + this);
    }

    public CommunicationState onNack() throws CommunicationFailedException {
        throw new IllegalStateException("Illegal transition: nackReceived() in " + this);
    }

    public CommunicationState onBrokenResponse() throws CommunicationFailedException {
        throw new IllegalStateException("Illegal transition: brokenResponseReceived() in " + this);
    }

    public CommunicationState onTransportSleep() {
        throw new IllegalStateException("Illegal transition: transportSleeping() in " + this);
    }

    public CommunicationState onTransportReady() {
        throw new IllegalStateException("Illegal transition: transportReady() in " + this);
    }

    public CommunicationState onInitError() {
        throw new IllegalStateException("Illegal transition: initializationError() in " + this);
    }

    /**
     * Replaces all four counters on every constant and returns the receiver, so
     * IDLE.resetCounters() yields IDLE.
     */
    public CommunicationState resetCounters() {
        return initResendCounter()
                .initNackReceivedCounter()
                .initBrokenCounter()
                .initNackSentCounter();
    }

    /**
     * Inner class, so each instance belongs to one enum constant; it has no reset, and a count is
     * cleared only by replacing the counter.
     */
    public class AttemptCounter {
        private final int limit;
        private int count;

        public AttemptCounter(int limit) {
            count = 0;
            this.limit = limit;
        }

        public int getCount() {
            return count;
        }

        public void increment() {
            ++count;
        }

        /**
         * With limit 2 this is false at counts 0 and 1 and true from 2 on; a limit of 0 is reached
         * immediately.
         */
        public boolean isLimitReached() {
            return count >= limit;
        }
    }
}

/*
 * Holds one row of the pairing dialog as an immutable record. The shorter constructors fill in
 * defaults, and each with method returns a copy that differs in a single field.
 */
package org.calnevan.broker.entities;

import org.calnevan.springbidib.entities.CalnevanDescriptor2;

/**
 * A row of the pairing dialog: a pairing candidate or a trusted participant with its connection.
 */
public record CalnevanActualParticipant(CalnevanDescriptor2 participant, String connection, boolean subNode,
        int timeoutSec, boolean surveillant, CandidateCause cause) {

    /**
     * A placeholder row with an empty descriptor and connection and a zero timeout. It is not a
     * sub-node, not surveillant, and its cause is START.
     */
    public static final CalnevanActualParticipant EmptyActualParticipant =
        new CalnevanActualParticipant(new CalnevanDescriptor2(""), "", 0, false);

    /**
     * Why a participant is shown as candidate.
     */
    public enum CandidateCause {
        START, UPDATE, MY_REQUEST, REQUEST, REQUEST_OFF, MY_REQUEST_OFF, START_OFF, OFFER_LOGON
    }

    /**
     * Sets subNode to false and the cause to START.
     */
    public CalnevanActualParticipant(CalnevanDescriptor2 participant, String connection, int timeoutSec,
        boolean surveillant) {
        this(participant, connection, false, timeoutSec, surveillant, CandidateCause.START);
    }

    /**
     * Sets the cause to START.
     */
    public CalnevanActualParticipant(CalnevanDescriptor2 participant, String connection, boolean subNode,
        int timeoutSec, boolean surveillant) {
        this(participant, connection, subNode, timeoutSec, surveillant, CandidateCause.START);
    }

    /**
     * Returns a new record and leaves the receiver's cause unchanged, so callers must keep the
     * result.
     */
    public CalnevanActualParticipant withCause(CandidateCause cause) {
        return new CalnevanActualParticipant(participant, connection, subNode, timeoutSec, surveillant, cause);
    }

    public CalnevanActualParticipant withTimeoutSec(int timeoutSec) {
        return new CalnevanActualParticipant(participant, connection, subNode, timeoutSec, surveillant, cause);
    }
}

/*
 * Tracks at most one active weapon operation per session and decides whether a server snapshot may
 * be applied to it. beginOperation mints a key with a fresh generation, registerRequest issues
 * request ids for it, validate classifies a snapshot without changing state, and commit
 * re-validates before applying. Applying records the server revision and clears the operation.
 * invalidateOperation and resetSession drop the operation and its requests, and the generation
 * bump keeps earlier keys from ever equalling the next active one.
 */
package com.weldalin.apexcore.compat.tacz.reconcile;

import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class TaczWeaponReconciliationState {
    /**
     * validate checks these in declaration order and reports the first failure, so a snapshot that
     * is both stale and from another session reports WRONG_SESSION.
     */
    public enum Decision {
        ACCEPT,
        INVALID_SERVER_SNAPSHOT,
        WRONG_SESSION,
        NO_ACTIVE_OPERATION,
        WRONG_OPERATION,
        REQUEST_NOT_OUTSTANDING,
        STALE_REVISION,
        CONTEXT_CHANGED
    }

    public record Validation(Decision decision,
            TaczWeaponSnapshotIdentity identity,
            int selectedSlot,
            String itemId,
            String gunId) {
        public boolean accepted() {
            return decision == Decision.ACCEPT;
        }
    }

    private UUID sessionId;
    /**
     * Starts at 0, so the first beginOperation yields generation 1, which meets the key's
     * positive-generation rule.
     */
    private long generation;
    /**
     * Request ids start at 1 and keep rising across operations within a session. For example,
     * operation A gets ids 1 and 2, and operation B then gets 3.
     */
    private long nextRequestId = 1L;
    /**
     * Stays fixed or rises within a session; only resetSession puts it back to 0.
     */
    private long lastAppliedServerRevision;
    private TaczWeaponOperationKey activeOperation;
    private final Set<Long> outstandingRequestIds = new HashSet<>();

    public TaczWeaponReconciliationState(UUID sessionId) {
        resetSession(sessionId);
    }

    public void resetSession(UUID newSessionId) {
        this.sessionId = Objects.requireNonNull(newSessionId, "newSessionId");
        this.generation = 0L;
        this.nextRequestId = 1L;
        this.lastAppliedServerRevision = 0L;
        this.activeOperation = null;
        this.outstandingRequestIds.clear();
    }

    public TaczWeaponOperationKey beginOperation(TaczWeaponOperationType type,
            int selectedSlot,
            String itemId,
            String gunId) {
        // The generation is bumped before the key is built. An argument the key rejects therefore
        // still uses up a generation but leaves the previous operation and its requests in place.
        generation = incrementOrFail(generation, "operation generation");
        activeOperation = new TaczWeaponOperationKey(
                sessionId, generation, type, selectedSlot, itemId, gunId);
        // Any earlier operation is replaced without committing. A response still carrying its key
        // fails with WRONG_OPERATION, because the generation differs.
        outstandingRequestIds.clear();
        return activeOperation;
    }

    public void invalidateOperation() {
        // Bumps even when no operation is active, so the next beginOperation still gets an unused
        // generation.
        generation = incrementOrFail(generation, "operation generation");
        activeOperation = null;
        outstandingRequestIds.clear();
    }

    public long registerRequest() {
        if (activeOperation == null) {
            throw new IllegalStateException("cannot register a request without an active operation");
        }
        long requestId = nextRequestId;
        nextRequestId = incrementOrFail(nextRequestId, "request id");
        outstandingRequestIds.add(requestId);
        return requestId;
    }

    /**
     * The checks never modify state. The response key must equal the active key in every
     * component, including slot and ids. After that, matchesContext compares the caller's current
     * slot and weapon with that key. For example, with lastAppliedServerRevision at 5, a revision
     * of 5 gives STALE_REVISION.
     */
    public Validation validate(TaczWeaponSnapshotIdentity identity,
            int selectedSlot,
            String itemId,
            String gunId) {
        Objects.requireNonNull(identity, "identity");
        TaczWeaponOperationKey responseKey = identity.operationKey();
        Decision decision;
        if (!identity.serverSnapshotValid()
                || identity.requestId() <= 0L
                || identity.serverRevision() <= 0L) {
            decision = Decision.INVALID_SERVER_SNAPSHOT;
        } else if (!sessionId.equals(responseKey.sessionId())) {
            decision = Decision.WRONG_SESSION;
        } else if (activeOperation == null) {
            decision = Decision.NO_ACTIVE_OPERATION;
        } else if (!activeOperation.equals(responseKey)) {
            decision = Decision.WRONG_OPERATION;
        } else if (!outstandingRequestIds.contains(identity.requestId())) {
            decision = Decision.REQUEST_NOT_OUTSTANDING;
        } else if (identity.serverRevision() <= lastAppliedServerRevision) {
            decision = Decision.STALE_REVISION;
        } else if (!activeOperation.matchesContext(selectedSlot, itemId, gunId)) {
            decision = Decision.CONTEXT_CHANGED;
        } else {
            decision = Decision.ACCEPT;
        }
        return new Validation(decision, identity, selectedSlot, itemId, gunId);
    }

    public boolean commit(Validation validation) {
        Objects.requireNonNull(validation, "validation");
        if (!validation.accepted()) {
            return false;
        }
        // Re-running validate catches state changes since the Validation was made. If two
        // snapshots were both accepted for one operation, the first commit clears the operation
        // and the second gets NO_ACTIVE_OPERATION, so it returns false.
        Validation repeated = validate(
                validation.identity(),
                validation.selectedSlot(),
                validation.itemId(),
                validation.gunId());
        if (!repeated.accepted()) {
            return false;
        }
        this.lastAppliedServerRevision = validation.identity().serverRevision();
        this.outstandingRequestIds.clear();
        // With no active operation, registerRequest throws until beginOperation is called again.
        this.activeOperation = null;
        return true;
    }

    /**
     * Once an id is removed, a later snapshot for it is classified REQUEST_NOT_OUTSTANDING.
     * Returns false when the id was not outstanding.
     */
    public boolean retireRequest(long requestId) {
        return outstandingRequestIds.remove(requestId);
    }

    public UUID sessionId() {
        return sessionId;
    }

    public Optional<TaczWeaponOperationKey> activeOperation() {
        return Optional.ofNullable(activeOperation);
    }

    public long generation() {
        return generation;
    }

    public long lastAppliedServerRevision() {
        return lastAppliedServerRevision;
    }

    public int outstandingRequestCount() {
        return outstandingRequestIds.size();
    }

    /**
     * Throws at Long.MAX_VALUE instead of wrapping to a negative value, which would break the
     * positive generation and request-id rules.
     */
    private static long incrementOrFail(long value, String name) {
        if (value == Long.MAX_VALUE) {
            throw new IllegalStateException(name + " exhausted; reset the session");
        }
        return value + 1L;
    }
}

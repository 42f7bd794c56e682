/*
 * Runs BLE GATT session setup as a state machine that only decides and never acts. A call to begin
 * returns AwaitConnection, and each later callback or timeout hands back the token it was given.
 * The callback's result is the next Action, which carries a fresh token and, if needed, that
 * phase's timeout. Phases go CONNECTING, DISCOVERING_SERVICES, an optional WAITING_FOR_MTU,
 * ENABLING_NOTIFICATIONS and then READY, and a failure or timeout moves to FAILED. All of this
 * rests on generation, revision and activeToken, and no callback is accepted before begin because
 * activeToken starts null.
 */
package com.android.inkako.bluetooth

/**
 * Pure connection-setup policy for one BLE GATT session.
 *
 * The coordinator deliberately has no Android, GATT, handler, or coroutine dependency. Its caller
 * owns every effect and reports the result with the opaque [PhaseToken] returned by the phase that
 * requested it. A stale callback therefore cannot reference, iterate, or advance another session.
 *
 * Instances are not safe for concurrent mutation.
 */
internal class GattConnectionSetupCoordinator(
    val timeouts: PhaseTimeouts = PhaseTimeouts(),
) {
    enum class Phase {
        IDLE,
        CONNECTING,
        DISCOVERING_SERVICES,
        WAITING_FOR_MTU,
        ENABLING_NOTIFICATIONS,
        READY,
        FAILED,
    }

    /** Successive phases of one session are distinguished by [revision]. */
    data class PhaseToken internal constructor(
        val generation: Long,
        val revision: Long,
        val phase: Phase,
    )

    /**
     * The init block throws IllegalArgumentException for any non-positive duration, so every
     * timeout placed into an Action is at least 1 ms.
     */
    data class PhaseTimeouts(
        val connectionMs: Long = 12_000L,
        val serviceDiscoveryMs: Long = 10_000L,
        val mtuMs: Long = 5_000L,
        val cccdMs: Long = 7_000L,
    ) {
        init {
            require(connectionMs > 0L) { "connectionMs must be positive" }
            require(serviceDiscoveryMs > 0L) { "serviceDiscoveryMs must be positive" }
            require(mtuMs > 0L) { "mtuMs must be positive" }
            require(cccdMs > 0L) { "cccdMs must be positive" }
        }
    }

    enum class FailureReason {
        CONNECTION_TIMEOUT,
        CONNECTION_FAILED,
        SERVICE_DISCOVERY_REQUEST_REJECTED,
        SERVICE_DISCOVERY_FAILED,
        SERVICE_DISCOVERY_TIMEOUT,
        MTU_TIMEOUT,
        NOTIFICATION_SETUP_REJECTED,
        CCCD_WRITE_FAILED,
        CCCD_TIMEOUT,
    }

    /**
     * These are the effects the caller must carry out. Each action that enters a phase carries the
     * token the caller must pass back with the matching callback or timeout for that phase.
     */
    sealed interface Action {
        data class AwaitConnection(val token: PhaseToken, val timeoutMs: Long) : Action
        data class DiscoverServices(val token: PhaseToken, val timeoutMs: Long) : Action
        data class RequestMtu(val token: PhaseToken, val timeoutMs: Long) : Action
        data class EnableNotifications(val token: PhaseToken, val timeoutMs: Long) : Action
        data class Ready(val token: PhaseToken) : Action

        /**
         * failedPhase is the phase the session was in when it failed, never FAILED itself, while
         * token.phase is FAILED.
         */
        data class Fail(
            val token: PhaseToken,
            val failedPhase: Phase,
            val reason: FailureReason,
            val recoverableWithNewSession: Boolean,
            /** True only when the MTU exchange timed out. */
            val retryWithoutMtu: Boolean = false,
        ) : Action

        /**
         * Building this changes no state. currentToken is null before the first begin and after
         * cancel.
         */
        data class Ignore(val rejectedToken: PhaseToken, val currentToken: PhaseToken?) : Action
    }

    /**
     * Incremented by every begin and cancel, so tokens from different sessions never compare
     * equal.
     */
    private var generation = 0L
    /**
     * Reset to 0 per session and incremented on each phase entry, so the first token of a session
     * has revision 1.
     */
    private var revision = 0L
    private var activeToken: PhaseToken? = null
    /**
     * Fixed at begin and read only when service discovery succeeds.
     */
    private var skipMtu = false

    val phase: Phase
        get() = activeToken?.phase ?: Phase.IDLE

    val currentToken: PhaseToken?
        get() = activeToken

    /**
     * Data-class equality compares generation, revision and phase, so a token from an earlier
     * phase or session never matches.
     */
    fun isCurrent(token: PhaseToken): Boolean = token == activeToken

    /** Starts a new session that permanently retires every older token before issuing its effect. */
    fun begin(skipMtu: Boolean = false): Action.AwaitConnection {
        // On a fresh instance this produces the token (generation 1, revision 1, CONNECTING) and
        // sets it as the active token.
        generation = nextCounter(generation)
        revision = 0L
        this.skipMtu = skipMtu
        return Action.AwaitConnection(enter(Phase.CONNECTING), timeouts.connectionMs)
    }

    /** Retires the session without producing another effect. */
    fun cancel() {
        // Bumping the generation means the next begin cannot reuse a generation held by old
        // tokens. For example, generation 3 is cancelled to 4, and the next begin uses 5.
        generation = nextCounter(generation)
        revision = 0L
        skipMtu = false
        activeToken = null
    }

    fun onConnected(token: PhaseToken): Action = if (accepts(token, Phase.CONNECTING)) {
        Action.DiscoverServices(enter(Phase.DISCOVERING_SERVICES), timeouts.serviceDiscoveryMs)
    } else {
        ignored(token)
    }

    /**
     * Accepted in any of the four setup phases, because the link can drop at any step. The failure
     * records the phase the token was in, while tokens for READY or FAILED are ignored.
     */
    fun onConnectionFailed(token: PhaseToken): Action = if (
        isCurrent(token) && token.phase in SETUP_PHASES
    ) {
        fail(token.phase, FailureReason.CONNECTION_FAILED)
    } else {
        ignored(token)
    }

    fun onServiceDiscoveryRequestRejected(token: PhaseToken): Action = if (
        accepts(token, Phase.DISCOVERING_SERVICES)
    ) {
        fail(Phase.DISCOVERING_SERVICES, FailureReason.SERVICE_DISCOVERY_REQUEST_REJECTED)
    } else {
        ignored(token)
    }

    fun onServicesDiscovered(token: PhaseToken, succeeded: Boolean): Action {
        if (!accepts(token, Phase.DISCOVERING_SERVICES)) return ignored(token)
        // Entering FAILED changes the active token, so any later callback carrying this token is
        // ignored.
        if (!succeeded) return fail(Phase.DISCOVERING_SERVICES, FailureReason.SERVICE_DISCOVERY_FAILED)

        // With skipMtu set, the MTU step is bypassed and setup goes straight to enabling
        // notifications with the CCCD timeout.
        return if (skipMtu) {
            Action.EnableNotifications(enter(Phase.ENABLING_NOTIFICATIONS), timeouts.cccdMs)
        } else {
            Action.RequestMtu(enter(Phase.WAITING_FOR_MTU), timeouts.mtuMs)
        }
    }

    fun onMtuChanged(token: PhaseToken): Action = if (accepts(token, Phase.WAITING_FOR_MTU)) {
        Action.EnableNotifications(enter(Phase.ENABLING_NOTIFICATIONS), timeouts.cccdMs)
    } else {
        ignored(token)
    }

    /** A rejected MTU request does not fail setup; notifications are enabled anyway. */
    fun onMtuRequestRejected(token: PhaseToken): Action = if (accepts(token, Phase.WAITING_FOR_MTU)) {
        // This gives the same next action as a successful MTU change.
        Action.EnableNotifications(enter(Phase.ENABLING_NOTIFICATIONS), timeouts.cccdMs)
    } else {
        ignored(token)
    }

    fun onNotificationSetupRejected(token: PhaseToken): Action = if (
        accepts(token, Phase.ENABLING_NOTIFICATIONS)
    ) {
        fail(Phase.ENABLING_NOTIFICATIONS, FailureReason.NOTIFICATION_SETUP_REJECTED)
    } else {
        ignored(token)
    }

    fun onCccdWriteResult(token: PhaseToken, succeeded: Boolean): Action {
        if (!accepts(token, Phase.ENABLING_NOTIFICATIONS)) return ignored(token)
        return if (succeeded) {
            // After READY, timeouts and connection failures carrying the READY token are ignored.
            Action.Ready(enter(Phase.READY))
        } else {
            fail(Phase.ENABLING_NOTIFICATIONS, FailureReason.CCCD_WRITE_FAILED)
        }
    }

    fun onPhaseTimeout(token: PhaseToken): Action {
        // A timer armed for an earlier phase is rejected here, because entering the next phase
        // issued a new revision.
        if (!isCurrent(token)) return ignored(token)

        return when (token.phase) {
            Phase.CONNECTING -> fail(Phase.CONNECTING, FailureReason.CONNECTION_TIMEOUT)
            Phase.DISCOVERING_SERVICES -> fail(
                Phase.DISCOVERING_SERVICES,
                FailureReason.SERVICE_DISCOVERY_TIMEOUT,
            )
            // This is the only failure that sets retryWithoutMtu, so the caller can start a new
            // session with begin(skipMtu = true).
            Phase.WAITING_FOR_MTU -> fail(
                Phase.WAITING_FOR_MTU,
                FailureReason.MTU_TIMEOUT,
                retryWithoutMtu = true,
            )
            Phase.ENABLING_NOTIFICATIONS -> fail(
                Phase.ENABLING_NOTIFICATIONS,
                FailureReason.CCCD_TIMEOUT,
            )
            // These phases carry no timeout, so a timer holding their token has nothing to end.
            Phase.IDLE, Phase.READY, Phase.FAILED -> ignored(token)
        }
    }

    /**
     * Every failure path sets recoverableWithNewSession to true and moves to FAILED through enter,
     * which retires the reporting token.
     */
    private fun fail(
        failedPhase: Phase,
        reason: FailureReason,
        retryWithoutMtu: Boolean = false,
    ): Action.Fail = Action.Fail(
        token = enter(Phase.FAILED),
        failedPhase = failedPhase,
        reason = reason,
        recoverableWithNewSession = true,
        retryWithoutMtu = retryWithoutMtu,
    )

    /**
     * Equality with activeToken pins the session and revision, and the phase check makes each
     * callback apply only to its own step.
     */
    private fun accepts(token: PhaseToken, expectedPhase: Phase): Boolean {
        return token == activeToken && token.phase == expectedPhase
    }

    private fun ignored(token: PhaseToken): Action.Ignore {
        return Action.Ignore(rejectedToken = token, currentToken = activeToken)
    }

    /**
     * The revision is incremented before the token is published. For example, begin issues
     * revision 1, and onConnected then issues revision 2 with DISCOVERING_SERVICES.
     */
    private fun enter(phase: Phase): PhaseToken = PhaseToken(
        generation = generation,
        revision = nextCounter(revision).also { revision = it },
        phase = phase,
    ).also { activeToken = it }

    /**
     * At Long.MAX_VALUE the counter wraps to 1, so enter never produces revision 0 or a negative
     * value.
     */
    private fun nextCounter(value: Long): Long = if (value == Long.MAX_VALUE) 1L else value + 1L

    private companion object {
        /**
         * onConnectionFailed uses this set to decide which phases a connection failure can end.
         */
        val SETUP_PHASES = setOf(
            Phase.CONNECTING,
            Phase.DISCOVERING_SERVICES,
            Phase.WAITING_FOR_MTU,
            Phase.ENABLING_NOTIFICATIONS,
        )
    }
}

package com.britenor.lock.data

import java.util.concurrent.ConcurrentHashMap

/**
 * Controla quais apps já foram desbloqueados.
 *
 * `unlockedAt` guarda o horário em que cada app foi aberto com sucesso. Combinado
 * com a "carência" configurada, define se o app ainda está liberado para reentrada
 * rápida sem nova senha.
 *
 * Também controla o bloqueio após muitas senhas erradas seguidas: a cada erro o
 * chamador informa a contagem e, ao atingir o limite, trava a entrada por um
 * período (lockout) baseado em tempo absoluto.
 */
object UnlockState {

    /** Nº de erros seguidos antes de bloquear a entrada. */
    const val FAILURES_BEFORE_LOCKOUT = 5

    /**
     * The 30 s window counts from the latest failure at or above the limit.
     */
    private const val LOCKOUT_MILLIS = 30_000L

    /**
     * Memory only: a process restart relocks every app and clears any lockout.
     */
    private val unlockedAt = ConcurrentHashMap<String, Long>()

    /** Horário (epoch ms) até o qual a entrada está bloqueada por excesso de erros. */
    @Volatile
    private var lockedOutUntil: Long = 0

    fun unlock(pkg: String) {
        unlockedAt[pkg] = System.currentTimeMillis()
        lockedOutUntil = 0 // acerto zera o bloqueio
    }

    fun isUnlocked(pkg: String, graceMillis: Long): Boolean {
        val at = unlockedAt[pkg] ?: return false
        // With no grace period the app stays unlocked until relock removes it.
        if (graceMillis <= 0) return true // sem carência: abertura única
        // Uses wall-clock time, so changing the system clock shortens or extends the grace period.
        return System.currentTimeMillis() - at <= graceMillis
    }

    /** Re-tranca um app (se não houver carência). */
    fun relock(pkg: String, graceMillis: Long) {
        if (graceMillis <= 0) unlockedAt.remove(pkg)
    }

    fun relockAll() {
        unlockedAt.clear()
    }

    // --- Bloqueio após tentativas erradas ---

    /** Registra o total de erros seguidos; ativa o bloqueio ao atingir o limite. */
    fun registerFailure(failures: Int) {
        if (failures >= FAILURES_BEFORE_LOCKOUT) {
            // Each further failure at or above 5 restarts the full 30 s window.
            lockedOutUntil = System.currentTimeMillis() + LOCKOUT_MILLIS
        }
    }

    /** Segundos restantes de lockout (0 = entrada liberada). */
    fun lockoutSecondsLeft(): Int {
        val left = lockedOutUntil - System.currentTimeMillis()
        // Rounds up, so 1 ms left shows 1 s and 30000 ms shows 30 s.
        return if (left <= 0) 0 else ((left + 999) / 1000).toInt()
    }
}

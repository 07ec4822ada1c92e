package com.britenor.lock.data

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.asKotlinRandom

/**
 * Persistência simples do CMX Lock.
 *
 * - Apps PROTEGIDOS/OCULTOS (ou seja, BLOQUEADOS): só esses exigem a senha.
 *   Todos os outros abrem normalmente.
 * - Apps OCULTOS: além de bloqueados, não aparecem na tela inicial.
 * - A senha fica guardada como hash + sal (PBKDF2), nunca em texto puro.
 * - `protectionEnabled`: chave mestra para pausar/retomar a proteção.
 * - Cada app desbloqueado pode ficar liberado por uma "carência" opcional,
 *   permitindo reentrada rápida sem nova senha.
 */
class LockPrefs(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    // --- Senha ---

    fun hasPin(): Boolean = prefs.contains(KEY_PIN_HASH)

    fun setPin(pin: String) {
        // Empty PINs are rejected here and in checkPin, so an empty string never matches.
        require(pin.isNotEmpty()) { "A senha nao pode ser vazia" }
        // A fresh salt on every change means the same PIN stores a different hash each time.
        val salt = PinHasher.newSalt()
        val hash = PinHasher.hash(pin, salt)
        prefs.edit()
            .putString(KEY_PIN_SALT, salt)
            .putString(KEY_PIN_HASH, hash)
            .apply()
    }

    /** Confere a senha digitada pelo usuário. */
    fun checkPin(pin: String): Boolean {
        if (pin.isEmpty()) return false
        // With no PIN stored, every check fails.
        val salt = prefs.getString(KEY_PIN_SALT, null) ?: return false
        val storedHash = prefs.getString(KEY_PIN_HASH, null) ?: return false
        return PinHasher.verify(pin, salt, storedHash)
    }

    // --- Código mestre ---

    /** Código mestre; gerado uma vez e guardado. */
    fun masterCode(): String {
        // Generated lazily on first read and then kept, so later calls return the same code.
        prefs.getString(KEY_MASTER, null)?.let { return it }
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val random = SecureRandom().asKotlinRandom()
        // 32 symbols taken 10 times gives 32^10 = 2^50 possible codes.
        val code = (1..10).map { chars.random(random) }.joinToString("")
        prefs.edit().putString(KEY_MASTER, code).apply()
        return code
    }

    /**
     * Trimmed and uppercased, so " abc23def45 " matches "ABC23DEF45". Calling this creates the
     * code if none exists yet.
     */
    fun checkMasterCode(code: String): Boolean =
        code.trim().uppercase() == masterCode()

    // --- Proteção mestre ---

    var protectionEnabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, true)
        set(value) { prefs.edit().putBoolean(KEY_ENABLED, value).apply() }

    // --- Desbloqueio por biometria ---

    var biometricEnabled: Boolean
        get() = prefs.getBoolean(KEY_BIOMETRIC, false)
        set(value) { prefs.edit().putBoolean(KEY_BIOMETRIC, value).apply() }

    // --- Carência de desbloqueio (ms). 0 = exige senha a cada abertura ---

    var graceMillis: Long
        get() = prefs.getLong(KEY_GRACE, 0L)
        set(value) { prefs.edit().putLong(KEY_GRACE, value).apply() }

    // --- Apps BLOQUEADOS (protegidos ou ocultos) ---

    var blockedPackages: Set<String>
        get() = prefs.getStringSet(KEY_BLOCKED, emptySet()) ?: emptySet()
        set(value) { prefs.edit().putStringSet(KEY_BLOCKED, value.toSet()).apply() }

    fun isBlocked(pkg: String): Boolean = pkg in blockedPackages

    // --- Apps OCULTOS (subconjunto dos bloqueados) ---

    var hiddenPackages: Set<String>
        get() = prefs.getStringSet(KEY_HIDDEN, emptySet()) ?: emptySet()
        set(value) { prefs.edit().putStringSet(KEY_HIDDEN, value.toSet()).apply() }

    fun isHidden(pkg: String): Boolean = pkg in hiddenPackages

    /**
     * Hidden is tested first, so HIDDEN wins even if the blocked set were missing the package.
     */
    fun stateOf(pkg: String): AppState = when {
        isHidden(pkg) -> AppState.HIDDEN
        isBlocked(pkg) -> AppState.PROTECTED
        else -> AppState.FREE
    }

    /**
     * Define o estado de um app mantendo os conjuntos coerentes:
     * oculto implica bloqueado; bloqueado/oculto exigem senha.
     */
    fun setState(pkg: String, state: AppState) {
        // Work on copies, because a set returned by getStringSet must not be modified in place.
        val blocked = blockedPackages.toMutableSet()
        val hidden = hiddenPackages.toMutableSet()
        when (state) {
            // Keeps hidden a subset of blocked. FREE clears both, and HIDDEN adds to both.
            AppState.FREE -> { blocked.remove(pkg); hidden.remove(pkg) }
            AppState.PROTECTED -> { blocked.add(pkg); hidden.remove(pkg) }
            AppState.HIDDEN -> { blocked.add(pkg); hidden.add(pkg) }
        }
        blockedPackages = blocked
        hiddenPackages = hidden
    }

    // --- Modo launcher. Padrão ligado.

    var launcherModeEnabled: Boolean
        get() = prefs.getBoolean(KEY_LAUNCHER, true)
        set(value) { prefs.edit().putBoolean(KEY_LAUNCHER, value).apply() }

    // --- Log de tentativas (data/hora + app + se acertou a senha) ---

    fun logAttempt(pkg: String, success: Boolean) {
        // The timestamp has no year and follows the default locale.
        val time = SimpleDateFormat("dd/MM HH:mm:ss", Locale.getDefault()).format(Date())
        // Format "time|package|OK|ERRO". Package names contain no '|' or newline, so splitting
        // stays unambiguous.
        val line = "$time|$pkg|${if (success) "OK" else "ERRO"}"
        // Keeps only the newest 100 lines. The 101st entry drops the oldest.
        val list = (attempts() + line).takeLast(MAX_ATTEMPTS)
        prefs.edit().putString(KEY_ATTEMPTS, list.joinToString("\n")).apply()
    }

    /**
     * The default "" splits to one blank item, which the filter removes, giving an empty list.
     */
    fun attempts(): List<String> =
        (prefs.getString(KEY_ATTEMPTS, "") ?: "")
            .split("\n")
            .filter { it.isNotBlank() }

    fun clearAttempts() {
        prefs.edit().remove(KEY_ATTEMPTS).apply()
    }

    private companion object {
        const val FILE = "cmx_lock"
        const val KEY_PIN_HASH = "pin_hash"
        const val KEY_PIN_SALT = "pin_salt"
        const val KEY_ENABLED = "protection_enabled"
        const val KEY_BIOMETRIC = "biometric_enabled"
        const val KEY_GRACE = "grace_millis"
        const val KEY_BLOCKED = "blocked_packages"
        const val KEY_HIDDEN = "hidden_packages"
        const val KEY_LAUNCHER = "launcher_mode"
        const val KEY_ATTEMPTS = "attempts"
        const val KEY_MASTER = "master_code"
        const val MAX_ATTEMPTS = 100
    }
}

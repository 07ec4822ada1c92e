package com.britenor.lock.data

/**
 * Estado de cada app na lista de controle:
 *  - FREE: abre normalmente;
 *  - PROTECTED: aparece na tela inicial mas pede a senha ao abrir;
 *  - HIDDEN: não aparece na tela inicial e exige a senha.
 */
enum class AppState(val label: String, val description: String) {
    /**
     * HIDDEN also counts as blocked: LockPrefs.setState puts it in both sets.
     */
    FREE("Liberado", "Abre normalmente"),
    PROTECTED("Pede senha", "Aparece na tela inicial e exige a senha"),
    HIDDEN("Oculto", "Não aparece na tela inicial e exige a senha")
}

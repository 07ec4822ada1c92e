/*
 * Captures the admin screen's state at construction and, when invoked with a LazyListScope, passes
 * it all to adminScreenListContent to build the list. The MutableState fields are shared holders,
 * so the builder sees their values at call time, while biometrics, adminActive and context stay as
 * captured.
 */
package com.britenor.lock.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.britenor.lock.data.LockPrefs

/** Builds the admin screen's lazy list from the captured screen state. */
class AdminListContent(
    val onChangePin: () -> Unit,
    val prefs: LockPrefs,
    val pending: MutableState<List<PendingItem>>,
    val showApps: MutableState<Boolean>,
    val attempts: MutableState<List<String>>,
    val biometrics: Boolean,
    val context: Context,
    val adminActive: Boolean,
    val launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    val refresh: MutableState<Int>,
) : (LazyListScope) -> Any? {

    /**
     * Passes the fields in declared order with the scope last, and returns whatever
     * adminScreenListContent returns.
     */
    override fun invoke(scope: LazyListScope): Any? =
        adminScreenListContent(
            onChangePin,
            prefs,
            pending,
            showApps,
            attempts,
            biometrics,
            context,
            adminActive,
            launcher,
            refresh,
            scope,
        )
}

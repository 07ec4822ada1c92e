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
    val action: Function0<*>,
    val prefs: LockPrefs,
    val firstState: MutableState<List<PendingItem>>,
    val secondState: MutableState<Boolean>,
    val thirdState: MutableState<List<String>>,
    val firstFlag: Boolean,
    val context: Context,
    val secondFlag: Boolean,
    val launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    val fourthState: MutableState<Int>,
) : (LazyListScope) -> Any? {

    /**
     * Arguments go positionally in constructor order, with the scope last. The states share one
     * type and the flags another, so a swapped pair still compiles but wires the wrong value.
     */
    override fun invoke(scope: LazyListScope): Any? =
        adminScreenListContent(
            action,
            prefs,
            firstState,
            secondState,
            thirdState,
            firstFlag,
            context,
            secondFlag,
            launcher,
            fourthState,
            scope,
        )
}

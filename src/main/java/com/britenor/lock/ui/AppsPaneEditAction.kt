package com.britenor.lock.ui

import androidx.compose.runtime.MutableState
import com.britenor.lock.util.AppEntry

/** Click handler of an apps pane row: marks [app] as the app being edited. */
internal class AppsPaneEditAction(
    private val app: AppEntry,
    private val editing: MutableState<AppEntry?>,
) : () -> Unit {

    /**
     * Each row holds its own app, so a click always selects that row's entry.
     */
    override fun invoke() {
        appsPaneSetEditing(editing, app)
    }
}

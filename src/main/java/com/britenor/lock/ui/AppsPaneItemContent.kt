package com.britenor.lock.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.britenor.lock.data.AppState
import com.britenor.lock.util.AppEntry

/** Row content for the item at a given index of the apps pane list. */
fun appsPaneItemContent(
    items: List<AppEntry>,
    hidden: Set<String>,
    blocked: Set<String>,
    editing: MutableState<AppEntry?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val entry = items[index]
    val state: AppState = appsPaneStateOf(hidden, blocked, entry.packageName)
    // The click handler is recreated only when the row's app changes.
    val onClick = remember(entry) { AppsPaneEditAction(entry, editing) }
    AppRow(entry, state, onClick)
}

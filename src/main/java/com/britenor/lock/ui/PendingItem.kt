/*
 * Holds a title, a detail, a critical flag and an onFix action.
 */
package com.britenor.lock.ui

class PendingItem(
    val title: String,
    val detail: String,
    val critical: Boolean,
    val onFix: () -> Unit,
)

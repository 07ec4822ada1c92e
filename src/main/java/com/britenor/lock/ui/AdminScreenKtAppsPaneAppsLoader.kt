package com.britenor.lock.ui

import android.content.Context
import com.britenor.lock.util.AppEntry
import com.britenor.lock.util.InstalledApps
import kotlinx.coroutines.CoroutineScope

/** Loads the installed apps shown in the admin apps pane. */
internal class AdminScreenKtAppsPaneAppsLoader(
    private val context: Context,
) : suspend (CoroutineScope) -> List<AppEntry> {

    /**
     * The coroutine scope is ignored; the result is whatever InstalledApps.load returns for this
     * context.
     */
    override suspend fun invoke(scope: CoroutineScope): List<AppEntry> {
        return InstalledApps.load(context)
    }
}

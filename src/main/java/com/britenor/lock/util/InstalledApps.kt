package com.britenor.lock.util

import android.content.Context
import android.content.Intent

/** Consulta os apps instalados que têm entrada no launcher. */
object InstalledApps {

    /** Todos os apps com entrada no launcher, menos este, em ordem de nome. */
    fun load(context: Context): List<AppEntry> {
        val pm = context.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return pm.queryIntentActivities(intent, 0)
            .distinctBy { it.activityInfo.packageName }
            .filter { it.activityInfo.packageName != context.packageName }
            .map { AppEntry(it.activityInfo.packageName, it.loadLabel(pm).toString(), it.loadIcon(pm)) }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.label })
    }

    /** Os apps da tela inicial: os de [load], menos os ocultos. */
    fun launchable(context: Context, hiddenPackages: Set<String>): List<AppEntry> =
        load(context).filter { it.packageName !in hiddenPackages }
}

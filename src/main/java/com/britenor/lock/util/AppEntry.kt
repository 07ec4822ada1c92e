package com.britenor.lock.util

import android.graphics.drawable.Drawable

/** Um app instalado com entrada no launcher. */
data class AppEntry(
    val packageName: String,
    val label: String,
    val icon: Drawable?,
)

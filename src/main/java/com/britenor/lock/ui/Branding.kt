/*
 * Draws a text-only brand header and a full-screen frame that places caller content beneath it.
 * BrandedScreen picks one compact flag from the screen height and passes it through CmxWordmark to
 * CmxLogo, so font sizes, paddings and spacings across the header shrink together.
 */
package com.britenor.lock.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Sets "CMX" beside a filled badge reading "SUPPLY"; compact lowers the main font from 34 to 22 sp
 * and also shrinks the badge's font, padding and corner radius.
 */
@Composable
fun CmxLogo(modifier: Modifier = Modifier, compact: Boolean = false) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Text("CMX", color = CmxBrand.White, fontSize = if (compact) 22.sp else 34.sp,
            fontWeight = FontWeight.Light, letterSpacing = 1.sp)
        Spacer(Modifier.width(5.dp))
        Surface(shape = RoundedCornerShape(if (compact) 3.dp else 5.dp), color = CmxBrand.White) {
            Text("SUPPLY", color = CmxBrand.Graphite, fontSize = if (compact) 8.sp else 11.sp,
                fontWeight = FontWeight.Black, letterSpacing = .5.sp,
                modifier = Modifier.padding(horizontal = if (compact) 4.dp else 6.dp, vertical = if (compact) 1.dp else 2.dp))
        }
    }
}

@Composable
fun CmxWordmark(modifier: Modifier = Modifier, compact: Boolean = false) {
    // Centres the logo above an orange "LOCK" line and forwards the compact flag, so both rows
    // switch size together.
    Column(modifier, verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        CmxLogo(compact = compact)
        Spacer(Modifier.height(if (compact) 0.dp else 2.dp))
        Text("LOCK", color = CmxBrand.Orange, fontSize = if (compact) 11.sp else 15.sp,
            fontWeight = FontWeight.Bold, letterSpacing = if (compact) 6.sp else 10.sp)
    }
}

@Composable
fun BrandedScreen(content: @Composable () -> Unit) {
    // Shorter screens get a compact header.
    val compact = LocalConfiguration.current.screenHeightDp < 760
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(if (compact) 10.dp else 28.dp))
        CmxWordmark(compact = compact)
        Spacer(Modifier.height(4.dp))
        // weight(1f) gives content only the height left after the header and spacers, and content
        // is pinned to the top-left.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) { content() }
        Spacer(Modifier.height(if (compact) 8.dp else 20.dp))
    }
}

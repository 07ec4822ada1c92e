/*
 * A numeric PIN entry screen that keeps the typed digits in local state and passes the finished
 * PIN to the caller only through onSubmit. It measures the available height to choose a compact or
 * regular layout, and derives key size, gaps and font sizes from that choice. Each PadKey press
 * edits the pin string. The confirm button clears the pin and submits it once at least
 * MIN_PIN_LENGTH digits are present. While ready is false, every key and the button are disabled
 * and the button shows a spinner.
 */
package com.britenor.lock.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only PinPad enforces these bounds: the key handler stops appending at MAX_PIN_LENGTH, and both
 * the button's enabled flag and its onClick check MIN_PIN_LENGTH.
 */
const val MIN_PIN_LENGTH = 4
// O PIN é numérico, de 4 a 8 dígitos.
const val MAX_PIN_LENGTH = 8

/**
 * Teclado numérico grande que escala com a altura disponível. O PIN é digitado
 * neste teclado virtual, sem abrir o teclado padrão do sistema.
 */
@Composable
fun PinPad(
    title: String,
    subtitle: String?,
    error: String?,
    confirmLabel: String,
    ready: Boolean,
    onSubmit: (String) -> Unit,
    modifier: Modifier = Modifier,
    extra: (@Composable () -> Unit)? = null,
) {
    // The partial PIN lives only here and survives recomposition; the caller never sees it until a
    // submit.
    var pin by remember { mutableStateOf("") }

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // Escala em função da ALTURA disponível, para que tudo caiba sem scroll.
        val compact = maxHeight < 620.dp
        // Reserved height covers the title, PIN preview, error line, confirm button and spacers,
        // so what remains is shared by the four key rows.
        val reserved = if (compact) 230.dp else 280.dp
        val gap = if (compact) 8.dp else 12.dp
        // Divides the leftover height by the four rows and subtracts one gap per row. For example,
        // maxHeight 560dp is compact, giving (560-230)/4-8 = 74.5dp, which is in range. At 400dp,
        // (170/4)-8 = 34.5dp is raised to 44dp. At 700dp, (420/4)-12 = 93dp is capped at 76dp.
        val keySize = ((maxHeight - reserved) / 4 - gap).coerceIn(44.dp, 76.dp)
        // With keys clamped to 44–76dp, only keys of 56dp or more get the larger 23sp label.
        val keyFont = if (keySize >= 56.dp) 23.sp else 18.sp

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                title,
                style = if (compact) MaterialTheme.typography.titleLarge
                else MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center,
            )
            subtitle?.let {
                Spacer(Modifier.height(2.dp))
                Text(it, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(if (compact) 8.dp else 16.dp))

            // Campo PIN: pré-visualização mascarada do que foi digitado.
            Text(
                text = if (pin.isEmpty()) "- - - -" else "●".repeat(pin.length),
                fontSize = if (compact) 26.sp else 34.sp,
                letterSpacing = 6.sp,
            )
            // Altura FIXA para a linha de erro: aparecer/sumir o texto de erro NÃO
            // muda a altura do bloco e, portanto, não desloca os botões.
            Box(
                modifier = Modifier.height(if (compact) 20.dp else 26.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The error comes from the caller and is not cleared by typing; it stays until the
                // caller passes null.
                if (error != null) {
                    Text(
                        error,
                        color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // Every non-digit label needs its own branch in the key handler below; any other label
            // is appended to the PIN as a digit.
            val rows = listOf(
                listOf("1", "2", "3"),
                listOf("4", "5", "6"),
                listOf("7", "8", "9"),
                listOf("C", "0", "←"),
            )
            rows.forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.padding(vertical = gap / 2),
                ) {
                    row.forEach { key ->
                        PadKey(label = key, size = keySize, fontSize = keyFont, enabled = ready) {
                            // dropLast on an empty PIN returns an empty string, so backspace is
                            // harmless. Digits beyond MAX_PIN_LENGTH are ignored without feedback.
                            when (key) {
                                "C" -> pin = ""
                                "←" -> pin = pin.dropLast(1)
                                else -> if (pin.length < MAX_PIN_LENGTH) pin += key
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(if (compact) 10.dp else 16.dp))

            // Botão SEMPRE na mesma posição/altura; o rótulo indica quando habilitar.
            val canSubmit = ready && pin.length >= MIN_PIN_LENGTH
            Button(
                onClick = { val v = pin; if (v.length >= MIN_PIN_LENGTH) { pin = ""; onSubmit(v) } },
                enabled = canSubmit,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                    disabledContentColor = CmxBrand.White,
                ),
                modifier = Modifier.fillMaxWidth().height(56.dp),
            ) {
                // The branch order matters: !ready is tested first, so the spinner replaces the
                // label even when enough digits are typed.
                when {
                    !ready -> CircularProgressIndicator(
                        strokeWidth = 2.dp, modifier = Modifier.size(20.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                    )
                    canSubmit -> Text(
                        confirmLabel,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    else -> Text(
                        "Digite ao menos $MIN_PIN_LENGTH dígitos",
                        fontSize = 15.sp,
                    )
                }
            }

            // The optional caller content sits below the confirm button and is not counted in the
            // reserved height.
            if (extra != null) {
                Spacer(Modifier.height(2.dp))
                extra()
            }
        }
    }

}

/** Tecla circular do teclado, com tamanho e fonte definidos pelo chamador. */
@Composable
private fun PadKey(
    label: String,
    size: Dp,
    fontSize: TextUnit,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Zero content padding keeps the label centred inside the fixed circular size, even at the
    // 44dp minimum.
    FilledTonalButton(
        onClick = onClick,
        enabled = enabled,
        shape = CircleShape,
        contentPadding = PaddingValues(0.dp),
        modifier = Modifier.size(size),
    ) {
        Text(label, fontSize = fontSize)
    }
}

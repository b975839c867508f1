package com.zenvifen.catpayments.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Colores de la marca (los mismos de LoginColors).
private val esquemaCatPay = lightColorScheme(
    primary = Color(0xFF03103F),
    onPrimary = Color.White,
    secondary = Color(0xFF6420F7),
    onSecondary = Color.White,
    background = Color(0xFFF7F5FA),
    surface = Color.White,
    error = Color(0xFFE0523D),
)

/** Tema Material3 de la app, claro, con la paleta de la marca. */
@Composable
fun CatPaymentsTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = esquemaCatPay, content = content)
}

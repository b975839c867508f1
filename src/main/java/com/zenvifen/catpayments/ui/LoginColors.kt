package com.zenvifen.catpayments.ui

import androidx.compose.ui.graphics.Color

// Paleta de colores de la pantalla de login.
internal object LoginColors {
  /**
   * ARGB with full alpha. Ink repeats Purple700, and the teal entries hold violet shades.
   */
  val Purple700 = Color(0xFF03103F)
  val Purple600 = Color(0xFF0B1B55)
  val PurpleAccent = Color(0xFF16296B)
  val Teal500 = Color(0xFF6420F7)
  val Teal600 = Color(0xFF5817ED)
  val Ink = Color(0xFF03103F)
  val InkSoft = Color(0xFF8C8494)
  val InkFaint = Color(0xFFB8AFC2)
  val Error = Color(0xFFE0523D)
  val ErrorBg = Color(0xFFFCE9E5)
}

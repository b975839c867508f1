package com.zenvifen.catpayments.ui

import androidx.compose.ui.graphics.Color

// Paleta de colores de la pantalla de login.
private object LoginColors {
  /**
   * ARGB with full alpha. ink repeats purple700, and the teal entries hold violet shades.
   */
  val purple700 = Color(0xFF03103F)
  val purple600 = Color(0xFF0B1B55)
  val purpleAccent = Color(0xFF16296B)
  val teal500 = Color(0xFF6420F7)
  val teal600 = Color(0xFF5817ED)
  val ink = Color(0xFF03103F)
  val inkSoft = Color(0xFF8C8494)
  val inkFaint = Color(0xFFB8AFC2)
  val error = Color(0xFFE0523D)
  val errorBg = Color(0xFFFCE9E5)
}

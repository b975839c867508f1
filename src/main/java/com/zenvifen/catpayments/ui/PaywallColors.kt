/*
 * Paywall palette of full-alpha ARGB colors; ink holds the same value as purple700.
 */
package com.zenvifen.catpayments.ui

import androidx.compose.ui.graphics.Color

internal object PaywallColors {
  val purple700 = Color(0xFF03103F)
  val purple600 = Color(0xFF0B1B55)
  val purpleAccent = Color(0xFF16296B)
  val teal500 = Color(0xFF6420F7)
  val teal300 = Color(0xFFC4A6FF)
  val ink = Color(0xFF03103F)
  val inkSoft = Color(0xFF8C8494)
}

/*
 * Holds one member's uid, email and role; data-class equality compares all three.
 */
package com.zenvifen.catpayments.data

data class Miembro(
    val uid: String,
    val email: String,
    val role: String
)

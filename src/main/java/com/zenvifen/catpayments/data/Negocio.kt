package com.zenvifen.catpayments.data

/**
 * createdAt is in milliseconds; the free trial is counted from it.
 */
data class Negocio(
    val businessId: String,
    val role: String,
    val createdAt: Long,
    // Suscripción: plan elegido y vencimiento. Sin vencimiento ⇒ solo aplica la prueba.
    val subscriptionPlan: String? = null,
    val subscriptionExpiresAt: Long? = null
)

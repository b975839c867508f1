package com.zenvifen.catpayments.data

import android.net.Uri

// --- Suscripción ---

/** Días gratis para probar la app desde la creación del negocio. */
const val TRIAL_DIAS = 3

const val PLAN_MENSUAL = "mensual"
const val PLAN_ANUAL = "anual"

/**
 * Digits only with no plus sign, as wa.me links expect.
 */
const val NUMERO_WHATSAPP_SOPORTE = "51900000000"

const val MENSAJE_WHATSAPP_MENSUAL = "Hola, quiero suscribirme al plan mensual de CAT Pay. (S/ 29.90 al mes)."
const val MENSAJE_WHATSAPP_ANUAL = "Hola, quiero suscribirme al plan anual de CAT Pay. (S/ 169.90 al año)."
const val MENSAJE_WHATSAPP_GENERICO = "Hola, quiero información sobre los planes de CAT Pay."

/** Canal de contacto de soporte, en texto para mostrar. */
const val CONTACTO_SOPORTE = "WhatsApp +51 900 000 000"

/** Enlace de WhatsApp al soporte con el mensaje ya escrito. */
fun whatsappUrlSoporte(mensaje: String = MENSAJE_WHATSAPP_GENERICO): String =
    "https://wa.me/$NUMERO_WHATSAPP_SOPORTE?text=" + Uri.encode(mensaje)

/** Instante (ms) en que vence la prueba gratuita. */
fun trialTerminaEn(negocio: Negocio): Long = negocio.createdAt + TRIAL_DIAS * DIA_EN_MILIS

/**
 * The comparison is strict, so the trial is already over at the exact end instant.
 */
fun enPeriodoDePrueba(negocio: Negocio): Boolean =
    System.currentTimeMillis() < trialTerminaEn(negocio)

/** ¿Hay una suscripción vigente? */
fun suscripcionActiva(negocio: Negocio): Boolean =
    negocio.subscriptionExpiresAt?.let { System.currentTimeMillis() < it } == true

/** Si el acceso está vigente: durante la prueba o con una suscripción activa. */
fun accesoActivo(negocio: Negocio): Boolean =
    enPeriodoDePrueba(negocio) || suscripcionActiva(negocio)

/** Días que quedan de prueba, contando el día en curso; 0 si ya venció. */
fun diasRestantesDePrueba(negocio: Negocio): Int {
    // For example, 36 hours left gives 1 whole day plus the current one, so 2. With 1 ms left it
    // gives 1.
    val restante = trialTerminaEn(negocio) - System.currentTimeMillis()
    return if (restante <= 0) 0 else ((restante / DIA_EN_MILIS).toInt() + 1)
}

/**
 * A Long literal keeps TRIAL_DIAS * DIA_EN_MILIS in Long arithmetic: 3 days = 259,200,000 ms.
 */
private const val DIA_EN_MILIS = 86_400_000L

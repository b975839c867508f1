package com.zenvifen.catpayments.data

/**
 * Modelo de datos de un Yapeo.
 *
 * ¿Por qué data class?
 * - Guarda los datos.
 * - Kotlin genera automáticamente:
 *   - equals()
 *   - hashCode()
 *   - toString()
 * - Ideal para entidades como Yapeo.
 */
data class Yapeo(
    /** ID único del yapeo */
    val id: String,

    /** Remitente del yapeo */
    val remitente: String,

    /** Monto del yapeo */
    val monto: Double,

    /** Fecha en texto sin procesar */
    val fechaRaw: String,

    /** Hora en texto */
    val hora: String,

    /** Hora como número */
    val horaNumero: Int,

    /** Código de operación */
    val codigo: String?,

    /** Momento de guardado */
    val timestamp: Long,

    /** Mensaje original */
    val mensajeOriginal: String = ""
) {
    /** Primera letra del remitente en mayúscula */
    val inicial: String
        get() = remitente.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
}

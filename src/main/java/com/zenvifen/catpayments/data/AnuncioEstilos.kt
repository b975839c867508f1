package com.zenvifen.catpayments.data

/**
 * Estilos de anuncio para el aviso de un yapeo recibido, con distintas
 * formas de decir el monto y el remitente.
 */

/** Femenina = pitch alto, masculina = pitch bajo. Usado al leer en voz alta. */
const val GENERO_VOZ_FEMENINA = "femenina"
const val GENERO_VOZ_MASCULINA = "masculina"
/**
 * Any string other than GENERO_VOZ_MASCULINA gets the higher pitch of 1.3, which matches this
 * default.
 */
const val GENERO_VOZ_DEFAULT = GENERO_VOZ_FEMENINA

/** Pitch (altura) del TTS según el género elegido (masculino más grave). */
fun pitchPorGenero(generoVoz: String): Float =
    if (generoVoz == GENERO_VOZ_MASCULINA) 0.78f else 1.3f

/**
 * id is the key looked up by estiloAnuncioPorId, while nombre and ejemplo are only for display.
 * formato gets the amount already as text and adds "soles" itself.
 */
data class EstiloAnuncio(
    val id: String,
    val nombre: String,
    val ejemplo: String,
    /** Arma el texto del aviso. Si [remitente] viene vacío o es "Desconocido", omite " de X". */
    val formato: (montoTexto: String, remitente: String?) -> String,
)

/**
 * The first entry in ESTILOS_ANUNCIO takes this id, and it is also what unknown ids fall back to.
 */
const val ESTILO_ANUNCIO_DEFAULT = "yapeado_clasico"

/**
 * Order matters because the first entry is the fallback. For example, the first style's
 * formato("25.50", "Desconocido") gives "Te han yapeado 25.50 soles".
 */
val ESTILOS_ANUNCIO = listOf(
    // Estilo por defecto.
    EstiloAnuncio(
        id = ESTILO_ANUNCIO_DEFAULT,
        nombre = "Clásico",
        ejemplo = "Te han yapeado 25.50 soles de Juan",
        formato = { montoTexto, remitente ->
            if (!remitente.isNullOrBlank() && remitente != "Desconocido") {
                "Te han yapeado $montoTexto soles de $remitente"
            } else {
                "Te han yapeado $montoTexto soles"
            }
        },
    ),
    // "Has recibido".
    EstiloAnuncio(
        id = "recibido_clasico",
        nombre = "Recibido",
        ejemplo = "Has recibido 25.50 soles de Juan",
        formato = { montoTexto, remitente ->
            if (!remitente.isNullOrBlank() && remitente != "Desconocido") {
                "Has recibido $montoTexto soles de $remitente"
            } else {
                "Has recibido $montoTexto soles"
            }
        },
    ),
    // Monto primero.
    EstiloAnuncio(
        id = "monto_primero_yapeado",
        nombre = "Monto primero (yapeado)",
        ejemplo = "25.50 soles yapeados de Juan",
        formato = { montoTexto, remitente ->
            if (!remitente.isNullOrBlank() && remitente != "Desconocido") {
                "$montoTexto soles yapeados de $remitente"
            } else {
                "$montoTexto soles yapeados"
            }
        },
    ),
    // Monto primero + recibido.
    EstiloAnuncio(
        id = "monto_primero_recibido",
        nombre = "Monto primero (recibido)",
        ejemplo = "25.50 soles recibidos de Juan",
        formato = { montoTexto, remitente ->
            if (!remitente.isNullOrBlank() && remitente != "Desconocido") {
                "$montoTexto soles recibidos de $remitente"
            } else {
                "$montoTexto soles recibidos"
            }
        },
    ),
)

/**
 * An unknown or removed id returns the first style instead of failing. The list must never be
 * empty, or first() throws.
 */
fun estiloAnuncioPorId(id: String): EstiloAnuncio =
    ESTILOS_ANUNCIO.firstOrNull { it.id == id } ?: ESTILOS_ANUNCIO.first()

package com.zenvifen.catpayments.data

/**
 * Estilo de voz para los anuncios. [construir] arma el mensaje del anuncio según el estilo elegido.
 */
data class EstiloAnuncio(
    val id: String,
    val titulo: String,
    val ejemplo: String,
    val construir: (monto: String, origen: String) -> String
)

package com.zenvifen.catpayments.data

// Dominio de los correos de usuarios internos.
const val DOMINIO_USUARIO_INTERNO = "@catpayments.local"

package com.zenvifen.catpayments.data

// Los dos roles posibles de una persona dentro de un negocio.
const val ROL_OWNER = "owner"
/**
 * Roles are these exact strings; any other value matches neither role.
 */
const val ROL_WORKER = "worker"

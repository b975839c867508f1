/*
 * Keeps local session state in one private SharedPreferences file: the business id and role, voice
 * announcement settings, and the timestamp of the last notified yapeo. Every getter and setter
 * opens the file through prefs, so callers only need to pass some Context. Setters use apply, so
 * later reads see the new value at once while the disk write runs in the background.
 */
package com.zenvifen.catpayments.data

import android.content.Context
import android.content.SharedPreferences

// --- Caché local de la sesión ---

object SessionCache {
    /**
     * Renaming this file name would leave previously saved values unreadable.
     */
    private const val PREFS = "catpayments_session"
    private const val KEY_BUSINESS_ID = "business_id"
    private const val KEY_ROLE = "role"
    private const val KEY_VOZ_HABILITADA = "voz_habilitada"
    private const val KEY_ESTILO_VOZ = "estilo_voz"
    private const val KEY_GENERO_VOZ = "genero_voz"
    private const val KEY_ULTIMO_NOTIFICADO = "ultimo_yapeo_notificado_ts"

    fun guardar(context: Context, businessId: String, role: String) {
        // Both keys go in one edit, so a reader never sees a new business id paired with an old
        // role.
        prefs(context).edit().putString(KEY_BUSINESS_ID, businessId).putString(KEY_ROLE, role).apply()
    }

    /**
     * Clears every key, so voice settings and the last-notified mark also return to their
     * defaults.
     */
    fun limpiar(context: Context) = prefs(context).edit().clear().apply()

    fun businessId(context: Context): String? = prefs(context).getString(KEY_BUSINESS_ID, null)

    fun role(context: Context): String? = prefs(context).getString(KEY_ROLE, null)

    /**
     * Defaults to true, so announcements stay on until they are explicitly turned off.
     */
    fun vozHabilitada(context: Context): Boolean = prefs(context).getBoolean(KEY_VOZ_HABILITADA, true)

    fun guardarVoz(context: Context, habilitada: Boolean) {
        prefs(context).edit().putBoolean(KEY_VOZ_HABILITADA, habilitada).apply()
    }

    /** Id del estilo de anuncio elegido; por defecto "yapeado_clasico". */
    fun estiloVoz(context: Context): String = prefs(context).getString(KEY_ESTILO_VOZ, ESTILO_ANUNCIO_DEFAULT) ?: ESTILO_ANUNCIO_DEFAULT

    fun guardarEstiloVoz(context: Context, estiloId: String) {
        prefs(context).edit().putString(KEY_ESTILO_VOZ, estiloId).apply()
    }

    /** Género de la voz del anuncio; por defecto "femenina". */
    fun generoVoz(context: Context): String = prefs(context).getString(KEY_GENERO_VOZ, GENERO_VOZ_DEFAULT) ?: GENERO_VOZ_DEFAULT

    fun guardarGeneroVoz(context: Context, generoVoz: String) {
        prefs(context).edit().putString(KEY_GENERO_VOZ, generoVoz).apply()
    }

    /** Marca de tiempo del último yapeo ya notificado; -1 si no hay ninguno. */
    fun ultimoNotificado(context: Context): Long = prefs(context).getLong(KEY_ULTIMO_NOTIFICADO, -1L)

    fun guardarUltimoNotificado(context: Context, timestamp: Long) {
        prefs(context).edit().putLong(KEY_ULTIMO_NOTIFICADO, timestamp).apply()
    }

    /**
     * Going through applicationContext avoids keeping a reference to an Activity.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}

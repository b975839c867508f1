package com.zenvifen.catpayments.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import com.zenvifen.catpayments.data.ESTILO_ANUNCIO_DEFAULT
import com.zenvifen.catpayments.data.GENERO_VOZ_DEFAULT

/**
 * Receiver para probar la voz sin un yapeo real. Lee los extras "monto",
 * "remitente", "estilo", "genero" y "tono" ("ringtone", "alarm" u otro para
 * el tono de notificación).
 */
class VozTestReceiver : BroadcastReceiver() {

    /**
     * Defaults are 25.5, "yapeado_clasico" and "femenina". The remitente may be null.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val monto = intent.getDoubleExtra("monto", 25.5)
        val remitente = intent.getStringExtra("remitente")
        val estiloId = intent.getStringExtra("estilo") ?: ESTILO_ANUNCIO_DEFAULT
        val generoVoz = intent.getStringExtra("genero") ?: GENERO_VOZ_DEFAULT
        val tipoTono = when (intent.getStringExtra("tono")) {
            "ringtone" -> RingtoneManager.TYPE_RINGTONE
            "alarm" -> RingtoneManager.TYPE_ALARM
            else -> RingtoneManager.TYPE_NOTIFICATION
        }
        // Called before announcing so a context is available for the tone. On a cold start the
        // engine is not ready yet, so the announcement waits in pendiente.
        VozAnunciador.inicializar(context.applicationContext)
        VozAnunciador.anunciarYapeo(monto, remitente, estiloId, generoVoz, tipoTono)
    }
}

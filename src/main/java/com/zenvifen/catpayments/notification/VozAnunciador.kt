package com.zenvifen.catpayments.notification

import android.content.Context
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.speech.tts.TextToSpeech
import android.util.Log
import com.zenvifen.catpayments.data.ESTILO_ANUNCIO_DEFAULT
import com.zenvifen.catpayments.data.GENERO_VOZ_DEFAULT
import com.zenvifen.catpayments.data.estiloAnuncioPorId
import com.zenvifen.catpayments.data.pitchPorGenero
import java.util.Locale

/**
 * Anuncia en voz alta cada yapeo recibido, usando el motor TextToSpeech del
 * propio teléfono, precedido por un tono del sistema.
 */
object VozAnunciador {

    private const val TAG = "VozAnunciador"

    private var tts: TextToSpeech? = null
    private var listo = false
    /**
     * There is a single pending slot. A second call before the engine is ready replaces the first
     * announcement.
     */
    private var pendiente: (() -> Unit)? = null
    private var appContext: Context? = null

    /**
     * Seguro de llamar más de una vez: si el motor TTS ya se creó, solo
     * actualiza el contexto guardado.
     */
    fun inicializar(context: Context) {
        appContext = context.applicationContext
        if (tts != null) return
        // The callback runs asynchronously. If it fails, listo stays false and every later
        // announcement only overwrites pendiente.
        tts = TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.setLanguage(Locale("es", "PE"))
                // Un poco más lento que el default (1.0f) para que los números
                // y los nombres se entiendan mejor.
                tts?.setSpeechRate(0.85f)
                listo = true
                // Si justo antes de que terminara de inicializar llegó un yapeo,
                // anunciarlo ahora en vez de perderlo.
                pendiente?.invoke()
                pendiente = null
            } else {
                Log.e(
                    TAG,
                    "No se pudo inicializar el motor de texto a voz (status=$status). " +
                        "Revisa que el dispositivo tenga un motor TTS instalado y " +
                        "configurado en Ajustes > Accesibilidad > Texto a voz."
                )
            }
        }
    }

    fun anunciarYapeo(
        monto: Double,
        remitente: String? = null,
        estiloId: String = ESTILO_ANUNCIO_DEFAULT,
        generoVoz: String = GENERO_VOZ_DEFAULT,
        tipoTono: Int = RingtoneManager.TYPE_NOTIFICATION,
    ) {
        val emitir = {
            val montoTexto = if (monto == monto.toLong().toDouble()) {
                monto.toLong().toString()
            } else {
                String.format(Locale("es", "PE"), "%.2f", monto)
            }
            // El dueño elige el "estilo del anuncio" en Ajustes.
            val texto = estiloAnuncioPorId(estiloId)
                .formato(montoTexto, remitente)
            // Mismo motor TTS, solo cambia el pitch según la voz elegida.
            tts?.setPitch(pitchPorGenero(generoVoz))
            // El tono se reproduce antes de hablar.
            reproducirSonidoNotificacion(tipoTono) {
                speak(texto)
            }
        }
        if (listo) {
            emitir()
        } else {
            Log.w(TAG, "Motor TTS aún no está listo, se encola el anuncio pendiente")
            pendiente = emitir
        }
    }

    private fun speak(texto: String) {
        val resultado = tts?.speak(
            texto,
            TextToSpeech.QUEUE_ADD,
            null,
            "yapeo_${System.currentTimeMillis()}",
        )
        if (resultado != TextToSpeech.SUCCESS) {
            Log.e(TAG, "tts.speak() devolvió error (resultado=$resultado) para: \"$texto\"")
        }
    }

    /**
     * Falls back to speaking immediately without a tone when there is no context, no tone URI, or
     * no player. The player is released before speech starts.
     */
    private fun reproducirSonidoNotificacion(tipoTono: Int, alTerminar: () -> Unit) {
        val context = appContext
        val uri = RingtoneManager.getDefaultUri(tipoTono)
        if (context == null || uri == null) {
            alTerminar()
            return
        }
        val player = MediaPlayer.create(context, uri) ?: run {
            alTerminar()
            return
        }
        player.setOnCompletionListener { mp ->
            mp.release()
            alTerminar()
        }
        player.start()
    }
}

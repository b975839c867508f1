package com.zenvifen.catpayments.notification

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import com.zenvifen.catpayments.data.ROL_OWNER
import com.zenvifen.catpayments.data.SessionCache
import com.zenvifen.catpayments.data.Yapeo
import com.zenvifen.catpayments.data.YapeoStore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Listens to every posted notification but acts only on received-payment texts from the Yape
 * package. Each one is stored under the session's business, shown as a notification, and spoken
 * aloud on the owner's phone.
 */
class NotificationCatcherService : NotificationListenerService() {

    companion object {
        private const val YAPE_PACKAGE = "com.bcp.innovacxion.yapeapp"
        private const val TAG = "NotificationCatcher"
        // En Yape, el remitente y el monto van en el mismo campo ("text"):
        //   "<remitente> te envió un pago por S/ <monto>"
        private val remitenteRegex = Regex("""^(.*?) te envió un pago""")
        /**
         * Accepts "S/" or "S/." followed by spaces or no-break spaces. Commas are allowed only in
         * groups of three. Example: "S/ 1,250.50" captures "1,250.50", which becomes 1250.5 once
         * the commas are removed.
         */
        private val montoRegex = Regex("""S/\.?[\s\u00A0]*([0-9]+(?:,[0-9]{3})*(?:\.[0-9]+)?)""")
        // Código de seguridad: letras y números mezclados, de longitud variable.
        // El grupo 1 captura todo hasta el siguiente carácter que no sea alfanumérico.
        private val codigoRegex = Regex("""seguridad es:\s*([0-9A-Za-z]+)""")
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        super.onNotificationPosted(sbn)
        Log.d(TAG, "onNotificationPosted de ${sbn.packageName}")
        if (sbn.packageName != YAPE_PACKAGE) return

        val context = applicationContext
        // Without a business in the session there is nowhere to store the payment, so it is
        // dropped.
        val businessId = SessionCache.businessId(context) ?: return

        val extras = sbn.notification.extras
        // "android.bigText" is read only when "android.text" is absent.
        val text = extras.getCharSequence("android.text")?.toString()
            ?: extras.getCharSequence("android.bigText")?.toString()

        if (text == null) {
            Log.w(
                TAG,
                "Notificación de Yape sin texto legible, se ignora. extras=" +
                    extras.keySet()
            )
            return
        }
        // El código de seguridad es sensible: nunca se escribe completo a Logcat.
        // Se redacta antes de loguear cualquier parte del texto crudo.
        val textParaLog = codigoRegex.replace(text) { "seguridad es: ***" }
        Log.d(TAG, "packageName=${sbn.packageName} | text=$textParaLog")

        // Solo se guardan notificaciones de PAGO RECIBIDO ("X te envió un pago por S/ N").
        // Si el texto no calza ese patrón (promociones, publicidad, etc.), se ignora.
        val remitente = remitenteRegex.find(text)?.groupValues?.get(1)?.trim()
        if (remitente == null) {
            Log.d(TAG, "No es una notificación de pago recibido (ej. promo/publicidad), se ignora: \"$textParaLog\"")
            return
        }

        val monto = montoRegex.find(text)?.groupValues?.get(1)?.replace(",", "")?.toDoubleOrNull()
        if (monto == null) {
            Log.w(TAG, "No se pudo extraer el monto de: \"$textParaLog\" — yapeo NO guardado")
            return
        }
        // Null when the text has no security code, and stored as null.
        val codigo = codigoRegex.find(text)?.groupValues?.get(1)

        // Id estable derivado de la key de la notificación, sin "/".
        val idEstable = sbn.key.replace("/", "_")
        // One instant feeds fechaRaw, hora, horaNumero and timestamp, so they always agree.
        // Example: at 15:05, horaNumero is 15.
        val ahora = Calendar.getInstance()
        val yapeo = Yapeo(
            id = idEstable,
            remitente = remitente,
            monto = monto,
            fechaRaw = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(ahora.time),
            hora = SimpleDateFormat("h:mm a", Locale("es", "PE"))
                .format(ahora.time),
            horaNumero = ahora.get(Calendar.HOUR_OF_DAY),
            codigo = codigo,
            timestamp = ahora.timeInMillis,
            mensajeOriginal = text,
        )

        Log.i(TAG, "Yapeo capturado: remitente=$remitente monto=$monto id=$idEstable")
        // The payment is stored before the visible notification and the voice announcement, so it
        // is kept even if either of them fails.
        YapeoStore.add(businessId, yapeo)

        YapeoNotificador.mostrar(applicationContext, monto, remitente)

        // Solo el celular del owner anuncia en voz alta.
        if (SessionCache.role(applicationContext) == ROL_OWNER) {
            // Solo anunciar en voz alta si el dueño lo habilitó en Ajustes.
            if (SessionCache.vozHabilitada(applicationContext)) {
                // Speaks only when the role is "owner" and voice is enabled. Style and gender are
                // read fresh on every payment.
                VozAnunciador.anunciarYapeo(
                    monto,
                    remitente,
                    SessionCache.estiloVoz(applicationContext),
                    SessionCache.generoVoz(applicationContext),
                )
            }
        }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        super.onNotificationRemoved(sbn)
        // No se hace nada: el yapeo ya quedó guardado al llegar la notificación.
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        Log.d(TAG, "Listener conectado")
        // Prender el motor de voz apenas el servicio está conectado.
        VozAnunciador.inicializar(applicationContext)
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        Log.d(TAG, "Listener desconectado")
    }
}

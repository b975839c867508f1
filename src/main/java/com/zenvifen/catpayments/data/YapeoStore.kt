/*
 * Keeps a live, newest-first list of one business's yapeos in a Compose state list, fed by a
 * Firestore snapshot listener, and saves each new yapeo as a public document plus a private
 * "privado/detalle" subdocument. Call escuchar before reading yapeos and detener to stop. The
 * listener reads only the public documents, so codigo and mensajeOriginal come back null or empty
 * there; obtenerDetallePrivado fetches them on request.
 */
package com.zenvifen.catpayments.data

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import kotlin.coroutines.cancellation.CancellationException

object YapeoStore {
    val yapeos: SnapshotStateList<Yapeo> = mutableStateListOf()
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
    private var registration: ListenerRegistration? = null
    private var listeningBusinessId: String? = null

    private fun coleccion(businessId: String) =
        db.collection("businesses").document(businessId).collection("yapeos")

    fun escuchar(businessId: String) {
        // Asking again for the same business does nothing, so no second listener is added.
        if (businessId == listeningBusinessId) return
        registration?.remove()
        listeningBusinessId = businessId
        // Clears the list so the previous business's yapeos do not show while the first snapshot
        // loads.
        yapeos.clear()
        registration = coleccion(businessId)
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .addSnapshotListener { snap, _ ->
                if (snap == null) return@addSnapshotListener
                // Each snapshot holds the whole query result, so the list is rebuilt instead of
                // merged. A null snapshot leaves the list as it was.
                yapeos.clear()
                snap.documents.forEach { doc -> toYapeo(doc)?.let { yapeos.add(it) } }
            }
    }

    fun detener() {
        registration?.remove()
        registration = null
        listeningBusinessId = null
        yapeos.clear()
    }

    /**
     * The batch writes both documents together or neither. An existing id is overwritten. The
     * commit is not awaited.
     */
    fun add(businessId: String, yapeo: Yapeo) {
        val docRef = coleccion(businessId).document(yapeo.id)
        val privadoRef = docRef.collection("privado").document("detalle")
        db.batch()
            .set(docRef, toMapPublico(yapeo))
            .set(privadoRef, toMapPrivado(yapeo))
            .commit()
    }

    suspend fun obtenerDetallePrivado(businessId: String, yapeoId: String): Pair<String?, String> {
        return try {
            val doc = coleccion(businessId).document(yapeoId).collection("privado").document("detalle").get().awaitResult()
            Pair(doc.getString("codigo"), doc.getString("mensajeOriginal") ?: "")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed read returns the same value as a missing detail document.
            Pair(null, "")
        }
    }

    private fun toMapPublico(yapeo: Yapeo): Map<String, Any> = mapOf(
        "id" to yapeo.id,
        "remitente" to yapeo.remitente,
        "monto" to yapeo.monto,
        "fechaRaw" to yapeo.fechaRaw,
        "hora" to yapeo.hora,
        "horaNumero" to yapeo.horaNumero,
        "timestamp" to yapeo.timestamp
    )

    private fun toMapPrivado(yapeo: Yapeo): Map<String, Any?> = mapOf(
        "codigo" to yapeo.codigo,
        "mensajeOriginal" to yapeo.mensajeOriginal
    )

    /**
     * Returns null if any required field is missing or has the wrong type. horaNumero is read as a
     * Long and cut to an Int.
     */
    private fun toYapeo(doc: DocumentSnapshot): Yapeo? {
        val id = doc.getString("id") ?: return null
        val remitente = doc.getString("remitente") ?: return null
        val monto = doc.getDouble("monto") ?: return null
        val fechaRaw = doc.getString("fechaRaw") ?: return null
        val hora = doc.getString("hora") ?: return null
        val horaNumero = doc.getLong("horaNumero")?.toInt() ?: return null
        val timestamp = doc.getLong("timestamp") ?: return null
        return Yapeo(id, remitente, monto, fechaRaw, hora, horaNumero,
            codigo = doc.getString("codigo"),
            timestamp = timestamp,
            mensajeOriginal = doc.getString("mensajeOriginal") ?: "")
    }
}

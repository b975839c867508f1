package com.zenvifen.catpayments.data

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

// Dominio de los correos de usuarios internos.
const val DOMINIO_USUARIO_INTERNO = "@catpayments.local"

/**
 * Todo el acceso a datos compartidos (negocios, miembros, trabajadores) vive aquí,
 * centralizado. Usa UIDs como identificador interno.
 *
 * Estructura en Firestore:
 *   businesses/{businessId}            → name, ownerUid, plan, createdAt
 *   businesses/{businessId}/members/{uid} → email, role ("owner"/"worker"), joinedAt
 *   users/{uid}                        → businessId, role, email
 *
 * Jerarquía:
 *   owner → crea su negocio la primera vez que entra.
 *   worker → el owner crea su cuenta desde la app.
 */
object BusinessRepository {

    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    private fun businesses() = db.collection("businesses")
    private fun users() = db.collection("users")
    private fun members(businessId: String) = businesses().document(businessId).collection("members")

    /**
     * Garantiza que el usuario actual tenga todo listo:
     * - Si ya tiene users/{uid}: devuelve su negocio y rol.
     * - Si no: le crea un negocio nuevo (es owner) y lo enlaza.
     */
    suspend fun resolverNegocio(): Negocio {
        val user = auth.currentUser ?: error("No hay sesión activa")
        val uid = user.uid
        // The email is lowercased so the same address is always stored the same way.
        val email = user.email?.lowercase() ?: error("La cuenta no tiene correo")

        val existing = users().document(uid).get().awaitResult()
        if (existing.exists()) {
            // This throws if the users doc exists but lacks businessId or role.
            return negocioDesde(existing.getString("businessId")!!, existing.getString("role")!!)
        }

        // Primera vez: crear negocio propio, rol owner.
        val negocioRef = businesses().document()
        val ahora = System.currentTimeMillis()

        negocioRef.set(
            mapOf(
                "ownerUid" to uid,
                "name" to email,
                "plan" to "free",
                "createdAt" to ahora,
            )
        ).awaitResult()

        members(negocioRef.id).document(uid).set(
            mapOf("email" to email, "role" to ROL_OWNER, "joinedAt" to ahora)
        ).awaitResult()

        // users/{uid} is written last. If any earlier write fails, the next call finds no users
        // doc and creates a fresh business again.
        users().document(uid).set(
            mapOf("businessId" to negocioRef.id, "role" to ROL_OWNER, "email" to email)
        ).awaitResult()

        return Negocio(negocioRef.id, ROL_OWNER, ahora)
    }

    private suspend fun negocioDesde(businessId: String, role: String): Negocio {
        val doc = businesses().document(businessId).get().awaitResult()
        return Negocio(
            businessId = businessId,
            role = role,
            createdAt = doc.getLong("createdAt") ?: System.currentTimeMillis(),
            subscriptionPlan = doc.getString("subscriptionPlan"),
            subscriptionExpiresAt = doc.getLong("subscriptionExpiresAt"),
        )
    }

    /**
     * Crea una cuenta de trabajador.
     * Como crear una cuenta con Firebase Auth de cliente inicia sesión con esa cuenta nueva,
     * se hace desde una "app secundaria" temporal para no tocar la sesión principal.
     */
    suspend fun crearTrabajador(
        context: Context,
        businessId: String,
        username: String,
        password: String,
    ): String {
        // Input is trimmed, lowercased and stripped to a-z, 0-9, '.', '_' and '-'. For example, "
        // Ana.Pérez! " becomes "ana.prez".
        val usuarioLimpio = username.trim().lowercase().replace(Regex("[^a-z0-9._-]"), "")
        require(usuarioLimpio.isNotBlank()) { "Elegí un nombre de usuario válido (letras/números)." }
        val correoInterno = "$usuarioLimpio$DOMINIO_USUARIO_INTERNO"

        val opciones = FirebaseApp.getInstance().options
        // Each call gets its own app name from the current time, because initializeApp rejects a
        // name that is already in use.
        val nombreTemp = "worker_creation_${System.currentTimeMillis()}"
        val appTemporal = FirebaseApp.initializeApp(context, opciones, nombreTemp)
        val authTemporal = FirebaseAuth.getInstance(appTemporal)

        try {
            // The secondary app gets signed in as the new account, so the main app's session stays
            // on the owner.
            val resultado = authTemporal.createUserWithEmailAndPassword(correoInterno, password).awaitResult()
            val nuevoUid = resultado.user?.uid ?: error("No se pudo crear la cuenta")

            members(businessId).document(nuevoUid).set(
                mapOf("email" to correoInterno, "role" to ROL_WORKER, "joinedAt" to System.currentTimeMillis())
            ).awaitResult()

            users().document(nuevoUid).set(
                mapOf("businessId" to businessId, "role" to ROL_WORKER, "email" to correoInterno)
            ).awaitResult()
        } finally {
            // Limpieza SIEMPRE (éxito o error): signOut y borrar la app temporal.
            authTemporal.signOut()
            // Runs whether or not creation succeeded, so a failed attempt leaves no extra app
            // behind.
            appTemporal.delete()
        }
        return usuarioLimpio
    }

    suspend fun quitarTrabajador(businessId: String, uid: String) {
        members(businessId).document(uid).delete().awaitResult()
    }

    /** Escucha en tiempo real la lista de miembros (para la sección de trabajadores). */
    fun escucharMiembros(businessId: String, onChange: (List<Miembro>) -> Unit): ListenerRegistration =
        members(businessId).addSnapshotListener { snapshot, _ ->
            if (snapshot == null) return@addSnapshotListener
            // Member docs missing email or role are left out of the list instead of failing it.
            val lista = snapshot.documents.mapNotNull { doc ->
                val email = doc.getString("email") ?: return@mapNotNull null
                val role = doc.getString("role") ?: return@mapNotNull null
                Miembro(doc.id, email, role)
            }
            onChange(lista)
        }
}

// Stand-in for Firebase Auth, which no registry here serves: a small in-process sign-in service with only the
// members this app calls. Accounts (email and password) live in one store shared by every FirebaseApp, which
// stands for the server; each FirebaseApp has its own signed-in user. Results come as real play-services Tasks.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import java.util.UUID

class FirebaseUser internal constructor(val uid: String, val email: String?)

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private class Cuenta(val password: String, val user: FirebaseUser)

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    private val listeners = mutableListOf<AuthStateListener>()

    /** Called once with the current state, then on every change of user; always on the main thread. */
    fun addAuthStateListener(listener: AuthStateListener) {
        synchronized(listeners) { listeners += listener }
        main.post { if (synchronized(listeners) { listener in listeners }) listener.onAuthStateChanged(this) }
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        synchronized(listeners) { listeners -= listener }
    }

    /**
     * This task is already complete when returned, while Firebase Auth's complete later. Failures
     * are plain FirebaseException rather than Firebase's FirebaseAuthException subclasses.
     */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = responder {
        val clave = email.trim().lowercase()
        if (!EMAIL.matches(clave)) throw FirebaseException("El correo no tiene un formato válido.")
        if (password.length < 6) throw FirebaseException("La contraseña debe tener al menos 6 caracteres.")
        val user = synchronized(cuentas) {
            if (clave in cuentas) throw FirebaseException("Ya existe una cuenta con ese correo.")
            FirebaseUser(UUID.randomUUID().toString().replace("-", ""), clave).also { cuentas[clave] = Cuenta(password, it) }
        }
        cambiarUsuario(user)
        AuthResult(user)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = responder {
        val cuenta = synchronized(cuentas) { cuentas[email.trim().lowercase()] }
            ?: throw FirebaseException("No hay ninguna cuenta con ese correo.")
        if (cuenta.password != password) throw FirebaseException("La contraseña es incorrecta.")
        cambiarUsuario(cuenta.user)
        AuthResult(cuenta.user)
    }

    fun signOut() = cambiarUsuario(null)

    private fun cambiarUsuario(user: FirebaseUser?) {
        val cambio = currentUser?.uid != user?.uid
        currentUser = user
        if (cambio) main.post { synchronized(listeners) { listeners.toList() }.forEach { it.onAuthStateChanged(this) } }
    }

    private fun <T> responder(trabajo: () -> T): Task<T> =
        try { Tasks.forResult(trabajo()) } catch (e: Exception) { Tasks.forException(e) }

    companion object {
        private val EMAIL = Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""")
        private val main = Handler(Looper.getMainLooper())
        private val cuentas = mutableMapOf<String, Cuenta>()
        private val instancias = mutableMapOf<String, FirebaseAuth>()

        @JvmStatic
        fun getInstance(): FirebaseAuth = getInstance(FirebaseApp.getInstance())

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseAuth =
            synchronized(instancias) { instancias.getOrPut(app.name) { FirebaseAuth() } }
    }
}

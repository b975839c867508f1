package com.zenvifen.catpayments

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import kotlin.system.exitProcess

/**
 * Starts the app in Robolectric, the host here: does the host's part (the manifest's providers, the launch of
 * MainActivity, the main looper) and prints the texts of the first screen. README: how to run it.
 */
@RunWith(AndroidJUnit4::class)
class Arrancar {
    @get:Rule
    val pantalla = createEmptyComposeRule()

    @Test
    fun app() {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        ActivityScenario.launch(MainActivity::class.java)
        pantalla.waitForIdle()
        fun textos(nodo: SemanticsNode): List<String> =
            nodo.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + nodo.children.flatMap(::textos)
        textos(pantalla.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val resultado = JUnitCore.runClasses(Arrancar::class.java)
            resultado.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (resultado.wasSuccessful()) 0 else 1)
        }
    }
}

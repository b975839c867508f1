/*
 * Tests construirFilas: its group headers (title, total, count) in week, month and day modes, and
 * whether item rows show their own date.
 */
package com.zenvifen.catpayments.ui

import com.zenvifen.catpayments.data.Yapeo
import org.junit.Assert.assertEquals
import org.junit.Test

class AgrupacionTest {
    /**
     * The id joins date and amount, so rows in one test never share it.
     */
    private fun yapeo(fecha: String, monto: Double) = Yapeo(fecha + monto, "Ana", monto, fecha, "9:00 a. m.", 9, null, 0L)

    private fun encabezados(yapeos: List<Yapeo>, modo: String) =
        construirFilas(yapeos, modo).filterIsInstance<ListRow.GrupoHeader>().map { listOf(it.titulo, it.total, it.count) }

    @Test
    fun elDomingoCierraLaSemanaQueEmpezoElLunesAnterior() {
        // 1 Jun 2026 is a Monday, so 31 May, a Sunday, closes the week that began Monday 25 May:
        // 2.0 + 3.5 = 5.50 over 2 yapeos.
        val yapeos = listOf(yapeo("2026-06-01", 1.0), yapeo("2026-05-31", 2.0), yapeo("2026-05-25", 3.5))
        assertEquals(
            listOf(
                listOf("Semana del 1 jun al 7 jun", "S/ 1.00", "1 yapeo"),
                listOf("Semana del 25 may al 31 may", "S/ 5.50", "2 yapeos"),
            ),
            encabezados(yapeos, "semana"),
        )
        // In week mode every item shows its date, as one group spans several days; in day mode,
        // below, none does.
        assertEquals(true, construirFilas(yapeos, "semana").filterIsInstance<ListRow.ItemRow>().all { it.mostrarFecha })
    }

    @Test
    fun elMesAgrupaPorAnioYMesYElDiaPorFecha() {
        // The same month in two years gives two groups: May 2026 sums 2.0 + 3.0 = 5.00, while May
        // 2025 keeps its 1.00.
        val yapeos = listOf(yapeo("2026-06-01", 4.0), yapeo("2026-05-31", 2.0), yapeo("2026-05-01", 3.0), yapeo("2025-05-20", 1.0))
        assertEquals(
            listOf(
                listOf("Junio 2026", "S/ 4.00", "1 yapeo"),
                listOf("Mayo 2026", "S/ 5.00", "2 yapeos"),
                listOf("Mayo 2025", "S/ 1.00", "1 yapeo"),
            ),
            encabezados(yapeos, "mes"),
        )
        assertEquals(listOf("1 de Junio, 2026", "31 de Mayo, 2026", "1 de Mayo, 2026", "20 de Mayo, 2025"),
            encabezados(yapeos, "dia").map { it[0] })
        assertEquals(false, construirFilas(yapeos, "dia").filterIsInstance<ListRow.ItemRow>().any { it.mostrarFecha })
    }
}

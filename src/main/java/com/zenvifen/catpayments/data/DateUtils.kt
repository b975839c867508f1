package com.zenvifen.catpayments.data

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Herramientas para trabajar con fechas sin complicarse con librerías externas.
 * Todas las fechas van en texto con formato "yyyy-MM-dd" (ejemplo: "2026-05-30").
 * Ese formato es el que ordena bien cuando lo comparamos como texto.
 */
object DateUtils {

    // Formato interno con el que guardamos las fechas.
    private const val PATTERN = "yyyy-MM-dd"

    private val meses = arrayOf(
        "Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio",
        "Julio", "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"
    )
    private val mesesCortos = arrayOf(
        "ene", "feb", "mar", "abr", "may", "jun",
        "jul", "ago", "sep", "oct", "nov", "dic"
    )

    // SimpleDateFormat no es "seguro para hilos", por eso creamos uno nuevo
    // cada vez en vez de guardarlo como variable fija. Locale.US keeps ASCII digits on every device.
    private fun formatter() = SimpleDateFormat(PATTERN, Locale.US)

    // Convierte un texto "yyyy-MM-dd" a un Calendar (reloj/fecha manejable).
    private fun parse(fechaIso: String): Calendar =
        Calendar.getInstance().apply { time = formatter().parse(fechaIso)!! }

    // Convierte un Calendar de vuelta a texto "yyyy-MM-dd".
    private fun format(cal: Calendar): String = formatter().format(cal.time)

    /** Fecha de hoy (la del celular), en formato "yyyy-MM-dd". */
    fun hoy(): String = format(Calendar.getInstance())

    /** Suma (o resta si es negativo) "dias" días a una fecha. */
    fun sumarDias(fechaIso: String, dias: Int): String {
        // parse throws for text not in yyyy-MM-dd. Calendar rolls months and years over, e.g.
        // "2026-05-30" plus 3 gives "2026-06-02".
        val cal = parse(fechaIso)
        cal.add(Calendar.DATE, dias)
        return format(cal)
    }

    /** Devuelve el lunes de la semana donde cae la fecha dada. */
    fun lunesDeLaSemana(fechaIso: String): String {
        val cal = parse(fechaIso)
        // En Java, el domingo=1 y el lunes=2; así que calculamos cuántos
        // días "retroceder" para caer siempre en lunes.
        val diaSemana = cal.get(Calendar.DAY_OF_WEEK)
        // Sunday counts as the end of the week, not its start. For example, Sunday "2026-05-31"
        // goes back 6 days to "2026-05-25", and a Wednesday (4) goes back 2 - 4 = -2 days.
        val retroceder = if (diaSemana == Calendar.SUNDAY) -6 else 2 - diaSemana
        cal.add(Calendar.DATE, retroceder)
        return format(cal)
    }

    /** Domingo de la misma semana (el día que cierra la semana). */
    fun domingoDeLaSemana(fechaIso: String): String = sumarDias(lunesDeLaSemana(fechaIso), 6)

    /** Primer día del mes al que pertenece la fecha. */
    fun primerDiaMes(fechaIso: String): String = fechaIso.substring(0, 8) + "01"

    /** Último día del mes al que pertenece la fecha. */
    fun ultimoDiaMes(fechaIso: String): String {
        val cal = parse(fechaIso)
        // getActualMaximum handles month lengths and leap years, e.g. "2028-02-10" gives
        // "2028-02-29".
        cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE))
        return format(cal)
    }

    /** Formato corto para mostrar: "30 may" en vez de "2026-05-30". */
    fun formatearFechaCorta(fechaIso: String): String {
        val partes = fechaIso.split("-")
        // The split is positional and assumes exactly yyyy-MM-dd. toInt drops leading zeros, and
        // the month index is 1-based, so "2026-05-30" gives "30 may".
        val dia = partes[2].toInt()
        val mes = mesesCortos[partes[1].toInt() - 1]
        return "$dia $mes"
    }

    /** Formato largo para mostrar: "30 de Mayo, 2026". */
    fun formatearFechaLarga(fechaIso: String): String {
        val partes = fechaIso.split("-")
        val dia = partes[2].toInt()
        val mes = meses[partes[1].toInt() - 1]
        val anio = partes[0]
        return "$dia de $mes, $anio"
    }

    /**
     * Devuelve una "clave" que identifica el grupo al que pertenece la fecha,
     * según el modo elegido. Así todas las ventas del mismo día (o semana,
     * o mes) quedan con la misma clave y las podemos juntar.
     */
    fun claveGrupo(fechaIso: String, modo: String): String = when (modo) {
        "semana" -> lunesDeLaSemana(fechaIso)   // ej: "2026-05-25" (su lunes)
        "mes" -> fechaIso.substring(0, 7)       // ej: "2026-05"
        else -> fechaIso                        // "dia": la misma fecha
    }

    /** Texto bonito (encabezado) para mostrarle a una clave de grupo. */
    fun encabezadoGrupo(clave: String, modo: String): String = when (modo) {
        "semana" -> {
            // Here clave is the Monday from claveGrupo, so the header spans Monday to Sunday, e.g.
            // "Semana del 25 may al 31 may".
            val domingo = domingoDeLaSemana(clave)
            "Semana del ${formatearFechaCorta(clave)} al ${formatearFechaCorta(domingo)}"
        }
        "mes" -> {
            // A month key has no day, so it can't go through formatearFechaLarga. For example,
            // "2026-05" gives "Mayo 2026".
            val partes = clave.split("-")   // clave = "yyyy-MM"
            "${meses[partes[1].toInt() - 1]} ${partes[0]}"
        }
        else -> formatearFechaLarga(clave)
    }
}

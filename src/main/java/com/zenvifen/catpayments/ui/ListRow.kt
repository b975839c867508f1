/*
 * Row types for one list: date, shift and group headers carrying preformatted strings, plus yapeo
 * items optionally showing their date.
 */
package com.zenvifen.catpayments.ui

import com.zenvifen.catpayments.data.Yapeo

internal sealed class ListRow {
  data class FechaHeader(val texto: String) : ListRow()
  data class TurnoHeader(val texto: String) : ListRow()
  data class GrupoHeader(val titulo: String, val total: String, val count: String) : ListRow()
  data class ItemRow(val yapeo: Yapeo, val mostrarFecha: Boolean) : ListRow()
}

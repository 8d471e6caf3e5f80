/*
 * Editable profile values, each defaulting to empty, with an optional id.
 */
package dev.fenvabex.scanner.ui

import java.util.UUID

internal data class PaperlessProfileDraft(
    val id: UUID? = null,
    val name: String = "",
    val baseUrl: String = "",
    val token: String = "",
)

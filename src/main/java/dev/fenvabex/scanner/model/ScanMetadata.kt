/*
 * Holds typed scan metadata; a null date, correspondent or document type means unset.
 */
package dev.fenvabex.scanner.model

import java.time.LocalDate

data class ScanMetadata(
    val title: String = "",
    val documentDate: LocalDate? = null,
    val correspondent: String? = null,
    val documentType: String? = null,
    val tags: Set<String> = emptySet(),
)

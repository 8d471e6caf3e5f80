/*
 * Turns a user title and optional ISO date into export file names. sanitize strips accents,
 * replaces reserved and control characters with dashes, collapses space and dash runs, trims, and
 * caps the length. jpeg reuses the pdf name as its base.
 */
package dev.fenvabex.scanner.export

import java.text.Normalizer

/** Produces platform-safe document and page names from user-provided titles. */
object DocumentFileName {
    private const val MaxTitleLength = 100
    private val IsoDate = Regex("""[0-9]{4}-[0-9]{2}-[0-9]{2}""")
    private val InvalidCharacters = Regex("""[\\/:*?"<>|\p{Cc}]""")
    private val MultipleSpaces = Regex("""\s+""")
    private val MultipleDashes = Regex("""-{2,}""")

    fun pdf(title: String, date: String): String {
        val cleanTitle = sanitize(title).ifBlank { "Document" }
        val cleanDate = date.trim()
        val parts = buildList {
            // A date not shaped like yyyy-MM-dd is dropped rather than sanitized, so the name
            // holds only the title.
            if (IsoDate.matches(cleanDate)) add(cleanDate)
            add(cleanTitle)
        }
        return "${parts.joinToString(" - ")}.pdf"
    }

    fun jpeg(title: String, date: String, pageNumber: Int, pageCount: Int): String {
        val base = pdf(title, date).removeSuffix(".pdf")
        // Only multi-page exports get a suffix: page 3 of 5 gives " - page-03", while page 120
        // stays "120".
        val suffix = if (pageCount > 1) " - page-${pageNumber.toString().padStart(2, '0')}" else ""
        return "$base$suffix.jpg"
    }

    private fun sanitize(value: String): String {
        val withoutDiacritics = Normalizer.normalize(value.trim(), Normalizer.Form.NFD)
            .replace(Regex("""\p{M}+"""), "")
        return withoutDiacritics
            .replace(InvalidCharacters, "-")
            .replace(MultipleSpaces, " ")
            .replace(MultipleDashes, "-")
            .trim(' ', '-', '.')
            .take(MaxTitleLength)
    }
}

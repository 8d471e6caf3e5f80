/*
 * Turns typed French date text into a LocalDate, or null when nothing fits. Input is normalized
 * first, then checked for the words for today and yesterday, then tried as ISO, as day/month/year
 * numbers and as a French month-name date, in that order.
 */
package dev.fenvabex.scanner.metadata

import java.text.Normalizer
import java.time.DateTimeException
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

object FrenchDateParser {
    /**
     * STRICT resolving rejects impossible dates such as 31/2/2024 instead of adjusting them.
     */
    private val numericFormat = DateTimeFormatter.ofPattern("d/M/uuuu").withResolverStyle(ResolverStyle.STRICT)

    private val months = mapOf(
        "janvier" to 1,
        "fevrier" to 2,
        "mars" to 3,
        "avril" to 4,
        "mai" to 5,
        "juin" to 6,
        "juillet" to 7,
        "aout" to 8,
        "septembre" to 9,
        "octobre" to 10,
        "novembre" to 11,
        "decembre" to 12,
    )

    /**
     * Matches normalized forms like "1er mars 2024" or "14 juillet 2023".
     */
    private val DATE_WITH_MONTH = Regex("""(1er|[0-9]{1,2}) ([a-z]+) ([0-9]{4})""")

    fun parse(value: String, today: LocalDate = LocalDate.now()): LocalDate? {
        val normalized = normalize(value)
        if (normalized.isBlank()) {
            return null
        }

        return when (normalized) {
            "aujourd'hui", "aujourdhui" -> today
            "hier" -> today.minusDays(1)
            else -> {
                // The first non-null result wins, so "2024-03-05" never reaches the later parsers.
                normalized.parseIso() ?: normalized.parseNumeric() ?: normalized.parseWithFrenchMonth()
            }
        }
    }

    // Lowercases, strips diacritics and collapses whitespace so month names match the table.
    private fun normalize(value: String): String {
        val lower = value.trim().lowercase()
        return Normalizer.normalize(lower, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .replace(Regex("\\s+"), " ")
    }

    private fun String.parseIso(): LocalDate? = runCatching { LocalDate.parse(this) }.getOrNull()

    private fun String.parseNumeric(): LocalDate? = runCatching {
        LocalDate.parse(this, numericFormat)
    }.getOrNull()

    private fun String.parseWithFrenchMonth(): LocalDate? {
        val match = DATE_WITH_MONTH.matchEntire(this) ?: return null
        // "1er" means the first of the month; day ranges are left to LocalDate.of.
        val day = match.groupValues[1].let { if (it == "1er") 1 else it.toIntOrNull() } ?: return null
        val month = months[match.groupValues[2]] ?: return null
        val year = match.groupValues[3].toIntOrNull() ?: return null
        // A date like "31 avril 2024" makes LocalDate.of throw, which is returned as null.
        return try {
            LocalDate.of(year, month, day)
        } catch (e: DateTimeException) {
            null
        }
    }
}

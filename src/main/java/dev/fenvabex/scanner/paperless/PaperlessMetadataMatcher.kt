/*
 * Fuzzy-matches spoken text against known metadata values. Input and candidate names are first
 * normalized, then scored with the best of three similarity measures. Only candidates at or above
 * 0.55 are kept, and at most three of them. The top one becomes an automatic pick only if it
 * scores at least 0.92 and leads the runner-up by 0.08 or more. splitTags breaks one spoken phrase
 * into separate tag strings that can each be matched.
 */
package dev.fenvabex.scanner.paperless

import java.text.Normalizer
import java.util.Locale
import kotlin.math.max

object PaperlessMetadataMatcher {
    private const val AUTOMATIC_THRESHOLD = 0.92
    /**
     * Containment alone scores 0.86, so it can reach this level but never the automatic one.
     */
    private const val SUGGESTION_THRESHOLD = 0.55

    fun match(spokenValue: String, values: List<PaperlessMetadataValue>): MetadataMatch {
        val spoken = normalize(spokenValue)
        // Input that is only punctuation or symbols normalizes to blank and gets no suggestions.
        if (spoken.isBlank()) return MetadataMatch(spokenValue, null, emptyList())
        // Equal scores are ordered by name so the ranking is deterministic.
        val suggestions =
            values.map { value -> MetadataSuggestion(value, similarity(spoken, normalize(value.name))) }
                .filter { it.score >= SUGGESTION_THRESHOLD }
                .sortedWith(compareByDescending<MetadataSuggestion> { it.score }.thenBy { it.value.name })
                .take(3)
        val first = suggestions.firstOrNull()
        val second = suggestions.getOrNull(1)
        // Only pick automatically when the best match is strong and clearly ahead of the runner-up.
        val automatic =
            first?.takeIf { suggestion ->
                suggestion.score >= AUTOMATIC_THRESHOLD && (second == null || suggestion.score - second.score >= 0.08)
            }?.value
        // For example, top scores of 0.95 and 0.90 differ by only 0.05, so there is no automatic
        // pick.
        return MetadataMatch(spokenValue.trim(), automatic, suggestions)
    }

    /**
     * For example, "Impots et Banque; banque" becomes ["Impots", "Banque"]. "et" and "puis" only
     * separate tags when surrounded by whitespace. Duplicates are compared in normalized form, and
     * the first spelling is kept.
     */
    fun splitTags(spokenValue: String): List<String> =
        spokenValue
            .replace(Regex("\\s+(?:et|puis)\\s+", RegexOption.IGNORE_CASE), ",")
            .split(',', ';')
            .map(String::trim)
            .filter(String::isNotBlank)
            .distinctBy(::normalize)

    /**
     * For example, "Électricité-EDF" becomes "electricite edf": accents are stripped after NFD
     * decomposition, and runs of anything other than letters and digits collapse to one space.
     */
    internal fun normalize(value: String): String =
        Normalizer.normalize(value.lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .replace(Regex("[^\\p{L}\\p{Nd}]+"), " ")
            .trim()
            .replace(Regex("\\s+"), " ")

    // Best of edit-distance ratio, token overlap and containment.
    private fun similarity(left: String, right: String): Double {
        if (left == right) return 1.0
        if (left.isBlank() || right.isBlank()) return 0.0
        // For example, "facture" against "factures" has distance 1 over length 8, giving 0.875.
        val edit = 1.0 - levenshtein(left, right).toDouble() / max(left.length, right.length)
        val leftTokens = left.split(' ').toSet()
        val rightTokens = right.split(' ').toSet()
        // This is Jaccard overlap: shared words divided by all distinct words of both strings.
        val overlap = leftTokens.intersect(rightTokens).size.toDouble() / leftTokens.union(rightTokens).size
        val contains = if (left.contains(right) || right.contains(left)) 0.86 else 0.0
        return max(edit, max(overlap, contains))
    }

    /**
     * Keeps only two rows. "row" holds the distances from the current prefix of left to every
     * prefix of right, and its last cell is the full distance.
     */
    private fun levenshtein(left: String, right: String): Int {
        var row = IntArray(right.length + 1) { it }
        for (leftIndex in left.indices) {
            val next = IntArray(right.length + 1)
            next[0] = leftIndex + 1
            for (rightIndex in right.indices) {
                val substitution = row[rightIndex] + if (left[leftIndex] == right[rightIndex]) 0 else 1
                next[rightIndex + 1] = minOf(row[rightIndex + 1] + 1, next[rightIndex] + 1, substitution)
            }
            row = next
        }
        return row.last()
    }
}

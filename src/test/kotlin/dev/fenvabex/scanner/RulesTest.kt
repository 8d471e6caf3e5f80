package dev.fenvabex.scanner

import dev.fenvabex.scanner.export.DocumentFileName
import dev.fenvabex.scanner.metadata.FrenchDateParser
import dev.fenvabex.scanner.paperless.PaperlessMetadataMatcher
import dev.fenvabex.scanner.paperless.PaperlessMetadataValue
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RulesTest {
    @Test
    fun frenchDateParserRules() {
        val today = LocalDate.of(2026, 10, 15)
        val expected = mapOf(
            "2024-03-05" to LocalDate.of(2024, 3, 5),
            "5/3/2024" to LocalDate.of(2024, 3, 5),
            "05/03/2024" to LocalDate.of(2024, 3, 5),
            "15 octobre 2026" to LocalDate.of(2026, 10, 15),
            "1er mars 2024" to LocalDate.of(2024, 3, 1),
            " 15  Août 2023 " to LocalDate.of(2023, 8, 15),
            "Aujourd'hui" to today,
            "hier" to today.minusDays(1),
        )
        expected.forEach { (text, date) -> assertEquals(text, date, FrenchDateParser.parse(text, today)) }
        listOf("", "31 avril 2024", "30/02/2024", "15 brumaire 2024", "demain").forEach {
            assertNull(it, FrenchDateParser.parse(it, today))
        }
    }

    @Test
    fun documentFileNameRules() {
        assertEquals("2024-03-01 - Facture electricite.pdf", DocumentFileName.pdf(" Facture  électricité ", "2024-03-01"))
        assertEquals("a-b-c.pdf", DocumentFileName.pdf("a/b:c*?", ""))
        assertEquals("Document.pdf", DocumentFileName.pdf("???", ""))
        assertEquals("Facture.pdf", DocumentFileName.pdf("Facture", "1er mars 2024"))
        assertEquals("2024-03-01 - Facture - page-03.jpg", DocumentFileName.jpeg("Facture", "2024-03-01", 3, 12))
        assertEquals("2024-03-01 - Facture.jpg", DocumentFileName.jpeg("Facture", "2024-03-01", 1, 1))
    }

    @Test
    fun metadataMatcherRules() {
        val edf = PaperlessMetadataValue(1, "Électricité de France")
        val orange = PaperlessMetadataValue(2, "Orange")
        assertEquals(edf, PaperlessMetadataMatcher.match("electricite de france", listOf(edf, orange)).automatic)
        val facture = PaperlessMetadataValue(3, "Facture EDF")
        assertEquals(facture, PaperlessMetadataMatcher.match("EDF facture", listOf(facture, orange)).automatic)

        val energy = listOf(PaperlessMetadataValue(4, "Énergie 2023"), PaperlessMetadataValue(5, "Énergie 2024"))
        val ambiguous = PaperlessMetadataMatcher.match("énergie", energy + orange)
        assertNull(ambiguous.automatic)
        assertEquals(energy.toSet(), ambiguous.suggestions.map { it.value }.toSet())

        val blank = PaperlessMetadataMatcher.match("  ", listOf(orange))
        assertEquals(null to emptyList<Any>(), blank.automatic to blank.suggestions)

        assertEquals(
            listOf("énergie", "urgent", "maison", "eau"),
            PaperlessMetadataMatcher.splitTags("énergie et urgent, maison puis Maison; eau"),
        )
    }
}

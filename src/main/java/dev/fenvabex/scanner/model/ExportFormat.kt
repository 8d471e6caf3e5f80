/*
 * Lists the file formats a scan can be exported as.
 */
package dev.fenvabex.scanner.model

enum class ExportFormat { PDF, JPEG }

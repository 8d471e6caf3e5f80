/*
 * Lists the kinds of destination a scan can be sent to.
 */
package dev.fenvabex.scanner.model

enum class DestinationType {
    PAPERLESS,
    NEXTCLOUD,
}

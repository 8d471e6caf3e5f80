/*
 * Exposes the activity's requestDictation as a function value taking a metadata field.
 */
package dev.fenvabex.scanner

import dev.fenvabex.scanner.metadata.MetadataField

private class RequestDictationFunction(
    private val activity: MainActivity,
) : (MetadataField) -> Unit {
    override fun invoke(field: MetadataField) = activity.requestDictation(field)
}

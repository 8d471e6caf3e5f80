package dev.fenvabex.scanner.security

/** Keeps secrets such as API tokens under a reference name. */
interface SecretStore {
    fun put(key: String, value: String)

    /** Null when nothing is stored under the key. */
    fun get(key: String): String?

    fun remove(key: String)
}

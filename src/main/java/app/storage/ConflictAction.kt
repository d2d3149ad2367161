package app.storage

/**
 * What a transfer does when the target folder already holds a child of the same name.
 */
enum class ConflictAction {
    OVERRIDE,
    RENAME,
    SKIP
}

package exceptions

/**
 * A file cannot be read or written.
 */
class PermissionDeniedException : Exception()

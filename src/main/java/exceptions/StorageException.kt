package exceptions

/**
 * A storage step of a transfer failed.
 */
class StorageException(message: String) : Exception(message)

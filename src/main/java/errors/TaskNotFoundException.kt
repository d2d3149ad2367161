package errors

/**
 * A task, or its source or target folder, could not be found.
 */
class TaskNotFoundException : Exception()

package app.di;

/**
 * Supplies a value through get; implementations may create it on the first call.
 */
public interface Lazy<T> {
  /** Gets a lazily-created value. */
  T get();
}

/*
 * Wraps a provider so its value is created once and then cached for every caller, using
 * double-checked locking on a volatile field.
 */
package app.di;

public final class DoubleCheck<T> implements Provider, Lazy {
  /**
   * Sentinel that differs from every value, so a null result can still be cached.
   */
  private static final Object UNINITIALIZED = new Object();

  private volatile Provider<T> factory;
  private volatile Object instance = UNINITIALIZED;

  private DoubleCheck(Provider<T> factory) {
    this.factory = factory;
  }

  public static <P extends Provider<T>, T> Provider<T> provider(P delegate) {
    InternalUtils.checkNotNull(delegate);
    if (delegate instanceof DoubleCheck) {
      // Already caching; don't wrap it again.
      return delegate;
    }
    return new DoubleCheck<T>(delegate);
  }

  @SuppressWarnings("unchecked")
  public static <P extends Provider<T>, T> Lazy<T> lazy(P delegate) {
    // A delegate that is already Lazy is returned as is, before the null check.
    if (delegate instanceof Lazy) {
      return (Lazy<T>) delegate;
    }
    InternalUtils.checkNotNull(delegate);
    return new DoubleCheck<T>(delegate);
  }

  @SuppressWarnings("unchecked")
  @Override
  public T get() {
    Object result = instance;
    // The fast path reads the volatile field without locking; only the first callers take the
    // lock.
    if (result == UNINITIALIZED) {
      synchronized (this) {
        result = instance;
        if (result == UNINITIALIZED) {
          result = factory.get();
          Object currentInstance = instance;
          // A recursive get inside factory.get() may already have stored a value; the same value
          // is accepted, a different one is rejected.
          if (currentInstance != UNINITIALIZED && currentInstance != result) {
            throw new IllegalStateException("Scoped provider was invoked recursively returning different results: "
                + currentInstance + " & " + result + ". This is likely due to a circular dependency.");
          }
          instance = result;
          /*
           * Null out the reference to the provider. We are never going to need it again, so we can make it
           * eligible for GC.
           */
          factory = null;
        }
      }
    }
    return (T) result;
  }
}

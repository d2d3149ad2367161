package app.di;

/**
 * A {@link Provider} which delegates to another {@link Provider} that is set lazily.
 */
public final class DelegateFactory<T> implements Provider<T> {
  private Provider<T> delegate;

  /**
   * Initializes {@code delegate} with {@code provider}. If {@code delegate} has already been
   * initialized, an {@link IllegalStateException} will be thrown.
   */
  public static <T> void setDelegate(Provider<T> delegateFactory, Provider<T> provider) {
    // A null provider is rejected before any state changes.
    InternalUtils.checkNotNull(provider);
    // The first argument must really be a DelegateFactory, or this cast throws ClassCastException.
    DelegateFactory<T> asDelegateFactory = (DelegateFactory<T>) delegateFactory;
    // The delegate can be set only once; a second call throws even when it passes the same
    // provider.
    if (asDelegateFactory.delegate != null) {
      throw new IllegalStateException();
    }
    asDelegateFactory.delegate = provider;
  }

  @Override
  public T get() {
    Provider<T> delegate = this.delegate;
    // get throws until setDelegate has run.
    if (delegate == null) {
      throw new IllegalStateException();
    }
    return delegate.get();
  }
}

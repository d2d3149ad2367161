/*
 * Turns a binder into an AdvertisingIdService. A null binder stays null, a same-process
 * implementation is returned directly, and a remote binder is wrapped in a proxy.
 */
package ads.identifier;

import android.os.IBinder;
import android.os.IInterface;

public abstract class AdvertisingIdServiceStub extends BinderStub implements AdvertisingIdService {
  public static AdvertisingIdService asInterface(IBinder binder) {
    if (binder == null)
      return null;
    IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    return  (iInterface instanceof AdvertisingIdService) ? (AdvertisingIdService) iInterface : new AdvertisingIdServiceProxy(binder);
  }
}

/*
 * Client side of the advertising-id binder. Each call builds a request carrying the interface
 * token and sends it under a fixed transaction code: 1 for the id, 2 for opt-out and 6 for the
 * limit flag. It then reads one value from the reply and recycles that reply.
 */
package ads.identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class AdvertisingIdServiceProxy extends ProxyBase implements AdvertisingIdService {
  AdvertisingIdServiceProxy(IBinder binder) {
    super(binder,"com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
  }
  
  @Override
  public final boolean setAdTrackingOptOut(boolean optOut) throws RemoteException {
    Parcel data = createRequest();
    BootDelayDialogs.writeBoolean(data,optOut);
    Parcel reply = transact(2,data);
    // The optOut variable is reused for the reply, so the returned flag is the service's answer,
    // not the argument.
    optOut = BootDelayDialogs.readBoolean(reply);
    reply.recycle();
    return optOut;
  }
  
  @Override
  public final boolean isLimitAdTrackingEnabled() throws RemoteException {
    Parcel parcel = transact(6,createRequest());
    boolean result = BootDelayDialogs.readBoolean(parcel);
    parcel.recycle();
    return result;
  }
  
  @Override
  public final String getId() throws RemoteException {
    Parcel data = transact(1,createRequest());
    String result = data.readString();
    data.recycle();
    return result;
  }
}

/*
 * Binder interface for the advertising-id service: read the id and the limit-tracking flag, and
 * set opt-out.
 */
package ads.identifier;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdService extends IInterface {
  
  boolean setAdTrackingOptOut(boolean optOut) throws RemoteException;
  
  boolean isLimitAdTrackingEnabled() throws RemoteException;
  
  String getId() throws RemoteException;
}

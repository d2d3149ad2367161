/*
 * Shared binder-client plumbing: holds the remote binder and interface descriptor, stamps each
 * request with that descriptor and runs transactions.
 */
package ads.identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class ProxyBase implements IInterface {
  
  private final IBinder remote;
  private final String  descriptor;
  
  protected ProxyBase(IBinder remote,String descriptor) {
    this.remote = remote;
    this.descriptor = descriptor;
  }
  
  @Override
  public IBinder asBinder() {
    return remote;
  }
  
  protected final Parcel createRequest() {
    Parcel data = Parcel.obtain();
    data.writeInterfaceToken(descriptor);
    return data;
  }
  
  /**
   * The request is always recycled, and the caller owns the returned reply and must recycle it. On
   * a RuntimeException, including one rethrown by readException, the reply is recycled first.
   */
  protected final Parcel transact(int code,Parcel data) throws RemoteException {
    Parcel reply = Parcel.obtain();
    try {
      remote.transact(code,data,reply,0);
      reply.readException();
    } catch (RuntimeException e) {
      reply.recycle();
      throw e;
    } finally {
      data.recycle();
    }
    return reply;
  }
  
}

/*
 * Keeps a remote binder and its interface descriptor, so proxies built on it can return the binder
 * from asBinder.
 */
package signin.ipc;

import android.os.IBinder;
import android.os.IInterface;

/**
 * A base proxy helper class.
 */
public class RemoteProxy implements IInterface {
  public final IBinder binder;
  public final String descriptor;

  public RemoteProxy(IBinder binder, String descriptor) {
    this.binder = binder;
    this.descriptor = descriptor;
  }

  @Override
  public final IBinder asBinder() {
    return binder;
  }
}

/*
 * Holds one shared default Capability, plus a one-element array holding that same instance.
 */
package signin.ipc;

import common.Capability;

public final class EmptyHolder {
  public static final Capability DEFAULT_INSTANCE = new Capability();
  public static final Capability [] DEFAULT_INSTANCES =
      new Capability[] {
        DEFAULT_INSTANCE
      };
}

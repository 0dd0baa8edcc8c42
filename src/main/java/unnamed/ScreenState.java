/*
 * Bundles a screen's render request, host, code, flags, time stamp, counter and enabled state as
 * public fields; flags, stamp and count start at 0.
 */
package unnamed;

/**
 * Holds the data of a screen
 */
public final class ScreenState {
  public RenderRequest context;

  public ScreenHost host;

  public int code;

  public short flags = 0;

  public long stamp = 0;

  public int count = 0;

  public boolean enabled;

  public ScreenState(RenderRequest aContext, ScreenHost aHost, int aCode, boolean aEditScreen, boolean aEnabled) {
    context = aContext;
    host = aHost;
    code = aCode;
    enabled = aEnabled;
  }
}

// Stand-in for the engine's CTL compilation context; the Wrangler callers only create and pass it.
package org.aldetec.ctl;

public class TLContext {
}

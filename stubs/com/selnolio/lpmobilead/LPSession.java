// Stand-in for LPSession of the LP mobile ad SDK (com.selnolio.lpmobilead, not served by any
// registry): session calls that do nothing.
package com.selnolio.lpmobilead;

public class LPSession {

    public static void onDestroy() {
    }
}

// Stand-in for a Play-services ServiceConnection type; the vendored common.k.a only tests
// connections against it with instanceof.
package com.google.android.gms.common.internal;

import android.content.ServiceConnection;

public interface m1 extends ServiceConnection {
}

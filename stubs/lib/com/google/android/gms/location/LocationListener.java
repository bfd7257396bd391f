/* Stand-in for Google Play services (not served; needs Google's device app): called members only. */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}

/* Stand-in for Google Play services (not served; needs Google's device app): called members only. */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}

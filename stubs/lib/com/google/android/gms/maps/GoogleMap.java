/* Stand-in for Google Maps (not served; a renderer): the app draws no map. */
package com.google.android.gms.maps;

public class GoogleMap {
}

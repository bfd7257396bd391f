/* Stand-in for Google Places (not served): called members only; details come from the places web service at the "placesUrl" setting. */
package com.google.android.gms.location.places;

import android.net.Uri;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class Places {
    public static final Api GEO_DATA_API = new Api("Places.GEO_DATA_API");
    public static final Api PLACE_DETECTION_API = new Api("Places.PLACE_DETECTION_API");
    public static final GeoDataApi GeoDataApi = new GeoDataApi();

    public static class GeoDataApi {
        public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, final String... placeIds) {
            return new PendingResult<>(new Callable<PlaceBuffer>() {
                @Override
                public PlaceBuffer call() {
                    List<Place> found = new ArrayList<>();
                    try {
                        for (String id : placeIds)
                            found.add(details(id));
                        return new PlaceBuffer(new Status(0), found);
                    } catch (Exception e) {
                        // Any failure here stops the remaining ids and returns status 7 with only
                        // the places already fetched.
                        return new PlaceBuffer(new Status(7 /* network error */), found);
                    }
                }
            });
        }

        private static Place details(String placeId) throws Exception {
            // Unlike Play services, this stub fetches each place from the web service's details
            // endpoint at the placesUrl system property, one id after another.
            String base = System.getProperty("placesUrl", "https://maps.googleapis.com/maps/api/place/");
            HttpURLConnection connection = (HttpURLConnection) new URL(base + "details/json?placeid="
                    + URLEncoder.encode(placeId, "UTF-8")).openConnection();
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; )
                    body.write(buffer, 0, n);
                JSONObject reply = new JSONObject(body.toString("UTF-8"));
                if (!"OK".equals(reply.getString("status")))
                    throw new IllegalStateException(reply.getString("status"));
                final JSONObject result = reply.getJSONObject("result");
                final JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
                return new Place() {
                    public String getId() {
                        return result.optString("place_id");
                    }

                    public CharSequence getName() {
                        return result.optString("name");
                    }

                    public CharSequence getAddress() {
                        return result.optString("formatted_address");
                    }

                    public CharSequence getPhoneNumber() {
                        return result.optString("formatted_phone_number");
                    }

                    public Uri getWebsiteUri() {
                        return result.has("website") ? Uri.parse(result.optString("website")) : null;
                    }

                    public LatLng getLatLng() {
                        return new LatLng(location.optDouble("lat"), location.optDouble("lng"));
                    }
                };
            } finally {
                connection.disconnect();
            }
        }
    }
}

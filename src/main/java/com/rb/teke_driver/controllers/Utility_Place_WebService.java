package com.rb.teke_driver.controllers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;

import com.rb.teke_driver.R;
import com.rb.teke_driver.communication.CommunicationConfig;
import com.rb.teke_driver.communication.HTTPUtility;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Place suggestions for one address field: asks the places web service to complete the typed
 * text within the country and shows the predictions in the shared drop-down list.
 */
public class Utility_Place_WebService {

    private static final String TAG = "Utility_Place_WS";
    private final Context appContext;
    private final AutoCompleteTextView field;
    private final ListView itemsDropDown;
    private final ImageView arrowUpViewLeft, arrowUpViewRight;
    private final String countryCode;

    public Utility_Place_WebService(Context appContext, AutoCompleteTextView field, ListView itemsDropDown,
                                    ImageView arrowUpViewLeft, ImageView arrowUpViewRight, String countryCode) {
        this.appContext = appContext;
        this.field = field;
        this.itemsDropDown = itemsDropDown;
        this.arrowUpViewLeft = arrowUpViewLeft;
        this.arrowUpViewRight = arrowUpViewRight;
        this.countryCode = countryCode;
    }

    public void findPlace(final String text) {
        if (TextUtils.isEmpty(text)) {
            showList(null);
            return;
        }
        String url;
        try {
            url = CommunicationConfig.placesUrl + "autocomplete/json?input=" + URLEncoder.encode(text, "UTF-8")
                    + "&components=country:" + countryCode;
        } catch (Exception e) {
            return;
        }
        HTTPUtility.getInstance(appContext).openConnection("placesAutocomplete" + field.getTag(), url, "GET",
                CommunicationConfig.COMM_RETURN_STRING, null, new Common.ResponseListener<String>() {
                    @Override
                    public void getResult(String response) {
                        // A reply to an older text is dropped: the field has moved on
                        if (!text.equals(field.getText().toString().trim()))
                            return;
                        ArrayList<HashMap<String, String>> places = new ArrayList<>();
                        try {
                            JSONArray predictions = new JSONObject(response).getJSONArray("predictions");
                            for (int i = 0; i < predictions.length(); i++) {
                                JSONObject prediction = predictions.getJSONObject(i);
                                JSONObject formatting = prediction.getJSONObject("structured_formatting");
                                HashMap<String, String> place = new HashMap<>();
                                place.put("main_text", formatting.optString("main_text"));
                                place.put("secondary_text", formatting.optString("secondary_text"));
                                place.put("place_id", prediction.getString("place_id"));
                                places.add(place);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "No predictions in: " + response);
                        }
                        showList(places);
                    }
                });
    }

    private void showList(ArrayList<HashMap<String, String>> places) {
        boolean pickup = (int) field.getTag() == R.id.text_pickup_manual;
        if (places == null || places.isEmpty()) {
            itemsDropDown.setVisibility(View.GONE);
            arrowUpViewLeft.setVisibility(View.GONE);
            arrowUpViewRight.setVisibility(View.GONE);
            return;
        }
        itemsDropDown.setAdapter(new Adapter_Places_Search(appContext, R.layout.template_autocomplete_view, places, (int) field.getTag()));
        itemsDropDown.setVisibility(View.VISIBLE);
        arrowUpViewLeft.setVisibility(pickup ? View.VISIBLE : View.GONE);
        arrowUpViewRight.setVisibility(pickup ? View.GONE : View.VISIBLE);
    }
}

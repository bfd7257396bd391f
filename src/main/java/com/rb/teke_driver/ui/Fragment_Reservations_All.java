/*
 * Shows the driver's reserved trips as a list and opens the chosen one. onCreateView takes the
 * trips Common.fetchTrips returns for "reservedTrip" and keeps them in a field. It builds one
 * three-line text row per trip in the same order, so a row's position indexes straight into that
 * field. A tap stores the trip's _id in a Bundle under "singleReservationData" through
 * Common.saveBundleData, then swaps in Fragment_Reservations_Single.
 */
package com.rb.teke_driver.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.rb.teke_driver.R;
import com.rb.teke_driver.controllers.Common;
import com.rb.teke_driver.storage.DataObjects;

import java.util.ArrayList;

/**
 * Lists the driver's reserved trips; a tap opens that reservation in Fragment_Reservations_Single.
 */
public class Fragment_Reservations_All extends Fragment {

    private Common myCommonClass;
    private final ArrayList<DataObjects.DataObject_Trip> reservations = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reservations_all, container, false);
        myCommonClass = (Common) getActivity().getApplication();

        // The view can be rebuilt while this instance and its list survive, so without clearing,
        // rows would repeat.
        reservations.clear();
        ArrayList<DataObjects.DataObject_Trip> found = myCommonClass.fetchTrips("reservedTrip", null);
        // A null result is treated as no reservations, and the list then shows its noReservations
        // empty view.
        if (found != null)
            reservations.addAll(found);

        ArrayList<String> rows = new ArrayList<>();
        for (DataObjects.DataObject_Trip trip : reservations)
            rows.add(trip.getValue("employeename") + "\n" + trip.getValue("pickup") + "\n"
                    + trip.getValue("date") + " · " + trip.getValue("status"));

        ListView list = (ListView) view.findViewById(R.id.reservationsList);
        list.setEmptyView(view.findViewById(R.id.noReservations));
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                Bundle bundleData = new Bundle();
                bundleData.putString("filter", "viewSingleReservation");
                bundleData.putString("itemId", reservations.get(position).getValue("_id"));
                // The bundle is saved before the transaction that shows the single-reservation
                // screen.
                myCommonClass.saveBundleData("singleReservationData", bundleData);

                getFragmentManager().beginTransaction()
                        .replace(R.id.reserv_content_frame, new Fragment_Reservations_Single())
                        .addToBackStack(null)
                        .commit();
            }
        });
        return view;
    }
}

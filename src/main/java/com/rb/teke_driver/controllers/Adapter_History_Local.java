/*
 * Shows locally stored trips in a RecyclerView, one template_history2 row per DataObject_Trip, and
 * opens Activity_History_Single with the trip's "_id" when a row is tapped. The list passed to the
 * constructor is held by reference, not copied. The two notifyDatasetChanged overloads either
 * remove one entry or swap in a new non-empty list, then redraw everything. The context must be an
 * AppCompatActivity whose Application is Common, because the constructor casts both.
 */
package com.rb.teke_driver.controllers;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rb.teke_driver.R;
import com.rb.teke_driver.storage.DataObjects;
import com.rb.teke_driver.ui.Activity_History_Single;

import java.util.ArrayList;

public class Adapter_History_Local extends RecyclerView.Adapter<Adapter_History_Local.ViewHolder> {
    private static final String TAG = "TransactionsRVA";
    Context appContext;
    private Common myCommonClass;
    private ArrayList<DataObjects.DataObject_Trip> tripObjects;

    public Adapter_History_Local(Context c, ArrayList<DataObjects.DataObject_Trip> _tripObjs) {
        tripObjects = _tripObjs;
        appContext = c;

        // Throws ClassCastException if c is not an AppCompatActivity or its Application is not
        // Common.
        myCommonClass = (Common) ((AppCompatActivity) appContext).getApplication();

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.template_history2, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.mItem = tripObjects.get(position);

        Log.e(TAG, "onBindViewHolder: " + holder.mItem.toString());

        holder.mDateView.setText(tripObjects.get(position).getValue("date"));
        holder.mFromView.setText(tripObjects.get(position).getValue("pickup"));
        // The view bound as text_to shows the trip cost, with the "KSH  " prefix.
        holder.mToView.setText("KSH  " + tripObjects.get(position).getValue("totalcost"));
        // The view bound as text_time shows the current driver's name, read from Common for every
        // row rather than from the trip.
        holder.mTimeView.setText(myCommonClass.fetchCurrentUser(TAG).getValue("firstName") + " "
                + myCommonClass.fetchCurrentUser(TAG).getValue("lastName"));

        // The stored distance is treated as metres and divided by 1000. For example, "2500" gives
        // "2.5 KM". The default "0.001 KM" stays when the value is empty or fails to parse as a
        // float.
        String distanceText = "0.001 KM";
        try {
            if (!TextUtils.isEmpty(tripObjects.get(position).getValue("distance"))) {
                distanceText = (Float.parseFloat(tripObjects.get(position).getValue("distance")) / 1000) + " KM";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        holder.mDistanceView.setText(distanceText);


        // The tag is rewritten on every bind, so a click reads the id of the trip currently shown
        // in this recycled view.
        holder.mView.setTag(tripObjects.get(position).getValue("_id"));
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // String.valueOf turns a missing tag into the text "null", which is then passed as
                // the trip id.
                String tagged = String.valueOf(v.getTag());

                Intent oneIntent = new Intent(appContext, Activity_History_Single.class);

                Log.w(TAG, "Send trip id as: " + tagged);

                oneIntent.putExtra("tripId", tagged);
                oneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                appContext.startActivity(oneIntent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return tripObjects.size();
    }

    /**
     * itemId is a list index, not a trip id; an out-of-range index throws
     * IndexOutOfBoundsException. Because the list is shared, the removal also changes the caller's
     * list.
     */
    public void notifyDatasetChanged(int itemId) {
        tripObjects.remove(itemId);
        this.notifyDataSetChanged();
    }

    /**
     * A null or empty list is ignored, so the old rows stay on screen. Otherwise the adapter
     * switches to the new list reference.
     */
    public void notifyDatasetChanged(ArrayList<DataObjects.DataObject_Trip> arrays) {
        if (arrays != null) {
            if (arrays.size() != 0) {
                this.tripObjects = arrays;
                this.notifyDataSetChanged();

                Log.e(TAG, "data Changed");
            }
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final View mView;
        private final TextView mDateView;
        private final TextView mFromView;
        private final TextView mToView;
        private final TextView mTimeView;
        private final TextView mDistanceView;
        private DataObjects.DataObject_Trip mItem;

        private ViewHolder(View view) {
            super(view);
            mView = view;

            mDateView = (TextView) view.findViewById(R.id.text_date);
            mFromView = (TextView) view.findViewById(R.id.text_from);
            mToView = (TextView) view.findViewById(R.id.text_to);
            mTimeView = (TextView) view.findViewById(R.id.text_time);
            mDistanceView = (TextView) view.findViewById(R.id.text_distance);
        }

        @Override
        public String toString() {
            return super.toString() + "nilo";
        }
    }
}

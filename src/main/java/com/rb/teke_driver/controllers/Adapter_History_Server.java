/*
 * Binds trip records from the server into template_history2 rows. Its data is the static list
 * Activity_History.tripObjects, shared with that screen: the item count and every bind read it
 * directly, so changes there need a notify on this adapter. Each bind fills date, driver name,
 * pickup, cost, distance, map image, profile image and payment mode from the trip's JSONObject,
 * blanking fields that are missing. A tap opens Activity_History_Single with the whole trip
 * serialized as JSON. The whole bind sits in one catch, so an unexpected error stops binding
 * part-way and the recycled holder can keep views from an earlier trip.
 */
package com.rb.teke_driver.controllers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.rb.teke_driver.R;
import com.rb.teke_driver.ui.Activity_History;
import com.rb.teke_driver.ui.Activity_History_Single;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class Adapter_History_Server extends RecyclerView.Adapter<Adapter_History_Server.ViewHolder> {
    private static final String TAG = "Adapter_Hist_Serv";
    private Context appContext;
    private Common myCommonClass;

    public Adapter_History_Server(Context c) {
        Log.v(TAG, "Start of Adapter_History_Server");

        appContext = c;
        // Same requirement as the local adapter: c must be an AppCompatActivity whose Application
        // is Common, or this cast throws.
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
        // The bound trip is kept on the holder because the payment section below reparses it.
        holder.mItem = Activity_History.tripObjects.get(position);

        Log.v(TAG, "onBindViewHolder Zorvan: " + holder.mItem.toString());

        try {

            // optString returns "" for a missing key, and a JSON null comes back as the text
            // "null". That is why "null" and "0" are rejected before parsing, not only empty
            // strings.
            if (!TextUtils.isEmpty(Activity_History.tripObjects.get(position).optString("startTime"))) {

                Log.v(TAG, "Date from server: " + Activity_History.tripObjects.get(position).optString("startTime"));
                String friendlyDate = "";

                try {
                    Date date;

                    String date1 = Activity_History.tripObjects.get(position).optString("startTime");
                    // A start time that does not match this pattern throws ParseException. That
                    // exception is caught, so the date view is set to an empty string.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", Locale.getDefault());
                    if (!TextUtils.isEmpty(date1) && !date1.equals("null") && !date1.equals("0")) {
                        date = format.parse(date1);
                        friendlyDate = myCommonClass.getFriendlyDate(date.getTime());
                    }
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
                holder.mDateView.setText(friendlyDate);
            } else {
                holder.mDateView.setText("");
            }

            if (!TextUtils.isEmpty(Activity_History.tripObjects.get(position).optString("endTime"))) {

                Log.v(TAG, "Date from server: " + Activity_History.tripObjects.get(position).optString("endTime"));

                try {
                    Date date;

                    String date2 = Activity_History.tripObjects.get(position).optString("endTime");
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", Locale.getDefault());
                    if (!TextUtils.isEmpty(date2) && !date2.equals("null") && !date2.equals("0")) {
                        date = format.parse(date2);
                        myCommonClass.getFriendlyDate(date.getTime());
                    }
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
                // The text_time view gets the driver's name from Common, and only when the trip
                // has a non-empty endTime. Otherwise it is blanked.
                holder.mTimeView.setText(myCommonClass.fetchCurrentUser(TAG).getValue("firstName") + " "
                        + myCommonClass.fetchCurrentUser(TAG).getValue("lastName"));
            } else {
                holder.mTimeView.setText("");
            }

            if (!TextUtils.isEmpty(Activity_History.tripObjects.get(position).optString("pickup"))) {
                holder.mFromView.setText(Activity_History.tripObjects.get(position).
                        optString("pickup"));
            } else {
                holder.mFromView.setText("");
            }

            // When the trip has no destination, the cost view shows "KSH 0". Otherwise it shows
            // tripCost after "KSH ".
            if (!TextUtils.isEmpty(Activity_History.tripObjects.get(position).optString("destination"))) {
                holder.mToView.setText("KSH " + Activity_History.tripObjects.get(position).
                        optString("tripCost"));
            } else {
                holder.mToView.setText("KSH 0");
            }

            if (!TextUtils.isEmpty(Activity_History.tripObjects.get(position).
                    optString("distance"))) {
                // Shown exactly as the server sends it, with no metre-to-kilometre conversion as
                // in the local adapter.
                holder.mDistanceView.setText(Activity_History.tripObjects.get(position).optString("distance"));
            } else {
                holder.mDistanceView.setText("");
            }

            if (!TextUtils.isEmpty(Activity_History.tripObjects.get(position)
                    .optString("mapImageUrl"))) {
                String mapImageUrl = Activity_History.tripObjects.get(position).optString("mapImageUrl");

                Log.e(TAG, "Zorvan: " + mapImageUrl);

                // Glide loads the map asynchronously and cross-fades it in.
                Glide.with(appContext)
                        .load(mapImageUrl)
                        .transition(new DrawableTransitionOptions().crossFade())
                        .into(holder.mapImageView);

            } else {
                // Clearing cancels any pending load on this recycled view and empties it, so a
                // trip without a map does not show an earlier trip's image.
                Glide.with(appContext).clear(holder.mapImageView);
            }

            // The image is the driver's own profile picture, so every row shows the same one.
            // DiskCacheStrategy.ALL lets later rows reuse the cached copy.
            if (!TextUtils.isEmpty(myCommonClass.fetchCurrentUser(TAG).getValue("image"))) {
                Activity_History.tripObjects.get(position).optString("mapImageUrl");
                try {
                    String file_name_display = myCommonClass.fetchCurrentUser(TAG).getValue("image");
                    Log.w(TAG, "Full image path to display on navigation view: " + file_name_display);

                    if (!TextUtils.isEmpty(file_name_display)) {
                        RequestOptions options = new RequestOptions();
                        options.diskCacheStrategy(DiskCacheStrategy.ALL);

                        Glide.with(appContext)
                                .setDefaultRequestOptions(options)
                                .asBitmap()
                                .load(file_name_display)
                                .into(new BitmapImageViewTarget(holder.UserImageView) {
                                    // Overriding setResource wraps the loaded bitmap in a circular
                                    // drawable before it is shown.
                                    @Override
                                    protected void setResource(Bitmap resource) {
                                        RoundedBitmapDrawable circularBitmapDrawable =
                                                RoundedBitmapDrawableFactory.create(appContext.getResources(), resource);
                                        circularBitmapDrawable.setCircular(true);
                                        holder.UserImageView.setImageDrawable(circularBitmapDrawable);
                                    }
                                });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            try {
                // The trip is reparsed from its string form. getJSONObject and getString throw
                // when "payment" or "paymentMode" is absent, which sends control to the catch
                // below. The modes map as follows: mobile_money shows MPESA, card shows CARD, and
                // cash or Cash shows CASH.
                JSONObject object1= new JSONObject(holder.mItem.toString());
                JSONObject object2 =object1.getJSONObject("payment");
                String mystring = object2.getString("paymentMode");

                if (mystring.equals("mobile_money")) {
                    holder.PaymentText.setText("MPESA");
                    Bitmap icon = BitmapFactory.decodeResource(appContext.getResources(),
                            R.drawable.money_26_copy);

                    holder.PaymentImg.setImageBitmap(icon);

                } else if (mystring.equals("card")) {
                    holder.PaymentText.setText("CARD");
                    holder.PaymentImg.setImageDrawable(appContext.getResources().getDrawable(
                            R.drawable.bank_card));
                } else if (mystring.equals("cash")||(mystring.equals("Cash"))) {
                    holder.PaymentText.setText("CASH");
                    Bitmap icon = BitmapFactory.decodeResource(appContext.getResources(),
                            R.drawable.money_26_copy);

                    holder.PaymentImg.setImageBitmap(icon);
                }
            } catch (Exception ex) {
                // No payment or no mode: the row shows none, not the last trip's.
                holder.PaymentText.setText("");
                holder.PaymentImg.setImageDrawable(null);
            }

            // The whole JSONObject is stored as the tag. The listener casts it back and passes its
            // toString() as the "tripObject" extra.
            holder.mView.setTag(Activity_History.tripObjects.get(position));
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject tag = (JSONObject) v.getTag();

                    Log.w(TAG, "To send trip object as: " + tag);

                    Intent oneIntent = new Intent(appContext, Activity_History_Single.class);

                    oneIntent.putExtra("tripObject", tag.toString());
                    oneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    appContext.startActivity(oneIntent);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Counts the shared static list, so it stays in step with onBindViewHolder only while that
        // list is changed together with a notify.
        return Activity_History.tripObjects.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private final View mView;
        private final TextView mDateView;
        private final TextView mFromView;
        private final TextView mToView;
        private final TextView mTimeView;
        private final TextView mDistanceView;
        private final ImageView mapImageView;
        private final ImageView UserImageView;
        private final ImageView PaymentImg;
        private final TextView PaymentText;
        private JSONObject mItem;

        private ViewHolder(View view) {
            super(view);
            mView = view;

            mDateView = (TextView) view.findViewById(R.id.text_date);
            mFromView = (TextView) view.findViewById(R.id.text_from);
            mToView = (TextView) view.findViewById(R.id.text_to);
            mTimeView = (TextView) view.findViewById(R.id.text_time);
            mDistanceView = (TextView) view.findViewById(R.id.text_distance);
            mapImageView = (ImageView) view.findViewById(R.id.mapView);
            UserImageView = (ImageView) view.findViewById(R.id.myuser);
            PaymentImg = (ImageView) view.findViewById(R.id.paymentpic);
            PaymentText = (TextView) view.findViewById(R.id.paymenttext);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}

/*
 * Checks the screens built from finished trips. These are the history list, a single trip with its
 * payment, a reused history row being rebound, paging with and without a network, and the earnings
 * summary with its chart. Each test completes a trip through DashboardTest, then opens a screen
 * from the dashboard menu with the intent that the click started. openHistory also lays the list
 * out so rows exist, and closeHistory tears that screen down after each test. Server state is read
 * back through serverTrip and dispatch.
 */
package com.rb.teke_driver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.rb.teke_driver.DashboardTest;
import com.rb.teke_driver.R;
import com.rb.teke_driver.communication.HTTPUtility;
import com.rb.teke_driver.communication.Payment_Notification;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** Trip history and payments, and earnings. */
public class RecordsTest extends DashboardTest {

    /**
     * Reads the text of a TextView by id in any activity used here.
     */
    private String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Kept so closeHistory can take this screen through destroy. It stays null in tests that never
     * open the history, since JUnit makes a new instance for each test.
     */
    private ActivityController<Activity_History> historyScreen;

    /** Opens the history from the dashboard's menu and waits for its one trip. */
    private RecyclerView openHistory() throws Exception {
        shadowOf(dashboard).clickMenuItem(R.id.action_history);
        historyScreen = Robolectric.buildActivity(Activity_History.class, shadowOf(dashboard).getNextStartedActivity()).setup();
        RecyclerView list = (RecyclerView) historyScreen.get().findViewById(R.id.tripsList);
        // The adapter is filled asynchronously, so the list counts as ready only once it holds
        // exactly the one finished trip.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // Without a measure and layout pass the RecyclerView has no child views, and getChildAt(0)
        // or findViewHolderForAdapterPosition would find nothing.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The history screen closes as it would on the device, which empties its list. */
    @After
    public void closeHistory() {
        if (historyScreen != null)
            historyScreen.pause().stop().destroy();
    }

    @Test
    public void historyShowsTheTripAndItsMobileMoneyPayment() throws Exception {
        String transId = completedTrip();
        String cost = serverTrip(transId).getAsJsonObject("details").get("cost").getAsString();
        // Records a payment on the server for the whole trip cost with a fixed code, which the
        // single view checks below.
        dispatch("payment", "transId", transId, "amount", cost, "code", "QGH7K2L9PX");

        RecyclerView list = openHistory();
        assertEquals("MPESA", ((TextView) list.getChildAt(0).findViewById(R.id.paymenttext)).getText().toString());
        list.getChildAt(0).performClick();

        // The row click starts the single-trip screen, which is built from that same intent so its
        // extras match.
        Intent singleIntent = shadowOf(historyScreen.get()).getNextStartedActivity();
        Activity_History_Single single = Robolectric.buildActivity(Activity_History_Single.class, singleIntent).setup().get();
        assertEquals(transId, text(single, R.id.transCodeView));
        assertEquals("KSH " + cost, text(single, R.id.text_amount));
        assertEquals("Amina Hassan", text(single, R.id.txtName));

        single.findViewById(R.id.mpesabutton).performClick();
        // A fresh Payment_Notification still returns the code, so the payment details are held
        // outside the instance; the wait covers the request that the button starts.
        waitFor(() -> "QGH7K2L9PX".equals(new Payment_Notification().getTransId()));
        assertEquals(cost, new Payment_Notification().getAmount());

        single.findViewById(R.id.confirmpayment).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "paid".equals(serverTrip(transId).get("paymentStatus").getAsString()));
        waitFor(() -> single.findViewById(R.id.confirmpayment).getVisibility() == View.GONE);
    }

    @Test
    public void aHistoryRowShowsOnlyWhatItsOwnTripHolds() throws Exception {
        completedTrip();
        RecyclerView list = openHistory();

        // Copies the first trip through its JSON text, then drops endTime and distance, so the
        // copy lacks fields the first trip had.
        JSONObject older = new JSONObject(Activity_History.tripObjects.get(0).toString());
        older.remove("endTime");
        older.remove("distance");
        Activity_History.tripObjects.add(older);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).onBindViewHolder(row, 1);
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.text_distance)).getText().toString());
        // JSONObject does not override equals, so this checks that the tag is the very object
        // appended above.
        assertEquals(older, row.itemView.getTag());
    }

    /** The driver drags the list upwards, as for the next page. */
    @SuppressWarnings("unchecked")
    private void scrollDown(RecyclerView list) throws Exception {
        // Reads RecyclerView's private listener list by reflection and calls each listener as for
        // a 40-pixel downward scroll. The copy lets a listener change the list while it is being
        // walked.
        java.lang.reflect.Field listeners = RecyclerView.class.getDeclaredField("mScrollListeners");
        listeners.setAccessible(true);
        for (RecyclerView.OnScrollListener listener : new java.util.ArrayList<>((java.util.List<RecyclerView.OnScrollListener>) listeners.get(list)))
            listener.onScrolled(list, 0, 40);
    }

    @Test
    public void aNextPageAskedForOfflineKeepsTheListAndIsAskedForAgain() throws Exception {
        completedTrip();
        RecyclerView list = openHistory();

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the next-page request must not run and the list must stay
        // visible.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        scrollDown(list);
        assertEquals(View.VISIBLE, list.getVisibility());

        // Restores the original network, so the second scroll queues the history request that was
        // skipped.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        scrollDown(list);
        assertTrue(HTTPUtility.getInstance().checkRequestInLine("fetchHistory"));
    }

    @Test
    public void earningsComeFromTheTripsTheServerHolds() throws Exception {
        String transId = completedTrip();
        String cost = serverTrip(transId).getAsJsonObject("details").get("cost").getAsString();

        shadowOf(dashboard).clickMenuItem(R.id.action_earnings);
        Activity_Daily_Earnings earnings = Robolectric.buildActivity(Activity_Daily_Earnings.class,
                shadowOf(dashboard).getNextStartedActivity()).setup().get();
        // One finished trip shows as "1 Trips", with its cost as the total.
        waitFor(() -> "1 Trips".equals(text(earnings, R.id.totaltrips)));
        assertEquals(cost, text(earnings, R.id.totalamount));
        BarChart chart = (BarChart) earnings.findViewById(R.id.chart);
        waitFor(() -> chart.getData() != null);
        // The default view is a week: seven bars whose values add up to the trip cost, within
        // 0.01.
        assertEquals(7, chart.getData().getXVals().size());
        float week = 0;
        for (BarEntry entry : chart.getData().getDataSets().get(0).getYVals())
            week += entry.getVal();
        assertEquals(Float.parseFloat(cost), week, 0.01);

        earnings.findViewById(R.id.yearly).performClick();
        // The yearly view switches the chart to twelve bars.
        waitFor(() -> chart.getData().getXVals().size() == 12);

        shadowOf(earnings).clickMenuItem(R.id.cal);
        // Runs the menu's fragment transaction, so the date picker is among the shown dialogs; the
        // loop keeps the last one found.
        earnings.getFragmentManager().executePendingTransactions();
        android.app.DatePickerDialog picker = null;
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs())
            if (shown instanceof android.app.DatePickerDialog)
                picker = (android.app.DatePickerDialog) shown;
        Calendar yesterday = Calendar.getInstance();
        // Picks two days before today, a day with no trips, so the summary drops to "0 Trips".
        yesterday.add(Calendar.DAY_OF_MONTH, -2);
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "0 Trips".equals(text(earnings, R.id.totaltrips)));
    }
}

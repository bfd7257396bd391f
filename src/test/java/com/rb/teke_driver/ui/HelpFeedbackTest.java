/*
 * Opens help and feedback from the dashboard's menu and follows each screen's launch intent into a
 * real activity built by Robolectric. tapHelpItem forces a layout on the help list, because rows
 * only exist as children once the list is measured. shows searches the feedback view tree for a
 * message, and openFeedback starts from the dashboard each time. The feedback tests read the
 * bug-report count and the last report from the driver record that dispatch returns, to see what
 * was sent.
 */
package com.rb.teke_driver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.rb.teke_driver.DashboardTest;
import com.rb.teke_driver.R;
import com.rb.teke_driver.controllers.Common;

import org.junit.Test;
import org.robolectric.Robolectric;

import io.smooch.ui.ConversationActivity;

/** Help and about, and reporting a problem. */
public class HelpFeedbackTest extends DashboardTest {

    private Intent tapHelpItem(Activity_Help_About help, int position) {
        RecyclerView list = (RecyclerView) help.findViewById(R.id.helpAboutList);
        // RecyclerView creates no child rows until it is measured and laid out, so the list gets
        // an exact 1080 by 1920 size first; without this, getChildAt returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // getChildAt indexes the rows that are laid out, so position equals the adapter position
        // only while the tapped rows fit on screen.
        list.getChildAt(position).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void helpOpensChatTermsAndAbout() throws Exception {
        openDashboard();
        shadowOf(dashboard).clickMenuItem(R.id.action_help);
        Activity_Help_About help = Robolectric.buildActivity(Activity_Help_About.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();

        // Row 0 opens the chat conversation screen, row 1 a web view and row 2 the about screen;
        // the assertions rely on this order.
        assertEquals(ConversationActivity.class.getName(), tapHelpItem(help, 0).getComponent().getClassName());
        Intent terms = tapHelpItem(help, 1);
        Activity_WebView web = Robolectric.buildActivity(Activity_WebView.class, terms).setup().get();
        // The web screen must load exactly the URL passed in the itemGeneralData extra and show
        // the terms title in its action bar.
        assertEquals(terms.getStringExtra("itemGeneralData"), shadowOf((WebView) web.findViewById(R.id.detailView)).getLastLoadedUrl());
        assertEquals("Terms and Conditions", web.getSupportActionBar().getTitle().toString());

        Activity_About about = Robolectric.buildActivity(Activity_About.class, tapHelpItem(help, 2)).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.textVersion)).getText().toString().contains("1.0"));
    }

    /**
     * Searches the view tree depth first for a TextView whose whole text equals the given string.
     * A ViewGroup is searched through all of its children, and any other view returns false.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return true;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    private Activity_Feedback openFeedback() throws Exception {
        openDashboard();
        shadowOf(dashboard).clickMenuItem(R.id.action_feedback);
        return Robolectric.buildActivity(Activity_Feedback.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
    }

    @Test
    public void aReportGoesWithTodaysLogs() throws Exception {
        Activity_Feedback feedback = openFeedback();
        ((Common) app).getDB().open();
        ((Common) app).getDB().saveALog("TripsMgt", "Fare looked wrong on trip 5001", String.valueOf(System.currentTimeMillis()));
        ((EditText) feedback.findViewById(R.id.errorMessage)).setText("The fare was wrong");
        // The log was saved with the current time, so it counts as today's and must travel with
        // the report; submit is given a null view.
        feedback.submit(null);

        // Sending happens asynchronously, so the test polls the driver record until exactly one
        // report has arrived.
        waitFor(() -> dispatch("driver", "driver", JANE).getAsJsonObject("data").get("bugReports").getAsInt() == 1);
        String report = dispatch("driver", "driver", JANE).getAsJsonObject("data").get("lastBugReport").getAsString();
        assertTrue(report.contains("The fare was wrong"));
        assertTrue(report.contains("Fare looked wrong on trip 5001"));
        // The report must parse as a JSON array whose second element is itself an array.
        assertTrue(com.google.gson.JsonParser.parseString(report).getAsJsonArray().get(1).isJsonArray());
    }

    @Test
    public void anEmptyReportOrNoNetworkSendsNothing() throws Exception {
        Activity_Feedback feedback = openFeedback();
        // With the message empty, the form shows its prompt inside the feedback view and sends
        // nothing.
        feedback.submit(null);
        waitFor(() -> shows(feedback.findViewById(R.id.feedback), "Please describe the error."));
        ((EditText) feedback.findViewById(R.id.errorMessage)).setText("The fare was wrong");
        // A null active network makes the connection check fail, so even a filled-in report is
        // refused with the no-internet message.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        feedback.submit(null);

        waitFor(() -> shows(feedback.findViewById(R.id.feedback), app.getString(R.string.no_internet)));
        // A count still at 0 covers both submits.
        assertEquals(0, dispatch("driver", "driver", JANE).getAsJsonObject("data").get("bugReports").getAsInt());
    }
}

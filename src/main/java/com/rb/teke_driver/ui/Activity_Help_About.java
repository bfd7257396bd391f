/*
 * Shows a help-and-about screen: a collapsing toolbar with an up arrow above a vertical list of
 * four tappable rows, each with a label and a tinted icon. onCreate maps the views and configures
 * the list. It then calls setupToolBar to wire the up arrow and loadHelpAboutData to hand parallel
 * label and icon arrays to the inner ListAdapter. Each bound row stores its label as its view tag,
 * and the row click listener switches on that tag to open a chat conversation, a web page in
 * Activity_WebView, or Activity_About. The up arrow reaches onOptionsItemSelected and ends in
 * normal back navigation.
 */
package com.rb.teke_driver.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rb.teke_driver.R;
import com.rb.teke_driver.controllers.libraries.ExceptionHandler;

import io.smooch.ui.ConversationActivity;

public class Activity_Help_About extends AppCompatActivity {

    private static final String TAG = "Activity_Help_About";
    RecyclerView helpAboutList;
    LinearLayoutManager mLayoutManager;

    private Context appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed before the layout is set, so an uncaught exception from here on, on any thread
        // without its own handler, goes to ExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        setContentView(R.layout.activity__help__about);

        Log.v(TAG, "start of Activity_Help_About");
        // The activity itself is the context the adapter later uses for colors and for starting
        // activities.
        appContext = this;

        //Map the elements
        final Toolbar toolbar = (Toolbar) findViewById(R.id.appToolbarHuge);
        helpAboutList = (RecyclerView) findViewById(R.id.helpAboutList);
        // A fixed size lets RecyclerView skip re-measuring itself when adapter contents change;
        // this list is filled once and not changed afterwards.
        helpAboutList.setHasFixedSize(true);
        helpAboutList.setNestedScrollingEnabled(true);

        //Setup the recycler view:
        mLayoutManager = new LinearLayoutManager(appContext);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        //Setup the layout manager
        helpAboutList.setLayoutManager(mLayoutManager);

        final CollapsingToolbarLayout collapsingToolbarLayout =
                (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        // The blank title keeps the collapsing toolbar from drawing text, because the screen name
        // is shown on the sectionTitle button instead.
        collapsingToolbarLayout.setTitle("");

        final Button sectionTitle = (Button) findViewById(R.id.sectionTitle);
        sectionTitle.setText(getString(R.string.title_activity__help__about));

        setupToolBar(toolbar);

        loadHelpAboutData();
    }

    /*
  * ---------------------
  * Layout Helper Functions
  * ---------------------
  */
    public void setupToolBar(Toolbar toolbar) {
        // Makes the given toolbar the action bar and turns on the up arrow, whose clicks arrive in
        // onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        getSupportActionBar().setTitle("");
    }

    private void loadHelpAboutData() {
        // The labels double as click keys: each row's tag is its label, and onClick matches that
        // tag against exact strings, so renaming an entry here needs the same change in the
        // switch. Row i uses itemsToUse[i] and iconsToUse[i], so both arrays must keep the same
        // length and order.
        String[] itemsToUse = {"Live Chat", "Terms and Conditions", "About App", "Privacy Policy"};
        final int[] iconsToUse = {R.drawable.ic_comments, R.drawable.ic_library_books,
                R.drawable.ic_voicemail, R.drawable.ic_verified_user};
        ListAdapter listAdapter = new ListAdapter(itemsToUse, iconsToUse);
        helpAboutList.setAdapter(listAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled, acting like the back button; every other item goes to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.v(TAG, "Calling back press next");
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adapter over two parallel arrays. The row count comes from the label array alone, so an icon
     * array shorter than it would throw an index error in onBindViewHolder.
     */
    class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {

        private static final String TAG = "ListAdapter";
        private String[] itemsToUse;
        private int[] iconsToUse;

        public ListAdapter(String[] itemsToUse, int[] iconsToUse) {
            this.itemsToUse = itemsToUse;
            this.iconsToUse = iconsToUse;
        }

        @Override
        public ListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false because RecyclerView attaches row views itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.template_help_about_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ListAdapter.ViewHolder holder, final int position) {
            Log.e(TAG, "onBindViewHolder: " + itemsToUse[position]);
            holder.itemTextView.setText(itemsToUse[position]);
            // The tint is reapplied on every bind because row views are recycled between
            // positions.
            holder.iconView.setColorFilter(
                    ContextCompat.getColor(appContext, R.color.customOrange1));
            // The label stored as the tag is what the click listener reads back, so the listener
            // needs no position lookup.
            holder.mView.setTag(itemsToUse[position]);
            holder.iconView.setImageResource(iconsToUse[position]);
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String whichFilter = (String) v.getTag();
                    Intent intent;
                    // A switch on strings compares with equals; a tag that matches no case falls
                    // to default and does nothing.
                    switch (whichFilter) {
                        case "Live Chat":
                            ConversationActivity.show(appContext);
                            break;
                        case "Terms and Conditions":
                            // Web-page rows pass the page address as itemGeneralData and the row
                            // label as filter to Activity_WebView.
                            intent = new Intent(appContext, Activity_WebView.class);
                            intent.putExtra("itemGeneralData", "https://company.example/terms-of-use.html");
                            intent.putExtra("filter", whichFilter);
                            appContext.startActivity(intent);
                            break;
                        case "FAQs":
                            intent = new Intent(appContext, Activity_WebView.class);
                            intent.putExtra("itemGeneralData", "http://company.example/index.php/faqs/");
                            intent.putExtra("filter", whichFilter);
                            appContext.startActivity(intent);
                            break;
                        case "How to use Teke Taxi":
                            intent = new Intent(appContext, Activity_WebView.class);
                            intent.putExtra("itemGeneralData", "http://company.example/index.php/faqs/");
                            intent.putExtra("filter", whichFilter);
                            appContext.startActivity(intent);
                            break;
                        case "Privacy Policy":
                            intent = new Intent(appContext, Activity_WebView.class);
                            intent.putExtra("itemGeneralData", "https://company.example/privacy-policy.html");
                            intent.putExtra("filter", whichFilter);
                            appContext.startActivity(intent);
                            break;
                        case "About App":
                            intent = new Intent(appContext, Activity_About.class);
                            appContext.startActivity(intent);
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return itemsToUse.length;
        }

        /**
         * Looks up the row's child views once per inflated row, so later binds skip findViewById.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            private final View mView;
            private final TextView itemTextView;
            private final ImageView iconView;

            private ViewHolder(View view) {
                super(view);
                mView = view;
                itemTextView = (TextView) view.findViewById(R.id.itemTextView);
                iconView = (ImageView) view.findViewById(R.id.iconView);
            }

            @Override
            public String toString() {
                return super.toString();
            }
        }
    }
}

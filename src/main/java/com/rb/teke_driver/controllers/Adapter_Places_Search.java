/*
 * Lists autocomplete suggestions for places. Each suggestion is a map whose "main_text" and
 * "secondary_text" fill a template_autocomplete_view row. getView reuses convertView when one is
 * given. It tags each row with the int passed to the constructor and gives its background the
 * transparent colour.
 */
package com.rb.teke_driver.controllers;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rb.teke_driver.R;

import java.util.HashMap;
import java.util.List;

public class Adapter_Places_Search extends ArrayAdapter<HashMap<String, String>> {
    private int autoCompleteFieldTag;
    /**
     * This is the same list handed to super. getView reads items from it directly by position.
     */
    private List<HashMap<String, String>> objects;

    public Adapter_Places_Search(Context context, int resource, List<HashMap<String, String>>
            objects, int autoCompleteFieldTag) {
        super(context, resource, objects);

        this.objects = objects;
        this.autoCompleteFieldTag = autoCompleteFieldTag;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so layout parameters on the template's root are not
            // applied.
            view = vi.inflate(R.layout.template_autocomplete_view, null);
        }

        view.setTag(autoCompleteFieldTag);
        HashMap<String, String> static_item = objects.get(position);

        if (static_item != null) {
            RelativeLayout linearLayout = (RelativeLayout) view.findViewById(R.id.searchTemplate);
            linearLayout.setBackgroundResource(R.color.transparent);

            TextView mainTextView = (TextView) view.findViewById(R.id.title);
            TextView subTextView = (TextView) view.findViewById(R.id.details);

            // Both texts are set only when main_text is non-empty. A missing secondary_text passes
            // null to setText, which TextView shows as empty.
            if (!TextUtils.isEmpty(static_item.get("main_text"))) {

                if (mainTextView != null) {
                    mainTextView.setText(static_item.get("main_text"));
                }
                if (subTextView != null) {
                    subTextView.setText(static_item.get("secondary_text"));
                }
            }
        }

        return view;
    }
}

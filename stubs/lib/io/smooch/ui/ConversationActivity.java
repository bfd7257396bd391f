/* Stand-in for the Smooch chat SDK (not served; a chat service): called members only. */
package io.smooch.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/** A plain screen where the live chat would be. */
public class ConversationActivity extends Activity {

    public static void show(Context context) {
        Intent intent = new Intent(context, ConversationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText("Live chat is not available here.");
        setContentView(text);
    }
}

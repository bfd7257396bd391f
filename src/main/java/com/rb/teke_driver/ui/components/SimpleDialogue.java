package com.rb.teke_driver.ui.components;

import android.app.Dialog;
import android.content.Context;

/**
 * A plain dialog whose content the caller sets.
 */
public class SimpleDialogue extends Dialog {

    public SimpleDialogue(Context context) {
        super(context);
    }
}

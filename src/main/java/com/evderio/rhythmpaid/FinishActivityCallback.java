/*
 * Dialog button callback that finishes the ChooseTaalActivity passed to it, whichever dialog or
 * button triggers it.
 */
package com.evderio.rhythmpaid;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * {@link MaterialDialog.SingleButtonCallback} that closes the activity
 */
class FinishActivityCallback implements MaterialDialog.SingleButtonCallback {
    final ChooseTaalActivity activity;

    FinishActivityCallback(ChooseTaalActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        // The dialog and action arguments are ignored.
        activity.finish();
    }
}

package com.evderio.rhythmpaid;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * {@link MaterialDialog.SingleButtonCallback} that closes the activity
 */
class ChooseTaalActivity$1 implements MaterialDialog.SingleButtonCallback {
    final ChooseTaalActivity activity;

    ChooseTaalActivity$1(ChooseTaalActivity activity) {
        this.activity = activity;
    }

    /**
     * Finishes the activity whichever button was pressed; which is not read.
     */
    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        activity.finish();
    }
}

package com.evderio.rhythmpaid;

import com.afollestad.materialdialogs.b;
import com.afollestad.materialdialogs.f;

/**
 * {@link f.j} that closes the activity
 */
class ChooseTaalActivity$1 implements f.j {
    final ChooseTaalActivity activity;

    ChooseTaalActivity$1(ChooseTaalActivity activity) {
        this.activity = activity;
    }

    /**
     * Finishes the activity whichever button was pressed; which is not read.
     */
    @Override
    public void a(f dialog, b which) {
        activity.finish();
    }
}

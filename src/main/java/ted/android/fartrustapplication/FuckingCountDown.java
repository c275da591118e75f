/*
 * Text view that also holds a countdown length in seconds; here the value is only stored and
 * returned.
 */
package ted.android.fartrustapplication;

import android.content.Context;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The countdown of a "TM" row; its time is in seconds.
 */
class FuckingCountDown extends AppCompatTextView {

    /**
     * Zero until setTime is called.
     */
    private int time;

    FuckingCountDown(Context context) {
        super(context);
    }

    void setTime(int time) {
        this.time = time;
    }

    int getTime() {
        return time;
    }
}

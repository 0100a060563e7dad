/*
 * Receives the input method's reply to a keyboard request and calls SoftInput.toggle only when the
 * reply says the soft keyboard was hidden or already hidden. The null Handler means the callback
 * is not posted to any looper.
 */
package com.rc.common.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.inputmethod.InputMethodManager;

import unnamed.SoftInput;

public final class KeyboardUtils$1 extends ResultReceiver {
    protected KeyboardUtils$1() {
        super((Handler) null);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        if (resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN || resultCode == InputMethodManager.RESULT_HIDDEN) {
            SoftInput.toggle();
        }

    }
}

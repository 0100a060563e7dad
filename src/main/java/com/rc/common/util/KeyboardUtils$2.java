/*
 * Calls SoftInput.toggle when an input-method reply reports the soft keyboard as shown, whether
 * newly or already, and ignores every other result code. The null Handler means the reply is not
 * posted to any looper.
 */
package com.rc.common.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.inputmethod.InputMethodManager;

import unnamed.SoftInput;

public final class KeyboardUtils$2 extends ResultReceiver {
    protected KeyboardUtils$2() {
        super((Handler) null);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Complements the other receiver, which toggles when the keyboard is hidden.
        if (resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN || resultCode == InputMethodManager.RESULT_SHOWN) {
            SoftInput.toggle();
        }

    }
}

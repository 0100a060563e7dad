// Stand-in for XPopup's com.lxj.xpopup.core.BasePopupView (library not available here): a full-screen
// dimmed overlay that show() adds on top of the activity's content (android.R.id.content). It holds the
// popup box, into which getImplLayoutId() is inflated before onCreate() runs (once, on the first show).
// A tap on the dim area dismisses it when dismissOnTouchOutside is set; dismiss() removes it and runs
// onDismiss().
package com.lxj.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

public abstract class BasePopupView extends FrameLayout {
    public PopupInfo popupInfo = new PopupInfo();
    private FrameLayout popupImplView;

    public BasePopupView(Context context) {
        super(context);
        setBackgroundColor(0x7F000000);
        setOnClickListener(v -> {
            if (popupInfo.dismissOnTouchOutside) dismiss();
        });
    }

    /** Layout inflated into the popup box; 0 = none (the popup builds its views in onCreate). */
    protected int getImplLayoutId() {
        return 0;
    }

    /** 0 = size from the layout. */
    protected int getPopupWidth() {
        return 0;
    }

    /** 0 = size from the layout. */
    protected int getPopupHeight() {
        return 0;
    }

    /** Where the box sits on the overlay (centre, bottom, under the atView ...). */
    protected abstract FrameLayout.LayoutParams getPopupLayoutParams();

    protected FrameLayout getPopupImplView() {
        return popupImplView;
    }

    /** Runs once, on the first show, with the box filled and attached. */
    protected void onCreate() {
        if (popupInfo.autoOpenSoftInput) {
            EditText editText = firstEditText(popupImplView);
            if (editText != null) {
                editText.requestFocus();
                inputMethodManager().showSoftInput(editText, 0);
            }
        }
    }

    protected void onDismiss() {
        if (popupInfo.autoOpenSoftInput) {
            inputMethodManager().hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    public BasePopupView show() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(this::show);
            return this;
        }
        if (isShow()) return this;
        ViewGroup content = getActivity().findViewById(android.R.id.content);
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (popupImplView == null) {
            popupImplView = new FrameLayout(getContext());
            popupImplView.setClickable(true);
            if (getImplLayoutId() != 0) LayoutInflater.from(getContext()).inflate(getImplLayoutId(), popupImplView);
            addView(popupImplView, getPopupLayoutParams());
            onCreate();
        } else {
            popupImplView.setLayoutParams(getPopupLayoutParams());
        }
        return this;
    }

    public void dismiss() {
        if (!isShow()) return;
        ((ViewGroup) getParent()).removeView(this);
        onDismiss();
    }

    public boolean isShow() {
        return getParent() != null;
    }

    private Activity getActivity() {
        Context context = getContext();
        while (!(context instanceof Activity)) context = ((ContextWrapper) context).getBaseContext();
        return (Activity) context;
    }

    protected int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private InputMethodManager inputMethodManager() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private static EditText firstEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText editText = firstEditText(((ViewGroup) view).getChildAt(i));
                if (editText != null) return editText;
            }
        }
        return null;
    }
}

// Stand-in for XPopup's com.lxj.xpopup.impl.LoadingPopupView (library not available here): a spinner on a
// dark box in the middle of the screen, built in code (a stub cannot use the app's resources).
package com.lxj.xpopup.impl;

import android.content.Context;
import android.widget.ProgressBar;

import com.lxj.xpopup.core.CenterPopupView;

public class LoadingPopupView extends CenterPopupView {

    public LoadingPopupView(Context context) {
        super(context);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        ProgressBar progressBar = new ProgressBar(getContext());
        progressBar.setPadding(dp(20), dp(20), dp(20), dp(20));
        getPopupImplView().setBackgroundColor(0xCC333333);
        getPopupImplView().addView(progressBar);
    }
}

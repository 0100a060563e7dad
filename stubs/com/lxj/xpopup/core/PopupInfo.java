// Stand-in for XPopup's com.lxj.xpopup.core.PopupInfo (library not available here): the options
// XPopup.Builder sets on a popup.
package com.lxj.xpopup.core;

import android.view.View;

import com.lxj.xpopup.enums.PopupPosition;

public class PopupInfo {
    public boolean dismissOnTouchOutside = true;
    public boolean autoOpenSoftInput = false;
    public View atView;
    public PopupPosition popupPosition;
}

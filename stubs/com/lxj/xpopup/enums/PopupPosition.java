// Stand-in for XPopup's com.lxj.xpopup.enums.PopupPosition (library not available here): where an
// attached popup opens relative to its atView (the app asks only for Bottom).
package com.lxj.xpopup.enums;

public enum PopupPosition {
    Bottom
}

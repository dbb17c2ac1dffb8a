package com.garteza.wrapper;

import android.view.ViewConfiguration;

class Wrapper14 {
    // API Level 14 version (ICE Cream Sandwich)
    @SuppressWarnings("unused")
    static boolean ViewConfiguration_hasPermanentMenuKey(ViewConfiguration vc) {
        return vc.hasPermanentMenuKey();
    }
}

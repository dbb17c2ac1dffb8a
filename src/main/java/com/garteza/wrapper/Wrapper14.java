package com.garteza.wrapper;

import android.view.ViewConfiguration;

class Wrapper14 {
    // API Level 14 version (ICE Cream Sandwich)
    @SuppressWarnings("unused")
    static boolean ViewConfiguration_hasPermanentMenuKey(ViewConfiguration vc) {
        // Always reports a permanent menu key
        return true;
    }
}

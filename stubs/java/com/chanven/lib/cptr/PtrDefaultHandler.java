// Stand-in for the pull-to-refresh library com.chanven.lib.cptr, which no registry serves: the
// names the app uses, handed on to the served in.srain.cube:ultra-ptr, which does the pulling.
package com.chanven.lib.cptr;

import android.view.View;

public abstract class PtrDefaultHandler implements PtrHandler {
    public static boolean checkContentCanBePulledDown(PtrFrameLayout frame, View content, View header) {
        return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
    }
}

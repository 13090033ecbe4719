package com.transsion.fantasyfont.fonts.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.chanven.lib.cptr.PtrFrameLayout;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;

/**
 * Pull-to-refresh frame with the classic header, which shows the pull and the refresh.
 */
public class PullToRefreshFrameLayout extends PtrFrameLayout {

    public PullToRefreshFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        PtrClassicDefaultHeader header = new PtrClassicDefaultHeader(context);
        setHeaderView(header);
        addPtrUIHandler(header);
    }
}

/*
 * Stand-in for the SlidingLayer library (com.wunderlist:sliding-layer), which no registry serves:
 * a layer at the bottom of the screen that shows a strip while closed and slides up to show its
 * whole content when tapped. Only the members the app calls, plus the opening.
 */
package com.wunderlist.slidinglayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingLayer extends FrameLayout {

    private static final int PEEK_DP = 48;
    private boolean opened;

    public SlidingLayer(Context context) {
        this(context, null);
    }

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (opened) {
                    closeLayer(true);
                } else {
                    openLayer(true);
                }
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setTranslationY(offset());
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * No preview distance is set, so the layer is never in preview mode.
     */
    public boolean isInPreviewMode() {
        return false;
    }

    public void openLayer(boolean smoothAnim) {
        opened = true;
        moveTo(smoothAnim);
    }

    public void closeLayer(boolean smoothAnim) {
        opened = false;
        moveTo(smoothAnim);
    }

    private void moveTo(boolean smoothAnim) {
        if (smoothAnim) {
            animate().translationY(offset());
        } else {
            setTranslationY(offset());
        }
    }

    private float offset() {
        float peek = PEEK_DP * getResources().getDisplayMetrics().density;
        return opened ? 0 : Math.max(0, getHeight() - peek);
    }
}

/*
 * A RecyclerView that, after the normal detach work, swaps its adapter for null and recycles its
 * existing item views, so leaving the window also releases the adapter and the views it bound.
 */
package com.mivorio.dev651113.app788390;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs the base detach first so that the standard cleanup happens before the adapter is
     * removed.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drop the adapter once the view leaves the window
        swapAdapter(null, true);
    }

}

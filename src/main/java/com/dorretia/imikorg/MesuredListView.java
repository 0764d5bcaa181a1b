/*
 * Makes a ListView report a height equal to its rows' total whenever the height spec is not
 * EXACTLY.
 */
package com.dorretia.imikorg;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class MesuredListView extends ListView {

    /**
     * Only the first 99 rows are measured; rows past that add nothing to the height.
     */
    private static final int MAX_SIZE = 99;

    public MesuredListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int mode = View.MeasureSpec.getMode(heightMeasureSpec);
        int hSize = View.MeasureSpec.getSize(heightMeasureSpec);

        int height;

        // For AT_MOST and UNSPECIFIED specs, each row is built fresh through getView with no
        // recycled view, given WRAP_CONTENT params if it is a ViewGroup, and measured, with one
        // divider added per measured row. Example: three 40px rows with 2px dividers give 126.
        if (mode != View.MeasureSpec.EXACTLY) {
            height = 0;

            ListAdapter adapter = getAdapter();
            if (adapter != null && !adapter.isEmpty()) {
                int count = 0;
                for (int i = 0; i < adapter.getCount() && i < MAX_SIZE; i++) {
                    View listItem = adapter.getView(i, null, this);
                    if (listItem instanceof ViewGroup) {
                        listItem.setLayoutParams(new AbsListView.LayoutParams(
                                AbsListView.LayoutParams.WRAP_CONTENT,
                                AbsListView.LayoutParams.WRAP_CONTENT));
                    }
                    listItem.measure(widthMeasureSpec, heightMeasureSpec);
                    height += listItem.getMeasuredHeight();
                    count++;
                }
                height += this.getDividerHeight() * count;
            }

            // AT_MOST caps the sum at the spec size, so 126 under AT_MOST 100 becomes 100;
            // UNSPECIFIED keeps the full sum.
            if (mode == View.MeasureSpec.AT_MOST) {
                if (height > hSize) {
                    height = hSize;
                }
            }
        } else {
            // An EXACTLY spec keeps the height super.onMeasure already set; the width always comes
            // from super.
            height = this.getMeasuredHeight();
        }

        this.setMeasuredDimension(this.getMeasuredWidth(), height);
    }
}

/*
 * ListView that measures itself to the full height of all its rows instead of a scrollable window.
 */
package de.melnevia.syght;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class NonScrollListView extends ListView {

    public NonScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    public NonScrollListView(Context context) {
        super(context);
    }

    public NonScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }



    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure at full content height so the list never scrolls itself
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
        // Integer.MAX_VALUE >> 2 (536870911) fits in the 30 size bits of a MeasureSpec. Copying
        // the measured height into the layout params requires the view to have params, that is, to
        // sit in a layout.
        getLayoutParams().height = getMeasuredHeight();
    }



}

/*
 * Grid view that, when its height is wrap_content, measures itself with a very large height limit
 * so every row is laid out and the grid takes its full content height; with any other height it
 * measures normally.
 */
package eu.evratix.kolektor.tools.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class LocationGridView extends GridView {

    private SharedPreferences preferences;

    public LocationGridView(Context context) {
        super(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public LocationGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public LocationGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expandSpec;
        // When wrapping content, let the grid grow to show all rows instead of scrolling
        if (this.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // The top two bits of a measure spec hold the mode, so shifting right by two keeps the
            // size within the 30 size bits: 536870911 pixels.
            expandSpec = MeasureSpec.makeMeasureSpec(
                    Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        } else {
            expandSpec = heightMeasureSpec;
        }
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

}

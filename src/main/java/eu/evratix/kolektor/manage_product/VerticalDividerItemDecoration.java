package eu.evratix.kolektor.manage_product;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves dividerHeight pixels of space below every row of a vertical list but the last, like
 * ListView.setDividerHeight on the list screens. The gap shows the list's background.
 */
public class VerticalDividerItemDecoration extends RecyclerView.ItemDecoration {

    private int dividerHeight;

    /**
     * isPortrait is accepted for the callers; the space is the same in both orientations.
     */
    public VerticalDividerItemDecoration(int dividerHeight, boolean isPortrait) {
        this.dividerHeight = dividerHeight;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) != state.getItemCount() - 1) {
            outRect.bottom = dividerHeight;
        }
    }
}

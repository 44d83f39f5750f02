package eu.evratix.kolektor.tools.draggable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * GridView whose items can be dragged to a new place. A long press on an item starts edit mode and
 * drags that item. In edit mode a touch on an item picks it at once. While the finger moves, the
 * item is moved through the adapter (DynamicGridAdapterInterface) to the cell under the finger.
 * In edit mode taps do not reach the item click listener.
 */
public class DynamicGridView extends GridView {

    private OnDragListener onDragListener;

    private boolean editMode = false;
    private boolean wobbleInEditMode = true;

    /**
     * Current position of the dragged item, or INVALID_POSITION when nothing is dragged.
     */
    private int dragPosition = INVALID_POSITION;

    public DynamicGridView(Context context) {
        super(context);
        init();
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        super.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (!isEnabled() || editMode) {
                    return false;
                }
                startEditMode(position);
                return dragPosition != INVALID_POSITION;
            }
        });
    }

    public void setOnDragListener(OnDragListener onDragListener) {
        this.onDragListener = onDragListener;
    }

    public void setWobbleInEditMode(boolean wobbleInEditMode) {
        this.wobbleInEditMode = wobbleInEditMode;
        updateChildren();
    }

    public void startEditMode() {
        startEditMode(INVALID_POSITION);
    }

    /**
     * Enters edit mode and, when the grid is enabled, starts dragging the item at position. The
     * next touch on an item picks that item instead.
     */
    public void startEditMode(int position) {
        editMode = true;
        if (isEnabled() && position != INVALID_POSITION) {
            startDrag(position);
        }
        updateChildren();
    }

    public void stopEditMode() {
        editMode = false;
        dragPosition = INVALID_POSITION;
        updateChildren();
    }

    private void startDrag(int position) {
        if (position < 0 || position >= getCount() || !getReorderAdapter().canReorder(position)) {
            return;
        }
        dragPosition = position;
        // Keeps a scrolling parent from taking over the move events.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (onDragListener != null) {
            onDragListener.onDragStarted(position);
        }
        updateChildren();
    }

    private void stopDrag() {
        dragPosition = INVALID_POSITION;
        updateChildren();
    }

    private DynamicGridAdapterInterface getReorderAdapter() {
        return (DynamicGridAdapterInterface) getAdapter();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragPosition = INVALID_POSITION;
                if (editMode && isEnabled()) {
                    startDrag(pointToPosition(x, y));
                    if (dragPosition != INVALID_POSITION) {
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragPosition != INVALID_POSITION) {
                    int target = pointToPosition(x, y);
                    if (target != INVALID_POSITION && target != dragPosition
                            && getReorderAdapter().canReorder(target)) {
                        int oldPosition = dragPosition;
                        dragPosition = target;
                        getReorderAdapter().reorderItems(oldPosition, target);
                        if (onDragListener != null) {
                            onDragListener.onDragPositionsChanged(oldPosition, target);
                        }
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragPosition != INVALID_POSITION) {
                    stopDrag();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Views are rebound after each reorder, so the drag and edit marks are set again here.
        updateChildren();
    }

    /**
     * Dims the dragged item and, in edit mode with wobble on, rocks every item slightly.
     */
    private void updateChildren() {
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setAlpha(first + i == dragPosition ? 0.5f : 1f);
            if (editMode && wobbleInEditMode) {
                if (child.getAnimation() == null) {
                    float angle = (first + i) % 2 == 0 ? 2f : -2f;
                    Animation wobble = new RotateAnimation(-angle, angle,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    wobble.setDuration(150);
                    wobble.setRepeatMode(Animation.REVERSE);
                    wobble.setRepeatCount(Animation.INFINITE);
                    child.startAnimation(wobble);
                }
            } else if (child.getAnimation() != null) {
                child.clearAnimation();
            }
        }
    }

    public interface OnDragListener {
        void onDragStarted(int position);

        void onDragPositionsChanged(int oldPosition, int newPosition);
    }
}

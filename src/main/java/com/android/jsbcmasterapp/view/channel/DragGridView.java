package com.android.jsbcmasterapp.view.channel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.jsbcmasterapp.view.SetChannelTextDialog;

/**
 * Grid of the user's channels. Taps go to the OnItemClickedListener; in the dialog's edit mode a
 * long press picks a channel up (never the notMovePosition one), the finger moves it, and
 * releasing it over another channel reports DropListener.drop(from, to). The grid is as tall as
 * all its rows, so it never scrolls by itself.
 */
public class DragGridView extends GridView {
    private OnItemClickedListener onItemClickedListener;
    private DropListener dropListener;
    private SetChannelTextDialog setChannel;
    private int notMovePosition = -1;
    private int dragPosition = INVALID_POSITION;
    private View dragView;
    private float downX, downY;

    public interface OnItemClickedListener {
        void onItemClick(int position);
    }

    public interface DropListener {
        void refreashUI();

        void drop(int from, int to);
    }

    public DragGridView(Context context) {
        this(context, null);
    }

    public DragGridView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.gridViewStyle);
    }

    public DragGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onItemClickedListener != null) {
                    onItemClickedListener.onItemClick(position);
                }
            }
        });
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return startDrag(position);
            }
        });
    }

    public void setOnItemClickedListener(OnItemClickedListener onItemClickedListener) {
        this.onItemClickedListener = onItemClickedListener;
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    public void setSetChannel(SetChannelTextDialog setChannel) {
        this.setChannel = setChannel;
    }

    public void setNotMovePosition(int notMovePosition) {
        this.notMovePosition = notMovePosition;
    }

    /**
     * Picks up the channel at position; only in edit mode and never the fixed one.
     */
    boolean startDrag(int position) {
        if (setChannel == null || !setChannel.edit_flag || position == notMovePosition
                || position == INVALID_POSITION) {
            return false;
        }
        dragPosition = position;
        dragView = getChildAt(position - getFirstVisiblePosition());
        if (dragView != null) {
            dragView.setAlpha(0.7f);
            dragView.setScaleX(1.1f);
            dragView.setScaleY(1.1f);
        }
        return true;
    }

    /**
     * Puts the picked-up channel down over (x, y): a drop on another movable channel reorders,
     * anything else only redraws.
     */
    void stopDrag(int x, int y) {
        int from = dragPosition;
        dragPosition = INVALID_POSITION;
        if (dragView != null) {
            dragView.setAlpha(1f);
            dragView.setScaleX(1f);
            dragView.setScaleY(1f);
            dragView.setTranslationX(0);
            dragView.setTranslationY(0);
            dragView = null;
        }
        int to = pointToPosition(x, y);
        if (dropListener == null) {
            return;
        }
        if (to != INVALID_POSITION && to != from && to != notMovePosition) {
            dropListener.drop(from, to);
        } else {
            dropListener.refreashUI();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        }
        if (dragPosition != INVALID_POSITION) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    if (dragView != null) {
                        dragView.setTranslationX(ev.getX() - downX);
                        dragView.setTranslationY(ev.getY() - downY);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The list's own touch state is ended as a cancel, so no click follows the drop.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    if (ev.getAction() == MotionEvent.ACTION_UP) {
                        stopDrag((int) ev.getX(), (int) ev.getY());
                    } else {
                        stopDrag(-1, -1);
                    }
                    return true;
                default:
                    return true;
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}

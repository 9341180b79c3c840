/*
 * Copies every touch it intercepts to the linked BizView: to the list and its data view while the
 * list is shown, otherwise to the main view, and it never claims the event.
 */
package kr.co.brararen.knterm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

// 투명 이벤트 마스크
public class EventMask extends FrameLayout {
    /**
     * Set by the owner; while it is null, touches are not copied anywhere.
     */
    public BizView _biz = null;

    public EventMask(@NonNull Context context) {
        super(context);
        initView();
    }

    public EventMask(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public EventMask(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public void initView() {
    }

    /**
     * Returning false lets the event continue to this layout's children as usual, so the calls
     * here duplicate the touch rather than redirect it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (_biz == null) return false;
        if (!_biz._list._isShown) {
            _biz._view.onTouchEvent(ev);
        } else {
            _biz._list._list.onTouchEvent(ev);
            _biz._list._dataView.onTouchEvent(ev);
        }
        return false;
    }
}

/*
 * On-screen keyboard overlay inflated from a layout, parked below the display and slid in by show
 * and out by hide. A long press on the delete key sends LONGDEL to the current activity's BizView.
 * Touches over the keyboard are copied to the BizView's list or main view, unless the prev, next
 * or enter key is being pressed.
 */
package kr.co.brararen.knterm;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class Keyboard extends FrameLayout {
    public View _view = null;
    public BizView _biz = null;
    public boolean _isShown = false;
    /**
     * Display height taken at construction and used as the hidden offset, so the panel sits
     * entirely below the screen.
     */
    public float _screenHeight = 0;
    public boolean _skipChain = false;
    public Control _prev = null;
    public Control _next = null;
    public Control _enter = null;

    public Keyboard(@NonNull Context context) {
        super(context);
        initView();
    }

    public Keyboard(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public Keyboard(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        _screenHeight = metrics.heightPixels;
        _view = View.inflate(getContext(), R.layout.keyboard, null);
        // Partial transparency lets the screen beneath show through the keys.
        _view.setAlpha(0.6f);
        addView(_view);
        _view.setTranslationY(_screenHeight);

        Control del = findViewById(R.id.del);
        del.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((BizActivity)getContext())._biz.OnKey("LONGDEL");
                // Returning false leaves the long press unconsumed, so the normal click can still
                // follow on release.
                return false;
            }
        });
        _prev = findViewById(R.id.prev);
        _next = findViewById(R.id.next);
        _enter = findViewById(R.id.enter);
    }

    public void show() {
        // Nothing happens unless the custom keyboard setting is on; _isShown keeps a repeat call
        // from restarting the animation.
        if (!Cmf._custom_keyboard) return;
        if (_isShown) return;
        _isShown = true;
        _view.animate().translationY(0);
    }

    public void hide() {
        if (!_isShown) return;
        _isShown = false;
        _view.animate().translationY(_screenHeight);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // _biz must be set before touches arrive, since it is read without a null check; while a
        // navigation key is pressed, nothing is copied, so the list does not also react to that
        // touch.
        if (!_biz._list._isShown) {
            _biz._view.onTouchEvent(ev);
        } else if (_prev._pressing || _next._pressing || _enter._pressing) {
        } else {
            _biz._list._list.onTouchEvent(ev);
            _biz._list._dataView.onTouchEvent(ev);
        }
        return false;
    }
}

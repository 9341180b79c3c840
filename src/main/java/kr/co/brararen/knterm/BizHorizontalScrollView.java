package kr.co.brararen.knterm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroller that holds the scrolling columns of BizList.
 */
public class BizHorizontalScrollView extends HorizontalScrollView {
    /**
     * Layout inflation calls the two-argument constructor, so this view can't be used from XML
     * without it.
     */
    public BizHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

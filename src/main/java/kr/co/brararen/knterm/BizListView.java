package kr.co.brararen.knterm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView of BizList that remembers the selected row and, for editable lists, the selected cell.
 */
public class BizListView extends ListView {
    /**
     * Both start at -1, before any row or cell has been selected.
     */
    public int _selectedIndex = -1;
    public int _selectedCellIndex = -1;

    public BizListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

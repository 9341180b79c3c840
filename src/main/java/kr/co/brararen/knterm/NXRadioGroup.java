/*
 * Lays radio buttons out in a grid of rows, each row a horizontal LinearLayout 40dp high whose
 * buttons share the width equally. Each button's id is its position in _radioButtons, and check
 * keeps exactly that index checked by visiting the whole list, since the buttons sit inside row
 * layouts. After check, the registered listener is told the chosen id.
 */
package kr.co.brararen.knterm;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

public class NXRadioGroup extends RadioGroup {
    public int _checkedIndex = -1;
    public ArrayList<RadioButton> _radioButtons = new ArrayList<>();
    public LinearLayout _currentRow = null;
    public OnCheckedListener  _onCheckedListener = null;

    public NXRadioGroup(Context context) {
        super(context);
    }

    public NXRadioGroup(Context context, String alias) {
        super(context);
        setTag(alias);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.TOP);
        // addRadioButton needs a current row, which only this constructor or addRow creates.
        addRow();
    }

    /**
     * Later buttons go into the newest row; earlier rows are not refilled.
     */
    public void addRow() {
        _currentRow = new LinearLayout(getContext());
        _currentRow.setOrientation(LinearLayout.HORIZONTAL);
        addView(_currentRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Cmf.convertDpToPixel(40)));
    }

    public int getRowCount() {
        return getChildCount();
    }
    
    public void addRadioButton(String text) {
        RadioButton rb = new RadioButton(getContext());
        // The id doubles as list index, e.g. the third button gets id 2, so check(2) checks only
        // _radioButtons.get(2).
        rb.setId(_radioButtons.size());
        rb.setBackgroundResource(R.drawable.radio_button);
        rb.setGravity(Gravity.CENTER);
        rb.setButtonDrawable(null);
        rb.setTextColor(Color.WHITE);
        rb.setText(text);
        NXRadioGroup group = this;
        rb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routing through check keeps the single-selection rule and listener notification
                // in one place.
                group.check(v.getId());
            }
        });
        _radioButtons.add(rb);
        _currentRow.addView(rb, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    @Override
    public void check(int id) {
        // Any id is stored, even out of range; then no button stays checked and the getters below
        // return null or "".
        _checkedIndex = id;
        for(int i = 0; i < _radioButtons.size(); i++) _radioButtons.get(i).setChecked(i == _checkedIndex);
        // Exceptions from the listener, including a missing listener, are swallowed so checking
        // still succeeds.
        try {
            _onCheckedListener.onChecked(id);
        } catch (Exception e) {

        }
    }

    public int getCheckedIndex() {
        return _checkedIndex;
    }

    public RadioButton getCheckedRadioButton() {
        return (_checkedIndex >= 0 && _checkedIndex < _radioButtons.size())? _radioButtons.get(_checkedIndex) : null;
    }

    public String getCheckedRadioButtonText() {
        return (_checkedIndex >= 0 && _checkedIndex < _radioButtons.size())? _radioButtons.get(_checkedIndex).getText().toString() : "";
    }

    public void setOnCheckedListener(OnCheckedListener  onCheckedListener) {
        _onCheckedListener = onCheckedListener;
    }

    public interface OnCheckedListener {
        void onChecked(int id);
    }

}

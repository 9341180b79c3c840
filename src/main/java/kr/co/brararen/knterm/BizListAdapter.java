/*
 * Turns the rows of the parent BizList's _datas (each a LinkedHashMap of column key to value) into
 * list item views, one vertical LinearLayout per row holding horizontal lines of cells. Only keys
 * containing "__" become cells, keys starting with "lf" end the current line, and a "selected" key
 * marks the row. A new view keeps its cells in a Hashtable keyed by column key; a reused view
 * looks them up there and only rewrites text, colours and backgrounds. Editable cells read their
 * value from the parent with getValue on focus gain and write it back with setValue on focus loss.
 */
package kr.co.brararen.knterm;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Set;

public class BizListAdapter extends BaseAdapter {

    /**
     * Must be set before the list asks for views; while it is null, getCount returns 0 and getView
     * returns null.
     */
    public BizList _parent = null;

    @Override
    public int getCount() {
        if (_parent == null)
            return 0;
        return _parent._datas.size();
    }

    @Override
    public Object getItem(int position) {
        if (_parent == null)
            return null;
        return _parent._datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Hashtable<String, TextView> tag = null;

        if (_parent == null)
            return null;
        Context ctx = parent.getContext();
        // The neighbouring rows are null at the first and last position; they are used to blank or
        // merge repeated values in fixed columns.
        LinkedHashMap<String, String> prevrow = null;
        if (position > 0) {
            prevrow = _parent._datas.get(position-1);
        }
        LinkedHashMap<String, String> nextrow = null;
        if (position < _parent._datas.size() - 1) {
            nextrow = _parent._datas.get(position + 1);
        }
        LinkedHashMap<String, String> table = _parent._datas.get(position);
        Set<String> set = table.keySet();
        // Only the presence of the key matters, not its value.
        boolean selected = table.containsKey("selected");
        boolean sum = false;

        // keys starting with "lf" start a new line within the item
        int lncount = 1, lnseq = 1;
        // lncount is one more than the number of "lf" keys. A row with two of them has three
        // lines, and only cells on the last line (lnseq == lncount) get the bottom-border
        // drawable.
        for (String token: set) {
            if (token.indexOf("lf") == 0) {
                lncount++;
            }
        }

        // The reuse path expects the recycled view to have been built for the same set of "__"
        // keys, because each cell is fetched from its tag by key.
        if (convertView != null) {
            tag = (Hashtable<String, TextView>) convertView.getTag();
            int colseq = 0;
            for (String token: set) {
                if (token.equals("selected"))
                    continue;

                if (token.indexOf("lf") == 0) {
                    lnseq++;
                } else if (token.indexOf("__") >= 0) {
                    // key format: name__<type><weight>__<options...>
                    String[] datas = token.split("__", -1);
                    String header = datas[0];
                    String str = table.get(token);
                    boolean isNumber = false, isDate = false, isSelected;

                    // With no editable columns, every cell of a selected row is highlighted.
                    // Otherwise only the cell whose key is the editable at
                    // _list._selectedCellIndex is highlighted.
                    isSelected = (selected && (_parent._editables.size() == 0 || token.equals(_parent._editables.get(_parent._list._selectedCellIndex))));

                    if (datas.length > 1) {
                        // The first letter of the second segment gives the type: 'n' for number,
                        // 'd' for date, anything else for text.
                        isNumber = (datas[1].charAt(0) == 'n');
                        isDate = (datas[1].charAt(0) == 'd');
                    }
                    colseq++;
                    TextView cell = tag.get(token);
                    // Updated on every reuse so the focus listeners read and write the row this
                    // view now shows.
                    cell.setTag(R.id.id, position); // the row this view shows now
                    // Colour and size are reset before the options so nothing left from the
                    // previously shown row survives.
                    cell.setTextColor((isSelected) ? Color.WHITE : Color.BLACK);
                    cell.setTextSize(Cmf._font_size);
                    // Options follow the type segment. "#…" sets a colour (bad colours are
                    // ignored), RIGHT and CENTER set gravity, and anything else that parses to a
                    // positive number is a font size in dp. For example, "qty__n2__RIGHT__14" is a
                    // number column of weight 2, right-aligned, size 14.
                    for (int i = 2; i < datas.length; i++) {
                        if (datas[i].indexOf("#") == 0) {
                            try {
                                cell.setTextColor(Color.parseColor(datas[i]));
                            } catch (Exception e) {}
                        } else if (datas[i].equals("RIGHT")) {
                            cell.setGravity(Gravity.RIGHT);
                        } else if (datas[i].equals("CENTER")) {
                            cell.setGravity(Gravity.CENTER);
                        } else {
                            int s = Cmf.parseInt(datas[i]);
                            if (s > 0)
                                cell.setTextSize(Cmf.convertDpToPixelFont(s));
                        }
                    }
                    // A per-row colour stored under "<header>_xcrs" is applied after the options,
                    // so it overrides any "#" option.
                    if (table.containsKey(header + "_xcrs"))
                        cell.setTextColor(Color.parseColor(table.get(header + "_xcrs")));
                    // Columns with a formula in _sumfn show the result of Cmf.calc over the whole
                    // row instead of the stored value.
                    if (_parent._sumfn.containsKey(token)) {
                        str = Cmf.calc(_parent._sumfn.get(token), table);
                    }
                    String text;
                    // Once an earlier cell in this row holds "소계", later cells show text only if
                    // they are numeric and Cmf.isNeedToSum accepts their header. In a read-only
                    // list, a fixed column is blanked when its rollup key equals the previous
                    // row's. For example, with _fixed = 2, the cell at colseq 1 compares
                    // getRollupKey(table, 0) with getRollupKey(prevrow, 0).
                    if (str.equals("소계")) {
                        text = str;
                    } else if (!sum || (isNumber && Cmf.isNeedToSum(header))) {
                        if (_parent._editables.size() == 0 && _parent._fixed > 0 && _parent._fixed >= colseq && prevrow != null && Cmf.getRollupKey(table, colseq - 1).equals(Cmf.getRollupKey(prevrow, colseq - 1))) {
                            text = "";
                        } else {
                            // Cells have zero padding, so text gets a leading space and numbers a
                            // trailing one to keep them off the cell edges.
                            text = (isDate) ? " " + Cmf.toDate(str) : ((isNumber) ? Cmf.toCurrency(str) + " " : " " + str);
                        }
                    } else {
                        text = "";
                    }
                    cell.setText(text);
                    // The flag stays set for the rest of the row, so the "소계" column must come
                    // before the columns it affects in the map's key order.
                    sum = sum || str.equals("소계");
                    int res = 0;

                    // The base background depends on the no-border mode, whether the column is
                    // editable, or striping: with no fixed columns, odd positions use cell_sum. A
                    // subtotal, a selection or a merge then overrides it.
                    if (_parent._noBorder) {
                        res = (lnseq < lncount) ? R.drawable.cell_noborder: R.drawable.cell_bottom;
                    } else if (_parent._editables.contains(token)) {
                        res = R.drawable.cell;
                    } else {
                        res = (_parent._fixed == 0 && position % 2 == 1) ? R.drawable.cell_sum : R.drawable.cell_label;
                    }

                    if (sum) {
                        res = R.drawable.cell_sum;
                    } else if (isSelected) {
                        res = R.drawable.cell_selected;
                    } else {
                        // Mirrors the blanking against the previous row: a cell whose group
                        // continues in the next row uses the merged drawable so the group looks
                        // joined.
                        if (_parent._editables.size() == 0 && _parent._fixed > 0 && _parent._fixed >= colseq && nextrow != null && Cmf.getRollupKey(table, colseq - 1).equals(Cmf.getRollupKey(nextrow, colseq - 1))) {
                            res = R.drawable.cell_merged_label;
                        }
                    }

                    cell.setBackgroundResource(res);
                }
            }
        } else {
            LinearLayout row, view = new LinearLayout(ctx);
            view.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams vParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tag = new Hashtable<String, TextView>();
            row = null;
            int weightsum = 0, colseq = 0;

            for (String token: set) {
                if (token.equals("selected"))
                    continue;

                if (row == null) {
                    row = new LinearLayout(ctx);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                }

                if (token.indexOf("lf") == 0) {
                    lnseq++;
                    // Closes the current line with a weight sum equal to the weights of its cells.
                    row.setWeightSum(weightsum);
                    view.addView(row, vParam);
                    row = null;
                    weightsum = 0;
                    colseq = 0;
                    continue;
                }

                // Keys without "__" hold helper values such as "_xcrs" colours and get no cell.
                if (token.indexOf("__") < 0) continue;

                // key format: name__<type><weight>__<options...>
                String[] datas = token.split("__", -1);
                String header = datas[0];
                String str = table.get(token);
                boolean isNumber = false, isDate = false, isSelected;

                isSelected = (selected && (_parent._editables.size() == 0 || token.equals(_parent._editables.get(_parent._list._selectedCellIndex))));

                int wweight = 1;

                if (datas.length > 1) {
                    isNumber = (datas[1].charAt(0) == 'n');
                    isDate = (datas[1].charAt(0) == 'd');
                    // The weight is the number after the type letter; "n3" gives 3.
                    // Integer.parseInt throws if it is not a number.
                    wweight = Integer.parseInt(datas[1].substring(1));
                }
                colseq++;
                weightsum += wweight;

                // An editable column gets an EditText unless the custom keyboard is on; then it
                // stays a TextView.
                final TextView cell = (!Cmf._custom_keyboard && _parent._editables.contains(token)) ?  new EditText(ctx) : new TextView(ctx);
                // The plain tag holds the column key, read back on focus loss. The R.id.id tag
                // below holds the row position.
                cell.setTag(token);
                cell.setPadding(0, 0, 0, 0);
                cell.setTextSize(Cmf._font_size);
                // With fixed columns, the weight also becomes a fixed width in dp; otherwise width
                // 0 leaves sizing to the layout weight.
                cell.setWidth((_parent._fixed > 0) ? Cmf.convertDpToPixel(wweight) : 0);
                cell.setSingleLine(true);
                cell.setLines(1);

                // With a hardware keyboard, the soft keyboard is disabled for editable cells;
                // otherwise number columns get a numeric input type.
                if (cell instanceof EditText && Cmf._hardware_keyboard) {
                    Cmf.disableSoftInput((EditText)cell, false);
                } else if (isNumber) {
                    cell.setInputType(InputType.TYPE_CLASS_NUMBER);
                }

                cell.setTag(R.id.id, position);
                if (cell instanceof EditText) {
                    final String key = token;
                    // Focus changes read and write the row the view shows, kept in its R.id.id tag
                    // and set again when the view is reused for another row.

                    cell.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                // Records the touched cell as the active one before focus arrives.
                                // Returning false lets normal touch handling continue.
                                Cmf._active = cell;
                            }
                            return false;
                        }
                    });

                    cell.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                Cmf._active = cell;

                                // On focus gain the formatted text is replaced by the raw value
                                // from the parent, so the user edits the unformatted value.
                                String value = _parent.getValue((int) cell.getTag(R.id.id), key);
                                cell.setText(value);
                                cell.requestFocus();

                                // Posting to the main looper makes select-all and the soft
                                // keyboard run after the current focus event has been handled.
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                Runnable myRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        ((EditText)cell).selectAll();
                                        if (!Cmf._hardware_keyboard)
                                            Cmf.showSoftInput(cell);
                                    }
                                };
                                mainHandler.post(myRunnable);
                            } else {
                                // Whatever text is in the box is written back to the row held in
                                // R.id.id, under the column key.
                                String key = cell.getTag().toString();
                                String value = cell.getText().toString();
                                _parent.setValue((int) cell.getTag(R.id.id), key, value);
                            }
                        }
                    });
                }

                // Every line has the height given by _defaultHeight in dp, and the width is shared
                // by weight.
                row.addView(cell, new LinearLayout.LayoutParams(0, Cmf.convertDpToPixel(_parent._defaultHeight), wweight));

                tag.put(token, cell);
                // Default alignment by type; the options loop below may override it.
                cell.setGravity(isNumber ? Gravity.RIGHT|Gravity.CENTER_VERTICAL : Gravity.LEFT|Gravity.CENTER_VERTICAL);
                cell.setTextColor((isSelected) ? Color.WHITE : Color.BLACK);
                cell.setTextSize(Cmf._font_size);

                for (int i = 2; i < datas.length; i++) {
                    if (datas[i].indexOf("#") == 0) {
                        try {
                            cell.setTextColor(Color.parseColor(datas[i]));
                        } catch (Exception e) {}
                    } else if (datas[i].equals("RIGHT")) {
                        cell.setGravity(Gravity.RIGHT);
                    } else if (datas[i].equals("CENTER")) {
                        cell.setGravity(Gravity.CENTER);
                    } else {
                        int s = Cmf.parseInt(datas[i]);
                        if (s > 0)
                            cell.setTextSize(Cmf.convertDpToPixelFont(s));
                    }
                }
                if (table.containsKey(header + "_xcrs"))
                    cell.setTextColor(Color.parseColor(table.get(header + "_xcrs")));
                if (_parent._sumfn.containsKey(token)) {
                    str = Cmf.calc(_parent._sumfn.get(token), table);
                }
                String text;
                if (str.equals("소계")) {
                    text = str;
                } else if (!sum || (isNumber && Cmf.isNeedToSum(header))) {
                    if (_parent._editables.size() == 0 && _parent._fixed > 0 && _parent._fixed >= colseq && prevrow != null && Cmf.getRollupKey(table, colseq - 1).equals(Cmf.getRollupKey(prevrow, colseq - 1))) {
                        text = "";
                    } else {
                        text = (isDate) ? " " + Cmf.toDate(str) : ((isNumber) ? Cmf.toCurrency(str) + " " : " " + str);
                    }
                } else {
                    text = "";
                }
                cell.setText(text);
                sum = sum || str.equals("소계");
                int res = 0;

                if (_parent._noBorder) {
                    res = (lnseq < lncount) ? R.drawable.cell_noborder: R.drawable.cell_bottom;
                } else if (_parent._editables.contains(token)) {
                    res = R.drawable.cell;
                } else {
                    res = (_parent._fixed == 0 && position % 2 == 1) ? R.drawable.cell_sum : R.drawable.cell_label;
                }

                if (sum) {
                    res = R.drawable.cell_sum;
                } else if (isSelected) {
                    res = R.drawable.cell_selected;
                } else {
                    if (_parent._editables.size() == 0 && _parent._fixed > 0 && _parent._fixed >= colseq && nextrow != null && Cmf.getRollupKey(table, colseq - 1).equals(Cmf.getRollupKey(nextrow, colseq - 1))) {
                        res = R.drawable.cell_merged_label;
                    }
                }

                cell.setBackgroundResource(res);
            }
            // The last line usually has no trailing "lf" key, so it is closed here.
            if (row != null) {
                row.setWeightSum(weightsum);
                view.addView(row, vParam);
            }
            // Stored so a later reuse of this view can find each cell by key.
            view.setTag(tag);
            convertView = view;
        }
        return convertView;
    }
}

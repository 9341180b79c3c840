/*
 * Shows a result set as a grid panel that slides up from below the screen, with optional frozen
 * leading columns, a header built from encoded column keys, a footer holding a row count and
 * column sums, and optional subtotal rows. show() reads a stored column layout, builds and runs a
 * query, and hands the rows to setData(). setData() treats the first row as the header:
 * setHeader() sets the fixed and rollup counts, attaches the adapter to two list views and builds
 * the header, and setFooter() builds the footer and fills in its totals. With fixed columns, the
 * two lists mirror each other's vertical scroll. Selection and edits are kept as "selected" and
 * "modified" entries in each row map, and hide() checks the "modified" entries before closing.
 */
package kr.co.brararen.knterm;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Column keys have the form name__<type letter><width>, for example "amt__n80". The letter 'n'
 * marks a number and 'd' a date, and the digits are a width in dp. Layout keys "lf" (new header
 * row), "fs" (fixed split) and "rs" (rollup split) carry no "__".
 */
public class BizList extends FrameLayout {
    /**
     * Horizontal scroller around the data. In fixed mode, selectRow() scrolls it so that the
     * selected cell stays visible.
     */
    public BizHorizontalScrollView _dataView = null;
    public LinearLayout			   _container = null;
    public LinearLayout			   _post_container = null;
    public BizListView 			   _list = null;
    public BizListView 			   _post_list = null;
    public BizListAdapter		   _adapter = null;	
	public BizActivity             _activity = null;
    public EventMask               _eventMask = null;
    /**
     * Set from the header's "sub_code" value; its presence also forces single selection.
     */
    public String				   _sub_program_id = "";
    /**
     * Comma-joined layout keys of the header now in use. checkHeader() compares against it to
     * decide whether the views must be rebuilt.
     */
    public String                  _header_hash = "";
    public LinkedHashMap<String,String> _header = new LinkedHashMap<>();
    /**
     * Footer formula per column, taken from the text after '?' in the header label. setFooter()
     * evaluates it with Cmf.calc2 over all the footer sums.
     */
    public LinkedHashMap<String,String> _sumfn = new LinkedHashMap<>();
    /**
     * Running sums keyed by column key. Only numeric columns that Cmf.isNeedToSum accepts get an
     * entry.
     */
    public LinkedHashMap<String,Double> _footer = new LinkedHashMap<>();
    /**
     * Footer TextViews keyed by column key, plus one cell under the key "count". An empty map
     * tells setFooter() that the footer still has to be built.
     */
    public LinkedHashMap<String,TextView> _footerControls = new LinkedHashMap<>();
    public ResultSet               _datas = new ResultSet();
    public ArrayList<String>       _functions = new ArrayList<>();
    public LinkedHashMap<String,String>  _columns = new LinkedHashMap<>();
    /**
     * Column keys in header order. A key's index is compared with _fixed to decide which list view
     * draws that column.
     */
    public ArrayList<String>	   _aliases = new ArrayList<>();
    public boolean				   _isShown = false;
	/**
	 * Height of the screen in pixels. Translating by this amount moves the panel just off the
	 * bottom edge.
	 */
	public float				   _screenHeight = 0;
    /**
     * Time of the previous tap on either list. A second tap on the same row within 500 ms counts
     * as activation.
     */
    private long                   _lastClickTime = 0;
    /**
     * Number of leading columns drawn in the frozen list; 0 means a single list. In the layout's
     * xml ids, the container with id container is named "post" only when this is 0.
     */
    public  int					   _fixed = 0;
    /**
     * Number of leading columns that define subtotal levels. When no "fs" key is given, it also
     * becomes the fixed count.
     */
    public  int					   _rollup = 0;
    /**
     * Total width in dp of the fixed columns, summed across all header rows.
     */
    public  int					   _postWeight = 0;
    /**
     * Total width in dp of the header row built last. createHeader() resets it at each "lf" key.
     */
    public  int					   _totalWeight = 0;
    /**
     * Row height in dp. A "row_height" entry in the header or the stored layout replaces it.
     */
    public  int         		   _defaultHeight = 30;
    public  int					   _selectable = 0;
    /**
     * The list the user is dragging now, or null. Only this list drives the mirrored scroll, so
     * programmatic scrolling of the other list does not echo back.
     */
    public  ListView			   _scrolling = null;
    /**
     * Keys of the editable columns; their order sets the order of cells for navigation. Bare names
     * are accepted, and setHeader() expands them to full keys.
     */
    public	ArrayList<String>	   _editables = new ArrayList<>();
	/**
	 * Set to true by selectRow() and cleared by setValue().
	 */
	public  boolean				   _justSelected = false;
    public  boolean                _noDoubleClick = false;
	public	boolean				   _noBorder = false;
	public  boolean                _noHeader = false;
	public  boolean                _noFooter = false;
	public  final static int	   NO_SELECT = 0;
    public  final static int	   SINGLE_SELECT = 1;
    public  final static int	   MULTI_SELECT = 2;

    /**
     * Each constructor ends with initView(), so every instance starts hidden below the screen.
     */
    public BizList(Context context) {
        super(context);
        initView();
    }

    public BizList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BizList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }
	
	/**
	 * The context is cast to BizActivity and the mask is looked up here. A failure is swallowed
	 * and leaves the fields null; hide() and show() check _eventMask for null but use _activity
	 * directly.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		try {
			_activity = (BizActivity)getContext();
			_eventMask = findViewById(R.id.mask);
		} catch (Exception ex) {
			
		}		
	}

    /**
     * The panel starts moved down by the full screen height. show() animates it back to 0.
     */
    private void initView() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        _screenHeight = metrics.heightPixels;
        setBackgroundColor(Color.WHITE);
		setTranslationY(_screenHeight);
    }

    /**
     * Closes the panel at once when no row carries "modified". Otherwise the user must confirm,
     * with the count shown, before unsaved edits are dropped.
     */
    public void hide() {
	    if(!_isShown)
		    return;
        int count = 0;
        
		// A row counts as edited because setValue() sets "modified" on it. For example, two edited
		// rows out of ten give count 2 and bring up the dialog.
		for(int y = 0;y < _datas.size();y++) 
			if(_datas.get(y).containsKey("modified")) 
				count++;

		if(count == 0) {
			_isShown = false;
			if(_eventMask != null)
				_eventMask.setVisibility(View.INVISIBLE);
			_activity.refreshButtons();
			_activity._list.animate().translationY(_screenHeight);
            _activity._biz.OnActivate();
			return;
		}

		// Only the positive button runs the close steps. Passing null for the other listener
		// leaves the panel open with the edits kept.
		Cmf.confirm(count + "건의 데이터가 입력되었습니다.\n\n입력된 데이터를 무시하고 나가시겠습니까?", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				_isShown = false;
				if(_eventMask != null)
					_eventMask.setVisibility(View.INVISIBLE);
				_activity.refreshButtons();
				_activity._list.animate().translationY(_screenHeight);
				_activity._biz.OnActivate();
			}
		},null);
    }
	
	/**
	 * Accepts NO_SELECT, SINGLE_SELECT or MULTI_SELECT. setHeader() overrides it with
	 * SINGLE_SELECT when "sub_code" is present.
	 */
	public void setSelectable(int selectable) {
		_selectable = selectable;
	}

    /**
     * Finds the child views and attaches the listeners. With fixed columns, list_view is the
     * scrolling list and post_list_view the frozen one, and both share the adapter. Without them
     * the roles swap: post_list_view becomes _list and list_view gets no adapter, so only one list
     * draws rows. Each call replaces the earlier listeners.
     */
    public void setAdapter(ListAdapter adapter) {
        _adapter = (BizListAdapter)adapter;
        _adapter._parent = this;
		if(_fixed > 0) {
			_dataView = findViewById(R.id.data);
            _container = findViewById(R.id.container);
            _list = findViewById(R.id.list_view);
            _list.setAdapter(_adapter);
            _post_container = findViewById(R.id.post_container);
            _post_list = findViewById(R.id.post_list_view);
            _post_list.setAdapter(_adapter);
		} else {
			_dataView = findViewById(R.id.data);
            _container = findViewById(R.id.post_container);
            _list = findViewById(R.id.post_list_view);
            _list.setAdapter(_adapter);
            _post_container = findViewById(R.id.container);
            _post_list = findViewById(R.id.list_view);
            _post_list.setAdapter(null);
		}

        _list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id)  {
				// Taps are ignored while the panel is not selectable or the on-screen keyboard is
				// up.
				if(_selectable == NO_SELECT || _activity._keyboard._isShown)
					return;

				// Every tap updates _lastClickTime before the test, so the gap is always measured
				// from the previous tap.
				long clickTime = System.currentTimeMillis();
                long timeGap = clickTime - _lastClickTime;
				_lastClickTime = clickTime;

                // A second tap on the already selected row within 500 ms, with no editable columns
                // and double-click allowed, only fires OnItemSelected. For example, taps on row 3
                // at 1000 ms and 1300 ms give a gap of 300, which counts as activation. Any other
                // tap selects: single mode clears the old row first, while multi mode toggles the
                // tapped row.
                if(_noDoubleClick || _list._selectedIndex != position || timeGap >= 500 || _editables.size() != 0) {
	                if(_selectable == SINGLE_SELECT) {
		                selectRow(_list._selectedIndex,-1,false);
		                selectRow(position,-1);
                        _activity._biz.OnItemSelected(position);
	                } else {
		                selectRow(position,-1);
	                }
                } else {
	                _activity._biz.OnItemSelected(position);
                }
            }
        });
        // The scroll owner is claimed only when no other list holds it, and released only by the
        // list that holds it.
        _list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if(scrollState == SCROLL_STATE_TOUCH_SCROLL && _scrolling == null)
                    _scrolling = _list;

                if(scrollState == SCROLL_STATE_IDLE && _scrolling == _list)
                    _scrolling = null;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Copies this list's first visible position and its pixel offset to the frozen
                // list. Before Lollipop, a zero-duration smooth scroll takes the place of
                // setSelectionFromTop.
                if(_fixed > 0) {
                    if(_scrolling != _list)
                        return;

                    View c = _list.getChildAt(0);
                    
                    if(c != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            _post_list.setSelectionFromTop(firstVisibleItem, c.getTop());
                        } else {
                            _post_list.smoothScrollToPositionFromTop(firstVisibleItem, c.getTop(),0);
                        }
                    }
                }
            }
        });

        _post_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id)  {
				// Same tap handling as the scrolling list, so a tap on a frozen cell selects or
				// activates the same row.
				if(_selectable == NO_SELECT || _activity._keyboard._isShown)
					return;

                long clickTime = System.currentTimeMillis();
                long timeGap = clickTime - _lastClickTime;
                _lastClickTime = clickTime;

                if(_post_list._selectedIndex == position && timeGap < 500 && _editables.size() == 0) {
                    _activity._biz.OnItemSelected(position);
                } else {
                    if(_selectable == SINGLE_SELECT) {
                        selectRow(_list._selectedIndex,-1,false);
                        selectRow(position,-1);
                        _activity._biz.OnItemSelected(position);
                    } else {
                        selectRow(position,-1);
                    }
                }
            }
        });

        // A long press toggles all rows at once, and only in single-list mode. If the pressed row
        // is selected, every row is cleared; otherwise every row is marked. Returning true
        // consumes the press.
        _post_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,long id)  {
                if(_selectable == NO_SELECT || _fixed > 0 || _activity._keyboard._isShown)
					return false;
					
				boolean clear = _datas.get(position).containsKey("selected");
				for(LinkedHashMap<String,String> data : _datas) 
					if(clear)
						data.remove("selected");
					else
						data.put("selected","YES");					

				_adapter.notifyDataSetChanged();
                return true;
            }
        });

        // Mirror of the scrolling list's listener in the other direction, so dragging either list
        // keeps the two rows aligned.
        _post_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if(scrollState == SCROLL_STATE_TOUCH_SCROLL && _scrolling == null)
                    _scrolling = _post_list;

                if(scrollState == SCROLL_STATE_IDLE && _scrolling == _post_list)
                    _scrolling = null;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(_fixed > 0) {
                    if(_scrolling != _post_list)
                        return;

                    View c = _post_list.getChildAt(0);

                    if(c != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            _list.setSelectionFromTop(firstVisibleItem, c.getTop());
                        } else {
                            _list.smoothScrollToPositionFromTop(firstVisibleItem, c.getTop(),0);
                        }
                    }
                }
            }
        });
    }

	/**
	 * Positions outside the data are ignored. With the keyboard hidden, selection always starts at
	 * the first editable cell (cell 0).
	 */
	public void selectRow(final int position, final int x) {
		if(position > _datas.size() - 1 || position < 0)
			return;

		int cell = x;

		if(!_activity._keyboard._isShown)
			cell = 0;

		_justSelected = true;

		// Editable mode moves a single cell cursor. It clears the previous cell when the row or
		// cell differs, scrolls both lists to the row, marks the new cell and opens the keyboard.
		if(_editables.size() > 0) {

			if((_list._selectedIndex >= 0 && _list._selectedIndex != position) || (_list._selectedCellIndex >= 0 && _list._selectedCellIndex != cell)) 
				selectRow(_list._selectedIndex,_list._selectedCellIndex,false);

			_list.smoothScrollToPosition(position);

	        if(_post_list.getAdapter() != null)
	            _post_list.smoothScrollToPosition(position);

			selectRow(position,cell,true);
			_activity._keyboard.show();
		} else
			selectRow(position,cell,!_datas.get(position).containsKey("selected"));
	}

	/**
	 * Selects the first editable whose key starts with id plus "__". For example, "qty" matches
	 * "qty__n10". With no match, nothing happens.
	 */
	public void selectRow(final int position, final String id) {
		for(int i = 0;i < _editables.size();i++) {
			if(_editables.get(i).indexOf(id + "__") == 0) {
				selectRow(position,i);
				return;
			}
		}
	}

	/**
	 * Wraps cell navigation across rows. With 3 editables, (2,3) becomes (3,0) and (2,-1) becomes
	 * (1,2). A wrap past the first or last row is ignored.
	 */
	public void selectCell(int position,int x) {
		if(x > _editables.size() - 1) {
			position++;
			x = 0;
		} else if(x < 0) {
			position--;
			x = _editables.size() - 1;
		}

		if(position > _datas.size() - 1 || position < 0)
			return;

		selectRow(position,x);
	}

	/**
	 * Applies or removes selection for one row and, in editable mode, for one cell. Turning
	 * selection off only drops the flag and leaves the lists' selected indexes as they were.
	 */
	public void selectRow(final int position, final int x, boolean on) {
		if(position > _datas.size() - 1 || position < 0)
			return;

		TextView control;

		if(_editables.size() > 0 && x >= 0) {
			control = getCell(position,x);

			// A row outside the visible range also yields null here, so the call is tried again
			// every 50 ms.
			if(control == null) {
				// the row view may not be laid out yet; retry shortly
				final int fposition = position;
				final int fx = x;
				final boolean fon = on;
				Handler handler = new Handler();

				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						selectRow(fposition,fx,fon);
					}
				},50);
				return;
			}

			LinkedHashMap<String,String> data = _datas.get(position);

			// Both lists record the row so that either one's tap logic sees the same selection.
			// The cell index is kept only on _list.
			if(on) {
				_list._selectedIndex = position;
				_post_list._selectedIndex = position;
				_list._selectedCellIndex = x;
				data.put("selected","YES");
	        } else
				data.remove("selected");		

	        int id_resource = R.drawable.cell;
			if(on) 
				id_resource = R.drawable.cell_selected;

			// With the system keyboard, focusing the TextView is the highlight. With the custom
			// keyboard, the cell is repainted with white-on-selected or black-on-plain colours.
			if(!Cmf._custom_keyboard)
				control.requestFocus();
			else {
				if(on) {
					control.setTextColor(Color.WHITE);
				} else {
					control.setTextColor(Color.BLACK);
				}
				control.setBackgroundResource(id_resource);
			}

			if(_fixed > 0) {
				_list.smoothScrollToPosition(position);

				if(_post_list.getAdapter() != null)
					_post_list.smoothScrollToPosition(position);

				// Example: fixed panel 200 px wide, cell left 500, scrollX 400. Since 500 − 200 =
				// 300 < 400, the view scrolls to 300, which puts the cell just right of the panel.
				int left = control.getLeft();

				// The horizontal scroll keeps the cell visible past the fixed-column panel. If the
				// cell's left edge would sit under the fixed panel, it scrolls left by that
				// panel's width. If the right edge is past the viewport, it scrolls right until that
				// edge is at the viewport's right.
				if(left - _post_container.getWidth() < _dataView.getScrollX())
					_dataView.smoothScrollTo(left - _post_container.getWidth(),0);				
				else if(left + control.getWidth() > _dataView.getScrollX() + _dataView.getWidth())
					_dataView.smoothScrollTo(left + control.getWidth() - _dataView.getWidth(),0);
			}
		} else {
	        // Row-level selection. The flag change shows only after refreshRow() rebinds the
	        // visible views.
	        LinkedHashMap<String,String> data = _datas.get(position);

	        if(on) {
		        _list._selectedIndex = position;
	            _post_list._selectedIndex = position;
		        _list._selectedCellIndex = x;
	            data.put("selected","YES");
	        } else
		        data.remove("selected");

	        refreshRow(position);
		}
	}

	/**
	 * x indexes _editables and is not range-checked here. Callers pass an index already wrapped by
	 * selectCell() or kept on the list.
	 */
	public TextView getCell(int position,int x) {
		if(_editables.size() == 0)
			return null;
			
		String id = _editables.get(x);

		if(id == null)
			return null;

		return getCell(position,id);
	}

	/**
	 * Columns before _fixed are drawn by the frozen list. An id missing from _aliases gives -1,
	 * which also picks the frozen list. The row view's tag must be a Hashtable of column key to
	 * TextView. A row that is not on screen has no child view and returns null.
	 */
	public TextView getCell(int position,String id) {
		int seq = _aliases.indexOf(id);
		BizListView list = (seq < _fixed) ? _post_list : _list;

		View v = list.getChildAt(position - list.getFirstVisiblePosition());

		if(v == null)
			return null;

		Hashtable<String, TextView> tag = (Hashtable<String, TextView>) v.getTag();

		if(tag.containsKey(id)) 
			return tag.get(id);

		return null;
	}

    /**
     * An index out of range returns an empty string through the catch. A missing column returns
     * null from the map.
     */
    public String getValue(int position, String id) {
		try {
        	return _datas.get(position).get(id);
		} catch(Exception e) {
			return "";
		}
    }

	/**
	 * A changed value is offered to OnChangeList first, and a veto returns false with nothing
	 * stored. Each stored value goes under the full key and under its bare name, for example
	 * "qty__n10" and "qty". The row is then flagged "modified" for hide().
	 */
	public boolean setValue(int position, String id, String value) {
		_justSelected = false;

		if(!_datas.get(position).get(id).equals(value) && !_activity._biz.OnChangeList(position,id,value))
			return false;

		// Numeric columns are cut to an integer through Cmf.parseInt. The footer total is adjusted
		// by the difference instead of being summed again. For example, a label of 1,000 with old
		// 200 and new 350 becomes 1,150. The old total is read back from the footer label's text.
		if(id.indexOf("__n") > 0) {
			double old = Cmf.parseDouble(_datas.get(position).get(id));
			value = Cmf.parseInt(value) + "";
			_datas.get(position).put(id,value);
			_datas.get(position).put(id.split("__")[0],value);
						
			TextView control = getCell(position,id);
			if(control != null) {
				control.setText(Cmf.toCurrency(value) + " ");
			}

			if(_footer.containsKey(id)) {
				double newSum = Cmf.parseDouble(_footerControls.get(id).getText().toString());
				newSum = newSum - old + Cmf.parseDouble(value);
				_footerControls.get(id).setText(Cmf.toCurrency(newSum) + " ");
			}
		} else {
			_datas.get(position).put(id,value);
			_datas.get(position).put(id.split("__")[0],value);
	        TextView control = getCell(position,id);
			if(control != null) {
				// Dates are shown through Cmf.toDate with a leading space. Text also gets a
				// leading space, which gives the same left padding as the header.
				if(id.indexOf("__d") > 0)
					value = " " + Cmf.toDate(value);
				else if(id.indexOf("__n") > 0)
					value = Cmf.toCurrency(value) + " ";
				else
					value = " " + value;
				control.setText(value);
			}
        }
        
		_datas.get(position).put("modified", "true");

		return true;
	}
	
    /**
     * Rebinds one row in place by passing its current child view to getView. This avoids a full
     * notifyDataSetChanged. The frozen list is only rebound when no cells are editable.
     */
    public void refreshRow(int position) {
        if(_list.getAdapter() != null)
            _list.getAdapter().getView(position, _list.getChildAt(position - _list.getFirstVisiblePosition()), _list);

        if(_editables.size() == 0 && _post_list.getAdapter() != null)
            _post_list.getAdapter().getView(position, _post_list.getChildAt(position - _post_list.getFirstVisiblePosition()), _post_list);
    }

	/**
	 * Arguments alternate key, value. For example, ("a__n10","Amt","b__s5","Name") gives two
	 * entries, and an unpaired last key is dropped.
	 */
	public void setHeader(String... params) {
        String key = "";
        int i = 0;
        LinkedHashMap<String, String> data = new LinkedHashMap<>();
        for(String s : params) {
            i++;
            if(i % 2 == 1)
                key = s;
            else if(i % 2 == 0)
                data.put(key,s);
        }

        setHeader(data);
	}

    /**
     * Builds one horizontal row per run of column keys and starts a new row at each "lf" key. Each
     * column's dp width is both its fixed pixel width and its layout weight. The label text before
     * '?' is shown, and the text after it is kept as the footer formula. _postWeight adds up the
     * first _fixed columns of every row.
     */
    public View createHeader(LinkedHashMap<String, String> header,boolean for_post) {
        BizActivity context = (BizActivity)_list.getContext();

        Set<String> keys = header.keySet();
        LinearLayout view = new LinearLayout(context);
        view.setId(R.id.list_header);
        view.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams vParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout row = null;

        _totalWeight = 0;
        _postWeight = 0;

        int idx = 0;

        for(String key : keys) {
            if(row == null) {
                row = new LinearLayout(context);
                row.setBackgroundColor(Color.WHITE);
                row.setOrientation(LinearLayout.HORIZONTAL);
            }

            if(key.indexOf("lf") == 0) {
                row.setWeightSum(_totalWeight);
                view.addView(row,vParam);
                row = null;
                _totalWeight = 0;
                idx = 0;
            } else if(key.indexOf("__") < 0)
                continue;
            else {
                String[] key_parts = key.split("__",-1);
                String label = "";
                String[] ary = header.get(key).split("\\?",-1);

				if(ary.length > 1) {
					label = ary[0];
					_sumfn.put(key,ary[1]);
				} else
					label = header.get(key);

				int width = 1;
				int height = _defaultHeight;

				if(key_parts.length > 1) {
					// The type letter is skipped, so "amt__n80" gives a width of 80.
					width = Integer.parseInt(key_parts[1].substring(1));
				}

				idx++;
				_totalWeight += width;

				if(idx <= _fixed)
					_postWeight += width;

				TextView column = new TextView(context);
				column.setWidth(_fixed > 0 ? Cmf.convertDpToPixel(width) : 0);
				column.setBackgroundResource(R.drawable.fcell);
				column.setTextColor(Color.WHITE);
				column.setTextSize(Cmf._font_size);
				column.setLines(1);
				column.setSingleLine(true);
				
				{
					LinearLayout.LayoutParams cParam = new LinearLayout.LayoutParams(0,Cmf.convertDpToPixel(height),width);
					row.addView(column,cParam);
				}
				column.setText(label);
				column.setGravity(Gravity.CENTER);
            }
        }
        if(row != null) {
            row.setWeightSum(_totalWeight);
            view.addView(row,vParam);
        }

		return view;
	}

	/**
	 * Removes the child with the given id, if one is found, from a possibly null group.
	 */
	public void removeView(ViewGroup vg,int id) {
		if(vg == null)
			return;

		View view = vg.findViewById(id);
		if(view != null)
			vg.removeView(view);
	}

	/**
	 * The hash covers only layout keys, so the same column set with different labels keeps the
	 * existing header. A changed set clears the header, the formulas, the footer sums and controls and both
	 * header and footer views, so they are rebuilt.
	 */
	public void checkHeader(LinkedHashMap<String, String> header) {
		String hash = "";

		// Only layout keys enter the hash. For example, keys fs, name__s80, amt__n60 and sub_code
		// hash to "fs,name__s80,amt__n60".
		for(String key: header.keySet())
			if(key.indexOf("lf") == 0 || key.indexOf("fs") == 0 || key.indexOf("rs") == 0 || key.indexOf("__") > 0) 
				hash += (hash.length() > 0 ? "," : "") + key;

		if(hash.equals(_header_hash))
			return;

		_header_hash = hash;
		_header.clear();
		_sumfn.clear();
		_footer.clear();
		_footerControls.clear();
		removeView(_container,R.id.list_header);
		removeView(_container,R.id.list_footer);
		removeView(_post_container,R.id.list_header);
		removeView(_post_container,R.id.list_footer);
	}

    /**
     * Expands bare editable names, then rebuilds only when checkHeader() has cleared _header. The
     * counts come from the "__" columns seen before each marker. For example, dept__s60, rs,
     * name__s80, fs, amt__n60 gives _rollup 1 and _fixed 2.
     */
    public void setHeader(LinkedHashMap<String, String> header) {
        for(String key: header.keySet()) {
            for(int k = 0;k < _editables.size();k++) {
                String editable = _editables.get(k);
                if(editable.indexOf("__") <= 0 && key.indexOf(editable + "__") == 0)
                    _editables.set(k,key);
            }
        }

		checkHeader(header);

		// The column layout is unchanged, so the existing views and footer stay in place.
		if(_header.size() > 0)
			return;

		if(header.containsKey("sub_code")) {
            _selectable = SINGLE_SELECT;
            _sub_program_id = header.get("sub_code");
        }

		if(header.containsKey("row_height"))
			_defaultHeight = Cmf.parseInt(header.get("row_height"));

		_header = header;
		_aliases.clear();
		_fixed = 0;
		_rollup = 0;
        int fixed = 0;

        Set<String> keys = header.keySet();
        for (String key : keys) {
			if(key.compareToIgnoreCase("fs") == 0)
				_fixed = fixed;
			else if(key.compareToIgnoreCase("rs") == 0)
				_rollup = fixed;
				
			if(key.indexOf("__") > 0) {
				_aliases.add(key);
				fixed++;
			}
        }

		if(_rollup > 0 && _fixed == 0)
			_fixed = _rollup;

		// The adapter must be attached first, because setAdapter() decides which views act as
		// _container and _post_container.
		setAdapter(_activity._adapter);
		// The header goes in at index 0 of the data container. With _noHeader its height is 0, so
		// it still exists for the mask margin in setData().
		_container.addView(createHeader(header,false),0,new LinearLayout.LayoutParams(_fixed > 0 ? Cmf.convertDpToPixel(_totalWeight) : LinearLayout.LayoutParams.MATCH_PARENT,_noHeader ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT));
		if(_fixed > 0) {
			// The frozen container gets a full-width header, but its own width is cut to
			// _postWeight. Both lists span the full width, so their rows line up and the frozen
			// panel shows only its leading columns.
			_post_container.addView(createHeader(header,true),0,new LinearLayout.LayoutParams(Cmf.convertDpToPixel(_totalWeight),_noHeader ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT));
			ViewGroup.LayoutParams params = _post_container.getLayoutParams();
			params.width = Cmf.convertDpToPixel(_postWeight);
			_post_container.setLayoutParams(params);

			params = _list.getLayoutParams();
            params.width = Cmf.convertDpToPixel(_totalWeight);
            _list.setLayoutParams(params);
			
            params = _post_list.getLayoutParams();
            params.width = Cmf.convertDpToPixel(_totalWeight);
            _post_list.setLayoutParams(params);
		} else {
			// In single-list mode, the data container fills the width and the unused container
			// collapses to zero width.
			ViewGroup.LayoutParams params = _container.getLayoutParams();
			params.width = LinearLayout.LayoutParams.MATCH_PARENT;
			_container.setLayoutParams(params);

			params = _post_container.getLayoutParams();
			params.width = 0;
			_post_container.setLayoutParams(params);
		}
    }

    /**
     * Mirrors the header layout and registers the footer cells. The first cell becomes the count
     * cell: the frozen panel's first cell in fixed mode, or the first cell overall otherwise.
     * Numeric columns that Cmf.isNeedToSum accepts become sum cells, and all other cells are
     * blank. In fixed mode, each pass registers only its own side's columns, so each key is
     * registered once.
     */
    public View createFooter(boolean for_post) {
        BizActivity context = (BizActivity)_list.getContext();

        Set<String> keys = _header.keySet();
        LinearLayout view = new LinearLayout(context);
        view.setId(R.id.list_footer);
        view.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams vParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout row = null;
        // A local width total, separate from the field of the same name. Building a footer leaves
        // the header's width unchanged.
        int _totalWeight = 0;
        int idx = 0;

        for(String key : keys) {
            if(row == null) {
                row = new LinearLayout(context);
                row.setBackgroundColor(Color.WHITE);
                row.setOrientation(LinearLayout.HORIZONTAL);
            }

            if(key.indexOf("lf") == 0) {
                row.setWeightSum(_totalWeight);
                view.addView(row,vParam);
                row = null;
                _totalWeight = 0;
                idx = 0;
            } else if(key.indexOf("__") < 0)
                continue;
            else {
                boolean isNumber = false;
                String[] key_parts = key.split("__",-1);
                String name = key_parts[0];
				int width = 1;
				int height = _defaultHeight;

				if(key_parts.length > 1) {
					isNumber = key_parts[1].charAt(0) == 'n';
					width = Integer.parseInt(key_parts[1].substring(1));
				}

				idx++;
				_totalWeight += width;

                TextView column = new TextView(context);
                column.setWidth(_fixed > 0 ? Cmf.convertDpToPixel(width) : 0);
                column.setTextColor(Color.WHITE);
                column.setTextSize(Cmf._font_size);
                column.setLines(1);
                column.setSingleLine(true);
				
                {
                    LinearLayout.LayoutParams cParam = new LinearLayout.LayoutParams(0,Cmf.convertDpToPixel(height),width);
                    row.addView(column,cParam);
                }
                column.setBackgroundResource(R.drawable.fcell);

				column.setText("");

				if(_fixed > 0) {
					if(idx <= _fixed) {
						if(for_post) {
							if(!_footerControls.containsKey("count")) {
								column.setGravity(Gravity.LEFT);
								_footerControls.put("count",column);
							} else if(isNumber && Cmf.isNeedToSum(name)) {
								column.setGravity(Gravity.RIGHT);
								_footerControls.put(key,column);
								_footer.put(key,0.0);
							} else
								column.setGravity(Gravity.RIGHT);
						}
					} else if(!for_post) {
						if(isNumber && Cmf.isNeedToSum(name)) {
							column.setGravity(Gravity.RIGHT);
							_footerControls.put(key,column);
							_footer.put(key,0.0);
						} else
							column.setGravity(Gravity.RIGHT);
					}
				} else if(_footerControls.size() == 0) {
					column.setGravity(Gravity.LEFT);
					_footerControls.put("count",column);					
				} else if(isNumber && Cmf.isNeedToSum(name)) {
					column.setGravity(Gravity.RIGHT);
					_footerControls.put(key,column);
					_footer.put(key,0.0);
				} else
					column.setGravity(Gravity.RIGHT);
            }
        }

        if(row != null) {
            row.setWeightSum(_totalWeight);
            view.addView(row,vParam);
        }

		return view;
	}

	/**
	 * Builds the footer only when no controls exist, which is after a header change. It then
	 * recomputes every sum from scratch and fills the labels.
	 */
	public void setFooter() {
		if(_noFooter)
			return;
			
		if(_footerControls.size() == 0) {
			// The footer is inserted at child index 2 of each container. In fixed mode, the frozen
			// container gets a copy that registers the count cell.
			_container.addView(createFooter(false),2,new LinearLayout.LayoutParams(_fixed > 0 ? Cmf.convertDpToPixel(_totalWeight) : LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			if(_fixed > 0)
				_post_container.addView(createFooter(true),2,new LinearLayout.LayoutParams(Cmf.convertDpToPixel(_totalWeight),LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		for(String key: _footer.keySet()) 
			_footer.put(key,0.0);

		int count = 0;

        for(LinkedHashMap<String, String> data : _datas) {
			// Rows that hold this literal in any column are left out of both the count and the
			// sums.
			if(data.containsValue("소계"))
				continue;

			count++;
			for(String key: _footer.keySet()) 
				_footer.put(key,_footer.get(key) + Cmf.parseDouble(data.get(key)));
		}

		for(String key: _footer.keySet()) {
			// A column with a formula shows the formula's result over all sums instead of its own
			// sum.
			_footerControls.get(key).setText((_sumfn.containsKey(key) ? Cmf.toCurrency(Cmf.calc2(_sumfn.get(key),_footer)) : Cmf.toCurrency(_footer.get(key).doubleValue())) + " ");
		}

		_footerControls.get("count").setText(" " + Cmf.toCurrency(count) + "건");		
	}

	public void setColumns() {
		try {
			String column_layout = _activity._biz._db.get(_activity._biz._program_group + "/" + _activity._biz._program_id + "_columns");
	                
			if(column_layout.length() > 0) {
				String[] headers = column_layout.split(String.valueOf('\u001c'),-1);
				LinkedHashMap<String, String> header = new LinkedHashMap<>();
		                        
				for(String header_layout:headers) {
					String[] props = header_layout.split(":");
					if(props.length > 1)
						header.put(props[0],props[1]);
				}

				setColumns(header);
			}
        } catch(Exception e) {

        }
    }

	/**
	 * Keeps only layout keys and "__" columns, in order. A "row_height" entry is applied to
	 * _defaultHeight at once instead of being stored.
	 */
	public void setColumns(LinkedHashMap<String, String> header) {
		_columns.clear();

		for (Map.Entry<String, String> entry : header.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
                        
			if(key.equals("row_height")) {
				_defaultHeight = Cmf.parseInt(header.get("row_height"));
			} else if(key.indexOf("lf") == 0 || key.indexOf("fs") == 0 || key.indexOf("rs") == 0 || key.indexOf("__") > 0) {
				_columns.put(key,value);
			}
		}
	}

	/**
	 * With a stored layout, builds a two-part query. The first select gives one row of labels,
	 * which becomes the header row in setData(). The second select gives the data rows from the
	 * program's table. Every control alias is selected first, with an empty label. Then each
	 * configured column is mapped to its control's alias, or to an empty string when no control
	 * matches. Returns the row count, and the panel opens only when it was hidden and has rows.
	 */
	public int show() {
		setColumns();

		if(_columns.size() > 0) {
			String header = "";
			String data = "";
			LinkedHashMap<String,Control> controls = _activity._biz._controls;
			
			for(String alias: controls.keySet()) {
				data = data + "," + alias + " as " + alias + "\r\n";
				header = header + ",'' as " + alias + "\r\n";
			}

			for (Map.Entry<String, String> entry : _columns.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				String[] ary = key.split("__",-1);

				if(controls.containsKey(ary[0])) {
					Control control = controls.get(ary[0]);
					data = data + "," + control.alias + " as " + key + "\r\n";
					// Single quotes in labels are doubled, so a label such as O'Neil stays one SQL
					// string literal.
					header = header + ",'" + value.replace("'", "''") + "' as " + key + "\r\n";
				} else {
					data = data + ",'' as " + key + "\r\n";
					header = header + ",'' as " + key + "\r\n";
				}
			}

			if(data.length() > 0)
				data = data.substring(1);

			if(header.length() > 0)
				header = header.substring(1);

			String q = "select \r\n" + header + "\r\nunion all\r\nselect \r\n" + data + "\r\nfrom " + _activity._biz._table;
			setData(_activity._biz._db.query(q));
		}

		// An already open panel is refreshed in place, without running the open steps again.
		if(_isShown)
			return _datas.size();

		if(_datas.size() == 0)
			return 0;

		_isShown = true;

		if(_eventMask != null)
			_eventMask._biz = _activity._biz;

		// Opening hides the keyboard and disables the scanner before the panel slides to
		// translation 0.
		_activity._keyboard.hide();
		_activity.disableScanner();
		_activity.refreshButtons();
		animate().translationY(0);

		return _datas.size();
	}

	/**
	 * Replaces the editable list. Bare names are allowed, and the next setHeader() call expands
	 * them.
	 */
	public void setEditables(String... params) {
	    _editables.clear();

	    for(String s : params) {
		    _editables.add(s);
		}
	}

    /**
     * The first row is the header and is removed before display. An empty set is ignored, so the
     * old rows stay.
     */
    public void setData(ResultSet datas) {
		if(datas.size() == 0)
			return;
			
        setHeader(datas.get(0));		

		if(_eventMask != null) {
            if(_fixed > 0) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
                // The mask starts below the header. Its top margin is the row height in pixels
                // times the number of header rows, so 30 dp with 2 header rows gives 60 dp.
                lp.setMargins(0,Cmf.convertDpToPixel(_defaultHeight) * ((ViewGroup)_container.getChildAt(0)).getChildCount(),0,0);
                _eventMask.setLayoutParams(lp);
                _eventMask.setVisibility(View.VISIBLE);
		    } else
                _eventMask.setVisibility(View.INVISIBLE);
		}

        datas.remove(0);		

		// Levels are handled from the innermost (_rollup − 1) to the outermost (0), so inner
		// subtotals come before outer ones. With _rollup 2 and rows A/x, A/y, B/x, a level-1
		// subtotal follows the first row when the level-1 keys of A/x and A/y differ.
		if(_rollup > 0) {
			// insert a subtotal row after each group change for every rollup level
			ResultSet sums = new ResultSet();
			_datas.clear();
			
			for(int y = 0;y < datas.size();y++) {
				LinkedHashMap<String,String> data = datas.get(y);
				_datas.add(data);

				for(int fi = _rollup - 1;fi >= 0;fi--) { 
					Cmf.add(sums,fi,data);

					if(y == datas.size() - 1 || !Cmf.getRollupKey(data,fi).equals(Cmf.getRollupKey(datas.get(y + 1),fi))) {
						_datas.add(Cmf.clone(sums.get(fi)));
						sums.get(fi).clear();
					}
				}
			}
		} else
			_datas = datas;
			
		// The footer is recomputed before the adapter redraws the rows.
		setFooter();
        _adapter.notifyDataSetChanged();
    }

    /**
     * Arguments alternate key, value, as in setHeader(String...). No redraw or footer update is
     * done.
     */
    public void addData(String... params) {
        String key = "";
        int i = 0;
        LinkedHashMap<String, String> data = new LinkedHashMap<>();
        for(String s : params) {
            i++;
            if(i % 2 == 1)
                key = s;
            else if(i % 2 == 0)
                data.put(key,s);
        }

        _datas.add(data);
    }

    public void addData(LinkedHashMap<String, String> data) {
        _datas.add(data);
    }

    public void clearData() {
        _datas.clear();
    }

	/**
	 * Serializes every row as &key=value pairs with encoded values and no row separator. The same
	 * key repeats once per row, and "selected" and "modified" flags go along when present.
	 */
	public String getPost() {
		StringBuilder result = new StringBuilder();

		for(int y = 0;y < _datas.size();y++) {
			LinkedHashMap<String, String> data = _datas.get(y);

			for (Map.Entry<String, String> entry : data.entrySet()) 
				result.append("&" + entry.getKey() + "=" + Cmf.encode(entry.getValue()));
		}
		return result.toString();
	}
}

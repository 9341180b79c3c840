/*
 * Shows one business screen and keeps it in step with a local table. The screen is either inflated
 * from a layout resource or built from a stored list of field specs. After building, the view tree
 * is walked once: each Control goes into _controls, keyed by alias, and each NXRadioGroup goes
 * into _radios, keyed by tag. Focus traversal, validation, table columns, post strings and SQL all
 * follow that map's insertion order. Key presses from the custom keyboard or the system IME are
 * turned into value edits, pickers or dialogs, and values are saved to a table named rf_ plus the
 * program name. The order of calls is the constructor, then onAttachedToWindow (table preparation,
 * clear, OnReady), then user events.
 */
package kr.co.brararen.knterm;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base screen whose empty hooks (initView, OnReady, OnActivate, OnResume, OnPause, OnExit,
 * getXPost) and public helpers are meant to be overridden or called by screen subclasses.
 */
public class BizView extends FrameLayout implements BizStub {

    /**
     * The context must be a BizActivity, because it is cast below; its _programID decides the
     * table name, the layout name and the database keys for stored specs.
     */
    public BizView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        this._db = new DBManager(context);
        this._activity = (BizActivity)context;

        // get dm and save for later use
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // Screen size is stored in static Cmf fields so that other code can use it without a
        // Context.
        Cmf._screenHeight = dm.heightPixels;
        Cmf._screenWidth = dm.widthPixels;

        // split by dot
        String[] slices = this._activity._programID.split("[.]", -1);
        // The last dot-separated segment names the table and the second-to-last names the group.
        // For example, "x.knterm.StockCheck" gives the table "StockCheck" and the group "knterm".
        // With no dot, the group is empty.
        this._table = slices[slices.length - 1];
        this._program_group = slices.length > 1 ? slices[slices.length - 2] : "";
        this._program_id = "";

        // CamelCase to snake_case
        for (int i = 0; i < this._table.length(); i++) {
            // Converts CamelCase to snake_case. An upper-case letter is lowered and gets an
            // underscore only when it is not the first character, so "StockCheck" becomes
            // "stock_check" and "ABc" becomes "a_bc".
            if (Character.isUpperCase(this._table.charAt(i))) {
                if (i > 0) {
                    this._program_id += "_";
                }
                this._program_id += Character.toLowerCase(this._table.charAt(i));
            } else {
                this._program_id += Character.toString(this._table.charAt(i));
            }
        }

        // form params
        this._table = "rf_" + this._table;
        // The group "knterm" counts as the root, so its keys start with "/", as in
        // "/stock_check_params".
        if (this._program_group.equals("knterm")) {
            this._program_group = "";
        }

        // The stored spec is one entry per line. Each entry is either "LF", which breaks to a new
        // row, or "alias=attributes". An empty stored value splits into a single empty element.
        String[] params = this._db.get(this._program_group + "/" + this._program_id + "_params").split("\n", -1);

        // With at most one spec line, a layout resource named after _program_id is tried first.
        // When no such layout exists, getIdentifier yields 0 and inflate throws; the catch then
        // falls through to building the view from the specs.
        if (params.length <= 1) {
            try {
                this._layout = this._activity.getResources().getIdentifier(this._program_id, "layout", this._activity.getPackageName());
                this.addView(this._view = inflate(getContext(), this._layout, null));
                initView();
                iterateControl((ViewGroup)this._view);
                return;
            } catch(Exception ex) {
                // fall back to building the view from params
            }
        }

        // get date
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // The base date comes from Cmf.getWeekDay in yyyyMMdd form. If it cannot be parsed, the
        // calendar keeps the current time.
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(sdf.parse(Cmf.getWeekDay()));
        }			catch(ParseException ex) {
            ex.printStackTrace();
        }
        String currentymd = sdf.format(calendar.getTime());
        // Going back 364 days (52 weeks of 7 days) keeps the same weekday. This gives the default
        // for pre_fdates and pre_tdates.
        calendar.add(Calendar.DATE, -364);
        String pcurrentymd = sdf.format(calendar.getTime());

        // init scroll view
        ScrollView sc = new ScrollView(this._activity);
        this.addView(sc, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // linear layout in scroll
        LinearLayout layout = new LinearLayout(this.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParam.setMargins(Cmf.convertDpToPixel(2), 0, Cmf.convertDpToPixel(2), 0);
        sc.addView(layout, layoutParam);
        // _view is the scroll view, so iterateControl later walks every row and control added
        // under it.
        this._view = sc;

        // create rows or controls for iteration
        LinearLayout row = null;

        // Rows are created lazily, each 40dp high. Every entry goes into the current row until an
        // "LF" entry clears it, after which the next entry starts a new row.
        for (String param : params) {
            // break line
            if (param.equals("LF")) {
                row = null;
            } else {
                // Holds the inline option list when the type attribute starts with "SELECT;", and
                // stays null otherwise.
                String option = null;

                // create a row
                if (row == null) {
                    row = new LinearLayout(this._activity);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    layout.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Cmf.convertDpToPixel(40)));
                }

                // split by equal and column
                int e = param.indexOf('=');
                // An entry with no '=' is skipped, but the row created just above for it stays in
                // the layout.
                if (e < 0) {
                    continue;
                }

                // The entry is split at the first '=' only, so the attribute part keeps any later
                // '=' characters.
                String[] slice = {param.substring(0, e), param.substring(e+1)};
                String type = Cmf.cut(slice[1], "type", "TEXT");
                if (type.indexOf("SELECT;") == 0) {
                    option = type;
                    type = "SELECT";
                }

                // get attributes
				String editable = Cmf.cut(slice[1],"editable","false");
				// Every LABEL gets the alias "textView", which is exactly what iterateControl uses
				// to leave labels out of _controls.
				String alias = (type.equals("LABEL") ? "textView" : slice[0].trim());

				//hidden 타입이면 row 숨김
				if(type.equals("HIDDEN")) row.setVisibility(View.GONE);

                // add control to view
                final boolean custom = (editable.equals("true") && !Cmf.isOneOf(new String[] { type, "SELECT", "DATE", "YEAR", "WEEK", "HIDDEN", "BUTTON" }));
				// custom is true for editable controls whose type is not a picker, hidden or
				// button type. With the system keyboard, those typed controls use the two-argument
				// Control constructor.
				final Control control = (!Cmf._custom_keyboard && custom ? new Control(this._activity,null) : new Control(this._activity));

                // Width 0 with a weight taken from the span attribute shares the row by
                // proportion. Spans 1 and 2 in one row get one third and two thirds of its width.
                row.addView(control, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, Cmf.parseInt(Cmf.cut(slice[1], "span", "1"))));
				control.setClickable(false);
				control.setEditable(editable.equals("true"));
				// Only typed controls take focus directly. Pickers and buttons reach focus()
				// through the click listener that iterateControl attaches.
				control.setFocusable(custom);
                control.setOptions(option);
				// The type name is kept as a string tag here; the code below reads the integer
				// control.type, which is evaluated after onFinishInflate runs.
				control.tag = type;

				control.alias = alias;
				control.name = Cmf.cut(slice[1], "name", alias);
				control.custom = Cmf.cut(slice[1], "custom", "false").equals("true");
				control.primary = Cmf.cut(slice[1],"primary","false").equals("true");
				control.notnull = Cmf.cut(slice[1],"notnull","false").equals("true");
				control.durable = Cmf.cut(slice[1], "durable", "false").equals("true");
				control.length = Cmf.parseInt(Cmf.cut(slice[1], "length", "0"));
				control.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				control.setMaxLines(1);
				control.setPadding(Cmf.convertDpToPixel(5), 0, 0, 0);
				control.setTag(control.tag);
				// Called by hand because the control is created in code rather than inflated from
				// XML.
				control.onFinishInflate();
				if(!custom) control.setCursorVisible(false);

                // default edit type
                if (control.alias.indexOf("textView") == 0) {
                    // A label displays its name attribute as its text, with the label background.
                    control.setValue(control.name);
					control.setBackgroundResource(R.drawable.label);

                // default first option
                } else if (control.type == Control.BUTTON) {
                    // Buttons and selects are marked custom and editable. This gives them no edit
                    // background, but iterateControl still attaches click handling that routes
                    // them to focus() and OnFocus. A select takes its inline options if there are
                    // any, otherwise Cmf._codes under its alias, and starts on its first option.
                    control.custom = true;
					control.setEditable(true);
					control.setValue(control.name);
				} else if (control.type == Control.SELECT) {
                    control.custom = true;
					control.setEditable(true);
                    control.setOptions(option != null ? option : Cmf._codes.get(control.alias));
					control.setFirstValue();
				}

                // Load Durable value
				if(control.durable) {
					// A durable value is read from the Cmf store under "_"+alias and written
					// straight back. Its fallback depends on the alias and attributes: fdates and
					// tdates fall back to currentymd, pre_fdates and pre_tdates to pcurrentymd,
					// notnull controls to their current value, and all others to the "value"
					// attribute.
					final String durableKey = "_" + control.alias;
					final String durableDefValue = (Cmf.isOneOf(new String[]{control.alias, "fdates", "tdates"}) ? currentymd: (Cmf.isOneOf(new String[]{control.alias, "pre_fdates", "pre_tdates"}) ? pcurrentymd : (control.notnull ? control.value : Cmf.cut(slice[1], "value", ""))));
					control.setValue(Cmf.gets(durableKey, durableDefValue));
					Cmf.sets("_" + control.alias, control.getValue());
				}

				// A radio row of date presets is inserted right after a tdates or pre_tdates
				// control. Its stored selection index defaults to 0 for dates_rd and to 3 for
				// pre_dates_rd, the last of its four labels.
				if (Cmf.isOneOf(new String[]{alias, "tdates", "pre_tdates"})) {
                    String defOptions = alias.equals("tdates") ? "당일|전주|당월|금년|LF|전일|전전주|전월|전년" : "전일|전주|전월|전년";
                    String tag = alias.equals("tdates") ? "dates_rd" : "pre_dates_rd";
                    int defSel = this._db.i(this._program_group + "/" + this._program_id + "_" + tag, tag.equals("dates_rd") ? 0 : 3);
                    NXRadioGroup radioGroup = new NXRadioGroup(_activity, tag);

                    String[] values = defOptions.split("[|]", -1);
			        // An "LF" label starts a new radio row. The tdates presets therefore form two
			        // rows of four, and the pre_tdates presets form one row.
			        for (int i = 0; i < values.length; i++) {
                        if (values[i].equals("LF")) {
                            radioGroup.addRow();
                        } else {
                            radioGroup.addRadioButton(values[i]);
                        }
                    }
                    radioGroup.setOnCheckedListener(new NXRadioGroup.OnCheckedListener() {
                        @Override
                        public void onChecked(int index) {
                            OnDatesChanged();
                        }
                    });

                    // set selection index
                    radioGroup.check(defSel);

                    // add radio group to linear layouter view
                    row = new LinearLayout(_activity);
					row.setOrientation(LinearLayout.HORIZONTAL);
					// The row height scales with the radio rows, so two rows give 80dp. row now
					// points at this radio row, so a following entry without an LF is placed
					// beside the radio group.
					layout.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Cmf.convertDpToPixel(radioGroup.getRowCount() * 40)));
					row.addView(radioGroup, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT,1));
                }
            }
        }

        // These calls must come last. The initView hook runs first, iterateControl then fills
        // _controls and _radios, and OnDatesChanged needs both maps to apply the selected presets.
        initView();
        iterateControl((ViewGroup)this._view);
        OnDatesChanged();
    }

	/**
	 * Setup runs only the first time the view is attached, guarded by _list being null. The list
	 * and keyboard are found through the activity, prepareTable needs the _controls that the
	 * constructor already filled, and clear and OnReady run on the prepared controls.
	 * Cmf.__loading is then decremented once.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (this._list == null) {
			this._list = this._activity.findViewById(R.id.list);
			this._keyboard = this._activity.findViewById(R.id.keyboard);
			this._keyboard._biz = this;

			// create or migrate the local table
			this.prepareTable();

			// initialize to clear controls
			this.clear();

			this.OnReady();

			this._activity.refreshButtons();

			Cmf.__loading--;
		}
	}

	//////////////////////////////////////////////////////////////////////
	//
	public BizActivity _activity = null;
	/**
	 * These views are resolved in onAttachedToWindow, so they are null while the constructor and
	 * initView run.
	 */
	public BizList _list = null;
	public Keyboard _keyboard = null;
	public View _view = null;
	/**
	 * The control that currently takes key input, or null. Buttons, selects, toggles and images
	 * never become _focused.
	 */
	public Control _focused = null;

	//////////////////////////////////////////////////////////////////////
	// radio groups, controls, local database
	public LinkedHashMap<String, NXRadioGroup> _radios = new LinkedHashMap<>();
	/**
	 * Keyed by alias in insertion order, which is the order of the layout walk. A duplicate alias
	 * replaces the earlier control but keeps the first position.
	 */
	public LinkedHashMap<String, Control> _controls = new LinkedHashMap<>();
	public ArrayList<String> _functions = new ArrayList<>();
	public DBManager _db = null;

	//////////////////////////////////////////////////////////////////////
	// constructor define variables
	public String _table = "";
	/**
	 * The layout resource id used by the inflate path, and 0 when the view is built from specs.
	 */
	public int _layout = 0;
	public String _program_group = "";
	public String _program_id = "";

	public String _pictureImageId = ""; // 카메라 촬영 후 반환값
	public String _pictureImagePath = ""; // 카메라 촬영 후 반환값

	/////////////////////////////////////////////////////////////////////
	//
	public void iterateControl(ViewGroup parentView) {
		// Walks the tree depth first. A radio group is registered by its tag and not descended
		// into; other groups are recursed into. A radio group with a null tag makes toString
		// throw, and that is logged and skipped.
		int numChildViews = parentView.getChildCount();
		for (int i = 0; i < numChildViews; i++) {
			View childView = parentView.getChildAt(i);
			if (childView instanceof ViewGroup) {

				// NXRadioGroup
				if (childView instanceof NXRadioGroup) {
					try {
						_radios.put(childView.getTag().toString(), (NXRadioGroup) childView);
					} catch (Exception ex) {
						Log.d("", ex.toString());
					}

				// default child view group
				} else {
					iterateControl((ViewGroup)childView);
				}
			} else if (childView instanceof Control) {

				// Control < RobotoMonoEditText
				final Control control = (Control)childView;
				control.setTextSize(Cmf._font_size);

				// Controls without an alias, and labels whose alias starts with "textView", get a
				// text size but are not registered.
				if(control.alias != null && control.alias.indexOf("textView") != 0) {
					try {
						_controls.put(control.alias, control);
					} catch (Exception ex) {
						Log.d("",ex.toString());
					}

					if(control.isEditable()) {

						// control - edittext
						if(!control.custom) {
							// Only non-custom controls get the toggle or edit background, so
							// buttons and selects keep their own look.
							if(control.type == Control.TOGGLE) {
								control.setBackgroundResource(R.drawable.toggle);
							} else {
								control.setBackgroundResource(R.drawable.edit);
							}
						}

						// With the system keyboard, typed controls get a focus listener; pickers, hidden
						// controls and buttons do not.
						if (!Cmf._custom_keyboard && !Cmf.isOneOf(new int[]{control.type, Control.SELECT, Control.DATE, Control.YEAR, Control.WEEK, Control.HIDDEN, Control.BUTTON})){
							if(control.isFocusable()){
								// When focus arrives, the raw value is shown and focus() runs, and
								// Cmf._active is set. When focus leaves, applyText runs on the
								// control.
								control.setOnFocusChangeListener(new OnFocusChangeListener() {
									@Override
									public void onFocusChange(View v, boolean hasFocus) {
										final Control c = (Control)v;
										if (hasFocus){
											c.setText(c.getValue());
											focus(c.alias);
											Cmf._active = c;
										}else{
											c.applyText();
										}
									}
								});
							}
						}

						// edittext onClick
						control.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// With the custom keyboard every editable control routes clicks to
								// focus(). With the system keyboard only non-focusable editables
								// do; typed controls reach focus() through the focus listener
								// instead.
								Control c = (Control)v;
								// control - edittext
								if(Cmf._custom_keyboard) {
									focus(c.alias);

								} else if(c.isEditable() && !c.isFocusable()) {
									focus(c.alias);
								}
							}
						});
					} else {
						// Non-editable controls show as disabled, except images, which get a white
						// background, and the control with alias "setup", which keeps its
						// background.
						if(!control.custom) {
							if(control.type == Control.IMAGE) {
								control.setBackgroundColor(Color.WHITE);
							} else {
								if (!control.alias.equals("setup")) control.setBackgroundResource(R.drawable.disabled);
							}
						}
					}
				}
			}
		}
	}

	//
	public boolean next() {
		// With nothing focused, the first focusable control in map order gets focus. Otherwise the
		// first focusable control after the current one does. Returns false when the current
		// control is the last focusable one.
		boolean found = this._focused == null;
		for(Map.Entry<String,Control> entry:_controls.entrySet()) {
			Control control = entry.getValue();
			if (found && control.isFocusable()) {
                focus(control.alias);
				return true;
            } else if (control == this._focused) {
                found = true;
            }
		}
		return false;
	}

	//
	public boolean next(String id) {
		// Starts after the control whose alias equals id. An unknown id finds nothing, and the
		// method returns false.
		boolean found = false;
		for(Map.Entry<String,Control> entry:_controls.entrySet()) {
			Control control = entry.getValue();
			// Unlike next(), this skips toggles and images.
			if(found && control.isFocusable() && control.type != Control.TOGGLE && control.type != Control.IMAGE) {
                focus(control.alias);
				return true;
			} else if(control.alias.equals(id)) {
                found = true;
            }
		}
		return false;
	}

	//
	public boolean previous() {
		// Returns true without moving when nothing is focused. Otherwise it remembers the last
		// eligible control before _focused and moves there; it returns false when _focused is the
		// first eligible control.
		if (this._focused == null) {
			return true;
		}

		boolean found = false;
		Control prev = null;
		for (Map.Entry<String,Control> entry:_controls.entrySet()) {
			Control control = entry.getValue();
			if (control == this._focused) {
                found = true;
                if (prev != null) {
                    focus(prev.alias);
                    return true;
                }
			} else if (!found && control.isFocusable() && control.type != Control.TOGGLE && control.type != Control.IMAGE) {
                prev = control;
            }
		}
		return false;
	}

	//
	public void xfocus(final String id) {
        // The handler is bound to the calling thread's Looper, and focus runs 10ms later, after
        // the current event has been handled.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                focus(id);
            }
        }, 10);
    }

	/**
	 * Unknown ids are ignored. Buttons, selects, toggles and images only run their OnFocus action,
	 * such as a dialog or a flip, and do not become _focused. Other controls that cannot take
	 * focus are ignored.
	 */
	public void focus(String id) {
		if(!this._controls.containsKey(id)) return;
		Control control = this._controls.get(id);

		if (control.type == Control.BUTTON || control.type == Control.SELECT || control.type == Control.TOGGLE || control.type == Control.IMAGE) {
			OnFocus(control.alias);
			return;
		} else if (!control.isFocusable()) {
			return;
		}

		// The previous control's highlight is reset before the new control is highlighted, and
		// custom controls are left alone.
		if(this._focused != null && !control.custom) this._focused.setBackgroundResource(R.drawable.edit);

		this._focused = control;
		if(!control.custom) this._focused.setBackgroundResource(R.drawable.edit_focused);

		OnFocus(control.alias);

		// justFocused makes OnKey replace the value on the next typed key instead of appending to
		// it.
		control.justFocused = true;

		// With the system keyboard, selection and the soft input are posted to run after
		// requestFocus has taken effect.
		if(!Cmf._custom_keyboard) {
			this._focused.requestFocus();
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					_focused.selectAll();
					if(!Cmf._hardware_keyboard) Cmf.showSoftInput(_focused);
				}
			};

			mainHandler.post(myRunnable);
		}

		try {

			// sc 안에 포커스된 포지션이 보이지 않는 곳에 있다면 조정해줌
			ScrollView sc = this.findViewById(R.id.scrollView);
			// The scroll view exists only in inflated layouts that define R.id.scrollView; built
			// screens skip this step.
			if (sc != null) {
                int top = 0;
                // Sums the getTop of each ancestor from the control's parent up to sc. If the
                // chain never reaches sc, a non-View parent fails the cast and the catch below
                // swallows it.
                for (View parentView = (View)this._focused.getParent(); parentView.equals(sc) == false; parentView = (View)parentView.getParent())
                {
                    top += parentView.getTop();
                }

                // Example: with top 500, height 40, scrollY 0 and sc height 400, 540 exceeds 400,
                // so the view scrolls to 540.
                if (top < sc.getScrollY()) {
                    sc.smoothScrollTo(0, top);
                } else if (this._focused.getHeight() + top > sc.getScrollY() + sc.getHeight()) {
					sc.smoothScrollTo(0, this._focused.getHeight() + top);
                }
			}
		} catch(Exception ex) {

		}
	}

	//
	public boolean isFocused(String id) {
		// Compares by alias, so it is false whenever nothing is focused.
		if(this._focused == null) return false;
		return this._focused.alias.equals(id);
	}

	//
	public void initView() {
		// override by user
	}

	//
	public void OnReady() {
	}

	//
	public void OnDatesChanged() {
		// The checked index is saved under the same key the constructor reads, so the preset
		// survives a reopen. The fdates and tdates controls must exist, since their lookups are
		// not checked. The two week presets compute tdates from the fdates just set, with 6 in the
		// offset slot where the 전일 case uses -1.
		if (this._radios.containsKey("dates_rd")) {
			NXRadioGroup rg = this._radios.get("dates_rd");
            this._db.set(this._program_group + "/" + this._program_id + "_dates_rd", "" + rg.getCheckedIndex());
			switch (rg.getCheckedRadioButtonText()) {
                case "당일":
				    this._controls.get("fdates").setValue(Cmf.getYYYYMMDD(null, 0, 0, 0, 0, 0, 0, 0)); // current date
				    this._controls.get("tdates").setValue(Cmf.getYYYYMMDD(null, 0, 0, 0, 0, 0, 0, 0)); // same as current date
                    break;
                case "전주":
				    this._controls.get("fdates").setValue(Cmf.getYYYYMMDD(null, 0, 0, 0, -1, 0, 0, 0));
				    this._controls.get("tdates").setValue(Cmf.getYYYYMMDD(this._controls.get("fdates").getValue(), 0, 0, 6, 0, 0, 0, 0));
                    break;
                case "당월":
                    this._controls.get("fdates").setValue(Cmf.getYYYYMMDD(null, 0, 0, 0, 0, 0, 0, 1));
                    this._controls.get("tdates").setValue(Cmf.getYYYYMMDD(null, 0, 0, 0, 0, 0, 0, 0));
                    break;
                case "금년":
                    this._controls.get("fdates").setValue(Cmf.getYYYYMMDD(null, 0, 0, 0, 0, 0, 1, 1));
                    this._controls.get("tdates").setValue(Cmf.getYYYYMMDD(null, 0, 0, 0, 0, 0, 0, 0));
                    break;
                case "전일":
                    this._controls.get("fdates").setValue(Cmf.getYYYYMMDD(null, 0, 0, -1, 0, 0, 0, 0));
                    this._controls.get("tdates").setValue(Cmf.getYYYYMMDD(null, 0, 0, -1, 0, 0, 0, 0));
                    break;
                case "전전주":
                    this._controls.get("fdates").setValue(Cmf.getYYYYMMDD(null, 0, 0, 0, -2, 0, 0, 0));
                    this._controls.get("tdates").setValue(Cmf.getYYYYMMDD(this._controls.get("fdates").getValue(), 0, 0, 6, 0, 0, 0, 0));
                    break;
                case "전월":
                    this._controls.get("fdates").setValue(Cmf.getYYYYMMDD(null, 0, -1, 0, 0, 0, 0, 1));
                    this._controls.get("tdates").setValue(Cmf.getYYYYMMDD(null, 0, -1, 0, 0, 0, 0, 31));
                    break;
                case "전년":
                    this._controls.get("fdates").setValue(Cmf.getYYYYMMDD(null, -1, 0, 0, 0, 0, 1, 1));
                    this._controls.get("tdates").setValue(Cmf.getYYYYMMDD(null, -1, 0, 0, 0, 0, 12, 31));
                    break;
            }
		}
		// The comparison range is derived from the current fdates and tdates, so this block must
		// run after the one above. Each preset shifts both ends by the same offset, and 전년 uses
		// -364 in the slot where 전일 uses -1, matching the constructor's 364-day default.
		if (this._radios.containsKey("pre_dates_rd")) {
			NXRadioGroup rg = this._radios.get("pre_dates_rd");
            this._db.set(this._program_group + "/" + this._program_id + "_pre_dates_rd", "" + rg.getCheckedIndex());
            switch (rg.getCheckedRadioButtonText()) {
                case "전일":
				    this._controls.get("pre_fdates").setValue(Cmf.getYYYYMMDD(this._controls.get("fdates").getValue(), 0, 0, -1, 0, 0, 0, 0));
				    this._controls.get("pre_tdates").setValue(Cmf.getYYYYMMDD(this._controls.get("tdates").getValue(), 0, 0, -1, 0, 0, 0, 0));
                    break;
                case "전주":
				    this._controls.get("pre_fdates").setValue(Cmf.getYYYYMMDD(this._controls.get("fdates").getValue(), 0, 0, -7, 0, 0, 0, 0));
				    this._controls.get("pre_tdates").setValue(Cmf.getYYYYMMDD(this._controls.get("tdates").getValue(), 0, 0, -7, 0, 0, 0, 0));
                    break;
                case "전월":
				    this._controls.get("pre_fdates").setValue(Cmf.getYYYYMMDD(this._controls.get("fdates").getValue(), 0, -1, 0, 0, 0, 0, 0));
				    this._controls.get("pre_tdates").setValue(Cmf.getYYYYMMDD(this._controls.get("tdates").getValue(), 0, -1, 0, 0, 0, 0, 0));
                    break;
                case "전년":
				    this._controls.get("pre_fdates").setValue(Cmf.getYYYYMMDD(this._controls.get("fdates").getValue(), 0, 0, -364, 0, 0, 0, 0));
				    this._controls.get("pre_tdates").setValue(Cmf.getYYYYMMDD(this._controls.get("tdates").getValue(), 0, 0, -364, 0, 0, 0, 0));
                    break;
            }
		}
	}

	//
	public void OnScan(String code) {
		// clear() resets every non-durable, non-button control before the scanned code is written
		// into scan_code. A screen without a scan_code control ignores scans.
		if(this._controls.containsKey("scan_code") || this._controls.containsKey("scan_code")) {
			clear();
			set(this._controls.containsKey("scan_code") ? "scan_code" : "scan_code", code);
		}
	}

	//
	public void OnItemSelected(int position) {
		// The tapped row's map is copied into the controls through set(LinkedHashMap).
		this._list.hide();
		set(this._list._datas.get(position));
	}

	//
	public boolean OnKey(String key) {// LONGDEL, <, >, DEL, ENTER, 0-9

		// Keys are routed to list-cell editing when the list is shown, the custom keyboard is on
		// and a cell is selected. These branches return false; the form path below mostly returns
		// true.
		if (this._list._isShown && Cmf._custom_keyboard && this._list._list._selectedCellIndex >= 0) {
			int y = this._list._list._selectedIndex;
			String alias = this._list._editables.get(this._list._list._selectedCellIndex);
			// Cell aliases can carry a "__" suffix. The part before it names the control whose
			// type applies, so "qty__2" uses "qty". With no such control, type stays 0.
			String xalias = alias.split("__", -1)[0];
			int type = 0;

			if (this._controls.containsKey(xalias)) {
				type = this._controls.get(xalias).type;
			}

			if (this._list._editables.size() > 0 && y >= 0) {
				if (key.equals("LONGDEL")) {
					this._list.setValue(y, alias, "");
					return false;
				} else if (key.equals("<")) {
					this._list.selectCell(y, this._list._list._selectedCellIndex - 1);
					return false;
				} else if (key.equals(">") || key.equals("ENTER")) {
					this._list.selectCell(y, this._list._list._selectedCellIndex + 1);
					return false;
				} else if (key.equals("DEL")) {
					// DEL drops the last character, and an empty cell stays empty. LONGDEL empties
					// the cell, and "<", ">" and ENTER move the cell selection.
					String value = this._list._datas.get(y).get(alias);
					if (value.length() > 0) {
						value = value.substring(0, value.length() - 1);
					}
					this._list.setValue(y, alias, value);
					return false;
				} else if (key.length() == 1) {
					String value = this._list._datas.get(y).get(alias);
					// '-' adds a leading minus when none is present and otherwise removes every
					// '-'. Cells of NATURAL_NUMBER controls ignore it.
					if (key.equals("-")) {
						if (type == Control.NATURAL_NUMBER) {
							// skip this
							return false;
						}
						if (value.indexOf("-") < 0) {
							value = "-" + value;
						} else {
							value = value.replace("-", "");
						}
					} else {
						value += key;
					}
					// A freshly selected cell is replaced by the key, otherwise the key is
					// appended: "12" plus "5" gives "5" or "125".
					this._list.setValue(y, alias, this._list._justSelected ? key : value);
					return false;
				}
			}
		}

		// With no focused control nothing is edited, and the method returns true.
		if (this._focused == null) {
			return true;
		}

		// In the form path, LONGDEL clears the value, "<" and ">" move focus, and DEL removes one
		// character. ENTER falls through with no effect. Each value change calls OnChange.
		if (key.equals("LONGDEL")) {
			this._focused.setValue("");
			OnChange(this._focused.alias);

		} else if(key.equals("<")) {
			previous();

		} else if(key.equals(">")) {
			next();

		} else if(key.equals("DEL")) {
			String value = this._focused.getValue();
			if(value.length() > 0) {
				value = value.substring(0, value.length() - 1);
			}
			this._focused.setValue(value);
			OnChange(this._focused.alias);

		} else if(!key.equals("ENTER")) {

			if (!key.equals("ENTER") && key.length() == 1) {
				// For non-numeric types a printable key does not type: it opens the control's
				// editor or action through OnFocus. For NUMBER, '-' toggles the sign, so "12"
				// becomes "-12" and then "12" again.
				switch (this._focused.type) {
					case Control.DATE:
					case Control.SELECT:
					case Control.PASSWORD:
					case Control.EDIT:
					case Control.TEXTAREA:
					case Control.TOGGLE:
					case Control.YEAR:
					case Control.WEEK:
						OnFocus(this._focused.alias);
						return true;
					case Control.NUMBER:
						// toggle +/- sign
						if (key.equals("-")) {
							String value = this._focused.getValue();
							if (value.indexOf("-") < 0) {
								value = "-" + value;
							} else {
								value = value.replace("-", "");
							}
							this._focused.setValue(value);
							OnChange(this._focused.alias);
							return true;
						}
						break;
					// NATURAL_NUMBER ignores the minus key; NUMBER toggles the sign.
					case Control.NATURAL_NUMBER:
						if (key.equals("-")) {
							return false;
						}
						break;
					default:
						break;
				}

				// Reached only by types that fall to default. '-' on scan_code opens a text dialog
				// prefilled with the current code; OK stores the edit and runs OnChange and then
				// OnScan.
				if (key.equals("-") && this._focused.alias.equals("scan_code")) {
					final String code = this._focused.getValue();

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
					final EditText tf = new EditText(getContext());
					tf.setText(code);
					tf.setInputType(InputType.TYPE_CLASS_TEXT);
					alertDialogBuilder.setView(tf);
					alertDialogBuilder.setMessage(this._focused.name).setCancelable(false).setPositiveButton("OK",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							BizView.this._focused.setValue(tf.getText().toString());
							OnChange(_focused.alias);
							OnScan(BizView.this._focused.getValue());
						}
					}).setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
						}
					});

					AlertDialog alertDialog = alertDialogBuilder.create();
					// Clearing these window flags and asking for the visible state lets the
					// dialog's EditText bring up the soft keyboard.
					alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
					alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
					alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog) {
							tf.requestFocus();
							Handler mainHandler = new Handler(Looper.getMainLooper());
							Runnable myRunnable = new Runnable() {
								@Override
								public void run() {
									tf.selectAll();
									if(!Cmf._hardware_keyboard) Cmf.showSoftInput(tf);
								}
							};
							mainHandler.post(myRunnable);
						}
					});
					alertDialog.show();

					return true;
				}

				// first key after focusing replaces the value
				if(this._focused.justFocused) {
					// The first key after focus() replaces the value, and later keys append: "300"
					// plus "5" gives "5" right after focusing and "3005" otherwise.
					this._focused.setValue(key);
				} else {
 					this._focused.setValue(this._focused.value + key);
				}

				OnChange(this._focused.alias);
			}
		}

		return true;
	}

	//
	public void OnActivate() {

	}

	//
	public void OnBack() {
		// stop scanner if isDecoding is true
		if (this._activity._barcodeView != null && this._activity._isDecoding) {
			// Back closes the first open layer, in this order: the scanner, then the keyboard,
			// then the list. After that, a screen other than Login finishes, and Login asks for
			// confirmation using the title text before " - ".
			this._activity.disableScanner();
		} else if (this._keyboard._isShown) {
			this._keyboard.hide();
		} else if (this._list._isShown) {
			this._list.hide();
		} else if (!(this._activity._biz instanceof Login)) {
			this._activity.finish();
		} else {
			new AlertDialog.Builder(this._activity).setMessage(this._activity.getTitle().toString().split(" - ")[0] + " 종료하시겠습니까?")
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						_activity.finish();
					}
				}).setNegativeButton("취소", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				}).create().show();
		}
	}

	//
	public void OnResume() {

	}

	//
	public void OnPause() {

	}

    /**
     * Empty hook for subclasses.
     */
    public void OnExit() {

    }

	//
	public void OnChange(String id) {
		// Durable values are saved under "_"+alias on every change, the same key the constructor
		// reads them back from. Unknown ids are ignored.
		if(!this._controls.containsKey(id)) return;
		final Control control = this._controls.get(id);
		if(control.durable) Cmf.sets("_" + control.alias, control.getValue());
	}

    //
    public boolean OnChangeList(int y, String id, String value) {
		// Default accepts every list-cell change.
		return true;
    }

	//
	public void OnFocus(String id) {
		// Runs the per-type action for the control. Unknown ids are ignored.
		if(!this._controls.containsKey(id)) return;
		final Control control = this._controls.get(id);

		switch(control.type) {
		case Control.DATE:
			((BizActivity)getContext())._keyboard.hide();

			int iYear,iMonth,iDay;
			String defaultValue = control.value;

			// An 8-character value is read as yyyyMMdd, with the month made zero-based for the
			// picker. Any other length opens on the current date.
			if ( defaultValue.length() == 8 ) {
				iYear = Integer.parseInt(defaultValue.substring(0,4));
				iMonth =Integer.parseInt(defaultValue.substring(4,6))-1;
				iDay = Integer.parseInt(defaultValue.substring(6));
			}else {
				Calendar objTime = Calendar.getInstance();
				iYear = objTime.get(Calendar.YEAR);
				iMonth = objTime.get(Calendar.MONTH);
				iDay = objTime.get(Calendar.DAY_OF_MONTH);
			}

			DatePickerDialog dpd = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener(){
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// Packs the date into yyyyMMdd digits: monthOfYear 2 and day 5 give year*10000
					// + 305. Month and day are therefore always two digits wide.
					control.setValue("" + (year * 10000 + (monthOfYear + 1) * 100 + dayOfMonth));
					OnChange(control.alias);
				}
			}, iYear, iMonth, iDay);

			dpd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
	
				}
			});

			dpd.setButton(DialogInterface.BUTTON_NEGATIVE, "취소", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});

		 	dpd.show();
		 	break;

		case Control.SELECT:
		case Control.YEAR:
		case Control.WEEK:
			((BizActivity)getContext())._keyboard.hide();

			AlertDialog.Builder ab = new AlertDialog.Builder(this.getContext());
			// optionItems holds the shown labels and options the stored values, at matching
			// indexes. The current value's index in options is preselected, and -1 leaves nothing
			// checked.
			ab.setSingleChoiceItems(control.optionItems.toArray(new CharSequence[control.optionItems.size()]), control.options.indexOf(control.value), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					control.setValue(control.options.get(whichButton));
					dialog.dismiss();
					OnChange(control.alias);
				}
			});

			ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					
				}
			});

			ab.create();
		 	ab.show();
		 	break;

		case Control.PASSWORD:
		case Control.EDIT:
			// A text dialog is used only with the custom keyboard. With the system keyboard these
			// controls are edited in place, so the method returns.
			if (!Cmf._custom_keyboard) return;
			((BizActivity)this.getContext())._keyboard.hide();
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
			final EditText tf = new EditText(getContext());
			tf.setText(control.getValue());
			tf.setInputType(control.type == Control.PASSWORD ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
			alertDialogBuilder.setView(tf);
			alertDialogBuilder.setMessage(control.name).setCancelable(false).setPositiveButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					control.setValue(tf.getText().toString());
					OnChange(control.alias);
					// Confirming a scan_code edit also runs the scan flow, which clears the form
					// before storing the code.
					if(control.alias.equals("scan_code")) OnScan(control.getValue());
				}
			}).setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {	
					tf.requestFocus();
					Handler mainHandler = new Handler(Looper.getMainLooper());
					Runnable myRunnable = new Runnable() {
						@Override
						public void run() {
							tf.selectAll();
							if(!Cmf._hardware_keyboard) Cmf.showSoftInput(tf);
						}
					};
					mainHandler.post(myRunnable);
				}
			});
			alertDialog.show();
			break;

		case Control.TOGGLE:
			// Any value other than "ON", including an empty one, becomes "ON".
			if(control.getValue().equals("ON")) {
				control.setValue("OFF");	
			} else {
				control.setValue("ON");
			}
			OnChange(control.alias);
			break;

        case Control.IMAGE:
            // The target file is a timestamp-named JPEG in the public Pictures directory, and
            // _pictureImageId remembers which control gets the result. OnActivityResult below uses
            // both fields.
            String adir=new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            String pictureFilename= adir+".jpg";
            File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            _pictureImagePath=storageDir.getAbsolutePath()+"/"+pictureFilename;
            _pictureImageId=id;
            ((BizActivity)getContext())._keyboard.hide();
            final CharSequence[] items = {"카메라", "갤러리"};
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("소스를 선택하세요")
                    .setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which)
                        {
                            // The camera writes straight to _pictureImagePath through
                            // EXTRA_OUTPUT. The gallery returns a content Uri that is resolved
                            // later.
                            if (which==0)    {
                                File file=new File(_pictureImagePath);
                                Uri outputFileUri=Uri.fromFile(file);
                                Intent camIntent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                camIntent.putExtra(MediaStore.EXTRA_OUTPUT,outputFileUri);
                                _activity.startActivityForResult(camIntent,Control.CAMERA);
                            }
                            else    {
                                Intent i=new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                _activity.startActivityForResult(i,Control.GALLERY);
                            }
                        }
                    });
            AlertDialog dialog=builder.create();
            dialog.show();
            break;

		case Control.BUTTON:
			break;

		default:
			// Number and other typed controls fall here and open the custom keyboard when it is in
			// use.
			if (Cmf._custom_keyboard) {
				((BizActivity)this.getContext())._keyboard.show();
			}
			break;
		}
	}

	//
	public void clear() {
		// Buttons and durable controls keep their values, and device_no is always reset to the
		// device number.
		for(Map.Entry<String,Control> entry:this._controls.entrySet()) {
			Control control = entry.getValue();
			if (control.type == Control.BUTTON) {
                continue;
            } else if (control.alias.equals("device_no")) {
                control.setValue(Cmf._device_no);
                continue;
            } else if (control.durable) {
                continue;
            }
			control.setValue("");
		}
	}

	//
	public void set(String id, String value) {
		// Unknown ids are ignored.
		if(!this._controls.containsKey(id)) return;
		Control control = this._controls.get(id);
		control.setValue(value);
	}

	//
	public String get(String id) {
		// Missing controls give "".
		return get(id, "");
	}

	//
	public String get(String id, String defaults) {
		// Missing controls give defaults; otherwise the value passes through Cmf.nvl with
		// defaults.
		if(!this._controls.containsKey(id)) return defaults;
		Control control = this._controls.get(id);
		return Cmf.nvl(control.getValue(), defaults);
	}

	//
	public int get(String id, int defaults) {
		// defaults is used only when the control is missing. An existing control's value always
		// goes through Cmf.parseInt.
		if(!this._controls.containsKey(id)) return defaults;
		Control control = this._controls.get(id);
		return Cmf.parseInt(control.getValue());
	}

	//
	public boolean set(ResultSet data) {
		// An empty set returns false. A first row with row_height holds column metadata for the
		// list, so the data row is the second one, and a set with metadata only returns false.
		if(data.size() == 0) return false;
		if(data.get(0).containsKey("row_height")) { // 메타 정보
			this._list.setColumns(data.get(0));
			if(data.size() <= 1) return false;
			set(data.get(1));
		} else {
			set(data.get(0));
		}
		return true;
	}

	/**
	 * Only controls whose alias is a key in data are touched, and buttons are skipped. An
	 * alias+"_xcrs" entry supplies the control's colour map.
	 */
	public void set(LinkedHashMap<String, String> data) {
		for(String alias:this._controls.keySet()) {
			Control control = this._controls.get(alias);
			if(data.containsKey(alias) && control.type != Control.BUTTON) {
                if (data.containsKey(alias + "_xcrs")) {
                    control._colors = Cmf.toHashMap(data.get(alias + "_xcrs"));
                }
				// A durable control that already has a value keeps it, and an empty one takes the
				// incoming value.
				if(control.getValue().length() > 0 && control.durable) {
					// keep the current durable value
					control.setValue(control.getValue());
					continue;
				}
				// default set value
				control.setValue(data.get(alias));
			}
		}
	}

	//
	public String getPost() {
		// Builds "&alias=value" pairs with trimmed, Cmf.encode-encoded values, skipping aliases
		// that start with "s_" and device_id. For example: "&qty=3&memo=ok". The result starts
		// with "&", or is empty when nothing is included.
		StringBuilder result = new StringBuilder();
		for(String alias : this._controls.keySet()) {
			if(alias.indexOf("s_") != 0 && !alias.equals("device_id")) {
				Control control = this._controls.get(alias);
				result.append("&" + alias + "=" + Cmf.encode(control.getValue().trim()));
			}
		}
		return result.toString();
	}

	//
	public String getXPost() {
		// Default adds nothing; subclasses return extra parameters.
		return "";
	}

	//////////////////////////////////////////////////////////////////////
	// DATABASE

	// escape single quotes for use inside an sql string literal
	private static String escape(String value) {
		// Doubles single quotes so a value fits inside '...': "it's" becomes "it''s".
		// String.valueOf turns a null into the text "null".
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Makes the table's shape follow the current controls. getMigrateScript receives every alias
	 * and returns a script. When the script's first element differs, ignoring case, from the
	 * freshly built create statement, elements 1 and 2 run, the table is dropped and recreated,
	 * and elements 3 and 4 run. When getMigrateScript returns null, nothing runs here.
	 */
	public boolean prepareTable() {
		Hashtable<String, String> new_columns = new Hashtable<String, String>();
		String sql = "", columns = "", primaries = "";
		for(String alias : this._controls.keySet()) {
			Control control = this._controls.get(alias);
			if(columns.length() > 0) columns += ", ";
			new_columns.put(alias, "");
			columns += alias + (control.type == Control.NUMBER || control.type == Control.NATURAL_NUMBER ? " number" : " text");
			if(control.primary) {
				if(primaries.length() > 0) primaries += ", ";
				primaries += alias;
			}
		}
		// Columns follow _controls insertion order; number for NUMBER and NATURAL_NUMBER, text
		// otherwise. A composite primary key is added only when some control is primary.
		sql = "create table if not exists " + this._table + " (" + columns + (primaries.length() > 0 ? ", primary key(" + primaries + "))" : ")");
		String[] sqls = this._db.getMigrateScript(this._table, new_columns);
		if(sqls != null && sql.compareToIgnoreCase(sqls[0]) != 0) {
			this._db.execute(sqls[1]);
			this._db.execute(sqls[2]);
			this._db.execute("drop table " + this._table);
			this._db.execute(sql);
			this._db.execute(sqls[3]);
			this._db.execute(sqls[4]);
		}
		return true;
	}

	//
	public boolean validate() {
		// Checks controls in map order and stops at the first failure, which gets a toast and
		// focus. NUMBER and NATURAL_NUMBER controls need Cmf.isNumber to pass; other notnull
		// controls need a non-empty value. Controls that are not notnull always pass.
		for(String alias : this._controls.keySet()) {
			Control control = this._controls.get(alias);
			String value = control.getValue();
			boolean invalid = false;
			if(control.notnull) {
				if(control.type == Control.NUMBER || control.type == Control.NATURAL_NUMBER) {
					invalid = !Cmf.isNumber(value);
				} else if(control.type == Control.DATE) {
					invalid = (value.length() == 0);
				} else {
					invalid = (value.length() == 0);
				}
			}
			if(invalid) {
                Cmf._lastMessage = control.name + "(을)를 입력해주세요.";
				Cmf.toast(Cmf._lastMessage);
				focus(alias);
				return false;
			}
		}
		return true;
	}

	//
	public boolean save() {
		// Writes every registered control, as quoted text, with insert or replace, so a row with
		// the same primary key is overwritten. On success the form is cleared, and durable values
		// survive.
		if(!validate()) {
			return false;
		}
		String columns = "", values = "";
		for(String alias : _controls.keySet()) {
			Control control = this._controls.get(alias);
			if(columns.length() > 0) columns += ", ";
			columns += alias;
			if(values.length() > 0) values += ", ";
			values += "'" + escape(control.getValue()) + "'";
		}
		if(this._db.execute("insert or replace into " + this._table + " (" + columns + ") values (" + values + ")")) {
			clear();
			return true;
		}
		return false;
	}

	//
	public boolean validate(int y) {
		// Same rules as validate(), applied to list row y instead of the controls. A failure
		// selects the offending cell.
		LinkedHashMap<String, String> data = this._list._datas.get(y);

		for(String alias : this._controls.keySet()) {
			Control control = this._controls.get(alias);
			String value = data.get(control.alias);
			boolean invalid = false;
			if(control.notnull) {
				if(control.type == Control.NUMBER || control.type == Control.NATURAL_NUMBER) {
					invalid = !Cmf.isNumber(value);
				} else if(control.type == Control.DATE) {
					invalid = (value.length() == 0);
				} else {
					invalid = (value.length() == 0);
				}
			}
			if(invalid) {
                Cmf._lastMessage = control.name + "(을)를 입력해주세요.";
				Cmf.toast(Cmf._lastMessage);
				this._list.selectRow(y, control.alias);
				return false;
			}
		}
		return true;
	}

	//
	public boolean save(int y) {
		// Saves list row y by every control alias. Unlike save(), nothing is cleared afterwards.
		if(!validate(y)) {
			return false;
		}

		LinkedHashMap<String, String> data = this._list._datas.get(y);
		String columns = "", values = "";
	  	for(String alias : this._controls.keySet()) {
			if(columns.length() > 0) columns += ", ";
			columns += alias;
			if(values.length() > 0) values += ", ";
			values += "'" + escape(data.get(alias)) + "'";
		}

		return this._db.execute("insert or replace into " + this._table + " (" + columns + ") values (" + values + ")");
	}

	//
	public int delete(ResultSet datas) {
		// Each row holding a "selected" key gets a primary-key delete. When every row is selected,
		// one "delete from" statement empties the table instead, returning the count or 0 on
		// failure. An empty set also meets that condition, 0 equals 0, so the table is emptied and
		// 0 is returned.
		int result = 0;
		ArrayList<String> querys = new ArrayList<String>();
		for(int i = 0; i < datas.size(); i++) {
			if(datas.get(i).containsKey("selected")) {
				querys.add(getSqlDeleteLocal(datas.get(i)));
				result++;
			}
		}
		if(result == datas.size()) {
			if(this._db.execute("delete from " + this._table)) return result;
			return 0;
		}
		return this._db.execute(querys);
	}

	//
	public boolean delete() {
		// Removes every row of this screen's table.
		return this._db.execute("delete from " + this._table);
	}

	//
	public ResultSet select(LinkedHashMap<String, String> data) {
		// The where clause is built from the primary-key aliases found in data, joined with " and
		// ".
		String where = "";
		for(String alias : this._controls.keySet()) {
			Control control = this._controls.get(alias);
			if(!control.primary) continue;
			if(data.containsKey(alias)) {
				if(where.length() > 0) where += " and ";
				where += alias + "='" + escape(data.get(alias)) + "'";
			}
		}
		return this._db.query("select * from " + this._table + " where " + where);
	}

	//
	public ResultSet select() {
		// Looks up by the current values of the primary controls, excluding str_code. An all-digit
		// scan_code shorter than 13 characters is zero-padded on the left: "12345" becomes
		// "0000000012345".
		String where = "";
		for(String alias : this._controls.keySet()) {
			Control control = this._controls.get(alias);
			if(!control.primary || alias.equals("str_code")) continue;
			if(where.length() > 0) where += " and ";
			String value = control.getValue();
			if(alias.equals("scan_code") && value.length() < 13 && Cmf.isDigit(value)) {
				value = Cmf.lpad(value, 13, '0');
			}
			where += alias + "='" + escape(value) + "'";
		}
		return this._db.query("select * from " + this._table + " where " + where);
	}


	//
	public ResultSet select(String scan_code) {
		// The code is always padded to 13 characters, so short numeric input matches stored
		// 13-digit codes.
		return this._db.query("select * from " + this._table + " where scan_code = '" + escape(Cmf.lpad(scan_code, 13, '0')) + "'");
	}

	//
	public String getSqlUpdateLocal(LinkedHashMap<String, String> data) {
		// Only aliases present in data become columns. The statement is returned, not executed.
		String values = "", columns = "";
		for(String alias : this._controls.keySet()) {
			if(!data.containsKey(alias)) continue;
			if(columns.length() > 0) columns += ", ";
			columns += alias;
			if(values.length() > 0) values += ", ";
			values += "'" + escape(data.get(alias)) + "'";
		}
		return "insert or replace into " + this._table + " (" + columns + ") values (" + values + ")";
	}

	//
	public String getSqlDeleteLocal(LinkedHashMap<String, String> data) {
		// Returns, without executing, a delete matching the primary-key values present in data.
		String where = "";
		for(String alias : this._controls.keySet()) {
			Control control = this._controls.get(alias);
			if(!control.primary) continue;
			if(data.containsKey(alias)) {
				if(where.length() > 0) where += " and ";
				where += alias + "='" + escape(data.get(alias)) + "'";
			}
		}
		return "delete from " + this._table + " where " + where;
	}

	//
	public String getSqlMergeServer() {
		// Builds a merge with ":alias" binds. Primary controls feed using and on; the rest feed
		// set, and values lists all controls. Leading separators are cut: one character for ",",
		// four for "and ".
		String using = "", on = "", where = "", values = "", set = "";
		for(String alias : this._controls.keySet()) {
			Control control = this._controls.get(alias);
			if(control.primary) {
				using += "," + ":" + alias + " as " + alias + " ";
				on += "and a." + alias + "=b." + alias + " ";
				where += "and " + alias + "=:" + alias + " ";
			} else {
				set += ", " + alias + "=:" + alias + " ";	
			}
			values += ",:" + alias + " ";
		}

		// Example with primary code and plain qty: using ":code as code ", on "a.code=b.code ",
		// set " qty=:qty ", values ":code ,:qty ".
		if(using.length() > 0) using = using.substring(1);
		if(on.length() > 0) on = on.substring(4);
		if(where.length() > 0) where = where.substring(4);
		if(set.length() > 0) set = set.substring(1);
		if(values.length() > 0) values = values.substring(1);

		return "merge into " + this._table + " a using (select " + using + " from dual) b\r\n" +
			   "on (" + on + ")\r\n" +
			   "when not matched then\r\n"+
			   "insert values (" + values + ")\n" + 
			   "when matched then\n" + 
			   "update set " + set + ";;|";
	}

	//
	public void OnActivityResult(int requestCode, int resultCode, Intent data) {
		// Because && binds tighter than ||, this reads as CAMERA || (GALLERY && data != null): the
		// camera result is handled even with null data, since the photo was written to
		// _pictureImagePath beforehand.
		if(requestCode == Control.CAMERA || requestCode==Control.GALLERY && data != null)    {
            // Cancelled captures or picks leave the control unchanged.
            if(resultCode==Activity.RESULT_CANCELED) return;
            String path=_pictureImagePath;
            // A gallery pick is resolved to a file path through the MediaStore DATA column of the
            // first cursor row.
            if(requestCode==Control.GALLERY) {
                Uri selectedImage=data.getData();
                String[] filePathColumn={MediaStore.Images.Media.DATA};
                Cursor cursor=getContext().getContentResolver().query(selectedImage,filePathColumn,null,null,null);
                cursor.moveToFirst();
                int columnIndex=cursor.getColumnIndex(filePathColumn[0]);
                path=cursor.getString(columnIndex);
                cursor.close();
            }
            BitmapFactory.Options bmOptions=new BitmapFactory.Options();
            // A bounds-only decode reads the width and height without loading the pixels.
            bmOptions.inJustDecodeBounds=true;
            int photoW,photoH;
            BitmapFactory.decodeFile(path,bmOptions);
            photoW=bmOptions.outWidth;
            photoH=bmOptions.outHeight;
            // 만약 1024보다 클경우 1024 이내로 줄여서 보내기
            if(Math.max(photoH,photoW)>1024) {
                if(photoH>photoW) {
                    photoW=(1024*photoW)/photoH;
                    photoH=1024;
                }
                else    {
                    photoH=(1024*photoH)/photoW;
                    photoW=1024;
                }
                Bitmap resized=Bitmap.createScaledBitmap(BitmapFactory.decodeFile(path),photoW,photoH,true);
                Cmf.saveBitmaptoJpeg(resized,_pictureImagePath);
            }
            else if (requestCode==Control.GALLERY) {
                // A small gallery image is used in place. A small camera photo is already at
                // _pictureImagePath.
                _pictureImagePath=path;
            }
            try {
                // A missing target control throws here, and the exception is printed.
                _controls.get(_pictureImageId).setValue(_pictureImagePath);
            }
            catch (Exception ex)    {
                ex.printStackTrace();
            }
        }
	}

	//
	public void selectStore(String message, String alias, String defaults, final Cmf.Listener ok, DialogInterface.OnCancelListener cancel) {
		// Lists the rows of Cmf._codes under alias. A row with codes and names shows its name
		// only, and a row with code and name shows "code : name". Other rows are skipped, and idx
		// counts only listed rows, so it matches optionItems.
		this._activity._keyboard.hide();
		final ResultSet datas = Cmf._codes.get(alias);
		final ArrayList<String> optionItems = new ArrayList<String>();
		int k, idx = 0, cnt = 0;
		for(k = 0; k < datas.size(); k++) {
			LinkedHashMap<String, String> data =  datas.get(k);
			if(data.containsKey("codes") && data.containsKey("names")) {
				optionItems.add(data.get("names"));
				cnt++;
			} else if(data.containsKey("code") && data.containsKey("name")) {
				optionItems.add(data.get("code") + " : " + data.get("name"));
				// Preselects the row whose code equals defaults. With no match, the first row
				// stays selected.
				if(defaults != null && defaults.equals(data.get("code"))) idx = cnt;
				cnt++;
			}
		}
		AlertDialog.Builder ab = new AlertDialog.Builder(this._activity);
		ab.setTitle(message);
		ab.setSingleChoiceItems(optionItems.toArray(new CharSequence[optionItems.size()]), idx, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The text before the first ':' is passed on trimmed, so "A01 : Main" yields
				// "A01". A names-only row passes its whole name, up to any ':'.
				String v = optionItems.get(which).split(":", -1)[0].trim();
				ok.OnOK(v);
			 	dialog.dismiss();
			}
		});

		ab.setOnCancelListener(cancel);

		ab.create();
	 	ab.show();
	}
}

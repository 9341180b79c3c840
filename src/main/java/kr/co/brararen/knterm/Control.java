/*
 * Extends EditText into a form field whose behavior depends on a type code. Inflation reads custom
 * XML attributes and the view tag, picks the type, input mode and look, then sends the initial
 * value through setValue. setValue is the one path that turns a raw value into the stored value
 * and the shown text: it formats dates and numbers, maps option codes to labels, or loads an image
 * in the background. setOptions fills the three parallel option collections used by select-like
 * types. applyText runs when focus is cleared, feeds typed text back through setValue and reports
 * real changes to the hosting activity's handler.
 */
package kr.co.brararen.knterm;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

public class Control extends EditText {
	public static final int TEXT = 0;
	public static final int DATE = 1;
	public static final int NUMBER = 2;
	public static final int SELECT = 3;
	public static final int NATURAL_NUMBER = 13;
	public static final int PASSWORD = 4;
	public static final int EDIT = 5;
	public static final int TEXTAREA = 6;
	public static final int TOGGLE = 7;
	public static final int IMAGE = 8;
	public static final int YEAR = 9;
	public static final int WEEK = 10;
	public static final int CAMERA = 11;
	public static final int GALLERY = 12;
	public static final int BUTTON = 14;
	public static final int HIDDEN = 3;
	/**
	 * Maps an option code to its label; setValue looks the stored code up here to get the text it
	 * shows.
	 */
	public LinkedHashMap<String, String> optionTexts = new LinkedHashMap<String, String>();
	/**
	 * Option labels in display order, kept parallel by index to options; for code/name rows it
	 * holds "code : name" rather than the bare label.
	 */
	public ArrayList<String> optionItems = new ArrayList<String>();
	/**
	 * Option codes in display order; setValue and setFirstValue fall back to the first entry when
	 * given an empty value.
	 */
	public ArrayList<String> options = new ArrayList<String>();
	/**
	 * Maps a raw value to a hex color without the leading '#', applied to the text each time
	 * setValue receives that exact value.
	 */
	public LinkedHashMap<String, String> _colors = new LinkedHashMap<String, String>();
	public int type = TEXT;
	/**
	 * True from touch down until the touch is lifted or cancelled; maintained by onTouchEvent.
	 */
	public boolean _pressing = false;
	
	public String alias = "";
	public boolean custom = false;
	public boolean primary = false;
	public boolean notnull = false;
	public boolean durable = false;
	public String name = "";
	public String value = "";
	public String tag = "";
	/**
	 * Maximum number of characters setValue keeps; 0 or less means no limit.
	 */
	public int length = 0;
    /**
     * Cleared by every setValue call, but applyText puts back the state it had before its own
     * setValue call.
     */
    public boolean justFocused = false;
	/**
	 * Only written by setEditable and returned by isEditable; nothing else in this class reads it.
	 */
	private boolean _editable = false;
	private String _display = null; // the text setValue showed last
	private String _source = ""; // the image loaded last

	/**
	 * Code-built instance with the borderless button style; no custom attributes are read, so
	 * alias, name and value keep their field defaults.
	 */
	public Control(Context context) {
		super(context, null, R.attr.borderlessButtonStyle);
	}

	public Control(Context context, AttributeSet attrs) {
		super(context, attrs);
        // getString returns null for absent attributes; onFinishInflate later fills these from the
        // id, the alias or the layout text.
        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.Control);
        this.alias = a.getString(R.styleable.Control_alias);
        this.name = a.getString(R.styleable.Control_name);
        this.value = a.getString(R.styleable.Control_value);
        this.custom = a.getBoolean(R.styleable.Control_custom, false);
        this.primary = a.getBoolean(R.styleable.Control_primary, false);
        this.notnull = a.getBoolean(R.styleable.Control_notnull, false);
        this.durable = a.getBoolean(R.styleable.Control_durable, false);
        this.length = a.getInt(R.styleable.Control_length, 0);
        a.recycle();
        // This minimum is lowered to 40dp at the end of onFinishInflate.
        this.setMinHeight(Cmf.convertDpToPixel(80));

        this.setLongClickable(false);
        this.setOnDragListener(null);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
        // Any exception during setup is logged and swallowed, so fields set before the failure
        // stay as they are.
        try {
            this.setTransformationMethod(null);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.setStateListAnimator(null);
            }
            this.setSingleLine(true);
            this.setClickable(true);
            // Without an alias attribute, the last part of the id's resource name is used; for
            // example "pkg:id/amount" gives "amount".
            if (this.alias == null) {
                String[] temp = this.getResources().getResourceName(this.getId()).split("/", -1);
                this.alias = temp[temp.length-1];
            }
            if (this.name == null) this.name = alias == null ? "" : this.alias;
            // An empty value attribute falls back to the text written in the layout.
            if (this.value == null || this.value.length() == 0) {
                this.value = this.getText().toString();
            }
            // Aliases that Cmf reports as numeric get the NUMBER tag, and date-like ones the DATE
            // tag, replacing the layout tag; aliases starting with textView are left alone.
            if (this.alias.indexOf("textView") != 0) {
                if (Cmf.isNumeric(this.alias)) {
                    if (!"REAL".equals(this.tag)) {
                        this.setTag("NUMBER");
                    }
                } else {
                    if (Cmf.isDate(this.alias)) {
                        this.setTag("DATE");
                    }
                }
            }
            // The tag, possibly just replaced, picks the type; a missing tag becomes the empty
            // string and reaches the alias check or TEXT.
            Object t = this.getTag();
            this.tag = t == null ? "" : t.toString();
            if (this.tag.equals("DATE")) {
                this.type = DATE;
            } else if (this.tag.equals("REAL")) {
                this.type = NUMBER;
                // REAL allows a sign, while NUMBER is mapped to NATURAL_NUMBER and accepts digits
                // only.
                this.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
            } else if (this.tag.equals("NUMBER")) {
                this.type = NATURAL_NUMBER;
                this.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (this.tag.equals("PASSWORD")) {
                this.type = PASSWORD;
                this.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else if (this.tag.equals("EDIT")) {
                this.type = EDIT;
                // TYPE_NULL stops the keyboard from editing the text directly.
                this.setInputType(InputType.TYPE_NULL);
            } else if (this.tag.equals("IMAGE")) {
                this.type = IMAGE;
            } else if (this.tag.equals("TEXTAREA")) {
                this.type = TEXTAREA;
            } else if (this.tag.equals("TOGGLE")) {
                this.type = TOGGLE;
                // Anything other than exactly ON is normalized to OFF.
                this.value = this.value.equals("ON") ? "ON" : "OFF";
            } else if (this.tag.equals("HIDDEN")) {
                this.type = HIDDEN;
            } else if (this.tag.equals("BUTTON")) {
                this.type = BUTTON;
                this.setGravity(Gravity.CENTER);
                this.setBackgroundResource(R.drawable.button);
                this.setTextColor(getResources().getColor(R.color.fn_text));
            } else if (this.tag.equals("SELECT")) {
                this.type = SELECT;
                this.setGravity(Gravity.CENTER);
                this.setBackgroundResource(R.drawable.button);
                this.setTextColor(getResources().getColor(R.color.fn_text));
            } else if (this.tag.indexOf("YEAR") == 0) {
                this.type = YEAR;
                Calendar cal = Calendar.getInstance();
                int theYear = cal.get(Calendar.YEAR);
                // For a current year Y the options run from Y-5 through Y+4, ten entries, each
                // labelled with a suffix; an empty value defaults to Y.
                for(int i=theYear-5; i<theYear+5; i++) {
                    this.options.add("" + i);
                    this.optionItems.add(i + "년");
                    this.optionTexts.put("" + i, i + "년");
                }
                if (this.value.length() == 0) this.value = "" + theYear;
            } else if (this.tag.indexOf("WEEK") == 0) {
                this.type = WEEK;
                // Weeks 1 to 53 inclusive; an empty value defaults to the current week of the year
                // from Calendar.
                for(int i=1; i<54; i++) {
                    this.options.add("" + i);
                    this.optionItems.add(i + "주차");
                    this.optionTexts.put("" + i, i + "주차");
                }
                Calendar cal = Calendar.getInstance();
                int theWeek = cal.get(Calendar.WEEK_OF_YEAR);
                if (this.value.length() == 0) this.value = "" + theWeek;
            } else if (this.alias.indexOf("image") == 0) {
                this.type = IMAGE;
            } else {
                this.type = TEXT;
                this.setInputType(InputType.TYPE_NULL);
            }
            // Numeric types are right-aligned.
            if (this.type == NUMBER || this.type == NATURAL_NUMBER) {
                this.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
            }
            // Views marked custom keep their own padding; all others get a fixed 10/5 pixel
            // padding.
            if (!this.custom) {
                this.setPadding(10, 5, 10, 5);
            }
            // Arrow glyphs written in the layout are stored as the ASCII characters < and >.
            if (this.value.equals("◀")) {
                this.value = "<";
            } else if (this.value.equals("▶")) {
                this.value = ">";
            }
            // Buttons and textView labels keep their layout text; every other control is formatted
            // once through setValue.
            if (this.type != BUTTON && this.alias.indexOf("textView") != 0) {
                this.setValue(this.value);
            }
            if (Cmf._hardware_keyboard) {
                Cmf.disableSoftInput(this, false);
            }
            // Replaces the 80dp minimum set by the attribute constructor.
            this.setMinHeight(Cmf.convertDpToPixel(40));

            this.setLongClickable(false);
            this.setOnDragListener(null);
        } catch (Exception e) {
            Log.d("DEBUG", e.toString());
        }
	}

	/**
	 * Parses value as yyyyMMdd, the form setValue stores for DATE; an unparsable value gives the
	 * current date instead of failing.
	 */
	public Date getDate() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		Date dt;
		try {
			dt = formatter.parse(this.value);
		} catch (ParseException e) {
			dt = new Date();
		}
		return dt;
	}
	public String getValue() {
		return this.value;
	}
	/**
	 * Only SELECT controls are reset: the first option code is chosen if there is one, otherwise
	 * the empty value.
	 */
	public void setFirstValue() {
		if (this.type != SELECT) return;
		if (this.options.size() > 0) {
			this.setValue(this.options.get(0));
		} else {
			this.setValue("");
		}
	}
    /**
     * Shows a bitmap as the background of an IMAGE control, scaling the height to keep the aspect
     * ratio at the current width. Before layout has given a width it uses Cmf._screenWidth
     * instead. Example: width 600 and a 400x200 bitmap give height 300. Null bitmaps and other
     * types are ignored.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void setValue(Bitmap b) {
		if (b == null) return;
		if (this.type != IMAGE) return;
		int w, h;
		this.setGravity(Gravity.CENTER);
		w = this.getWidth();
        if (w == 0) w = (int) Cmf._screenWidth;
		h = (w * b.getHeight()) / b.getWidth();
		this.setHeight(h);
        ViewGroup.LayoutParams param = this.getLayoutParams();
        param.height = h;
        this.setLayoutParams(param);
        // The parent's layout height is set to the same value so the enclosing layout grows with
        // the image.
        ViewGroup pv = (ViewGroup) this.getParent();
        param = pv.getLayoutParams();
        param.height = h;
        pv.setLayoutParams(param);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.setBackground(new BitmapDrawable(getResources(), b));
        } else {
            this.setBackgroundDrawable(new BitmapDrawable(getResources(), b));
        }
	}
	/**
	 * Strips an optional color suffix, truncates to length, then for each type stores the
	 * normalized value and sets the shown text. Last, it records that text in _display so
	 * applyText can tell formatting apart from typing. A null value is ignored.
	 */
	public void setValue(String v) {
        if (v == null) return;
        // Colors are matched against the raw value, before any ## suffix is removed.
        if (this._colors != null && this._colors.containsKey(v)) {
            try {
                this.setTextColor(Color.parseColor("#" + this._colors.get(v)));
            } catch (Exception ignored) {
            }
        }

        // a value may carry its text color as "value##RRGGBB"
        if (v.indexOf("##") > 0) {
            // The part before the first ## becomes the value and the part after it the color; for
            // example "DONE##FF0000" stores DONE and colors the text red. A value that starts with
            // ## is kept whole, because indexOf must be above 0. A color that does not parse is
            // ignored.
            String[] arr = v.split("##");
            v = arr[0];
            try {
                this.setTextColor(Color.parseColor("#" + arr[1]));
            } catch (Exception ignored) {
            }
        }
        if (this.justFocused) this.justFocused = false;
        // Truncation counts characters before any type formatting, so for DATE the separators
        // count toward the limit.
        if (this.length > 0) {
            if (v.length() > this.length) {
                v = v.substring(0, this.length);
            }
        }

        switch (this.type) {
            case DATE:
                // Dates are stored without '/' or '-', so "YYYY-MM-DD" becomes "YYYYMMDD". The
                // shown text is Cmf.toDate of that, followed by Cmf.getWeek in parentheses.
                this.value = v.replaceAll("/", "").replaceAll("-", "");
                this.setText(this.value.length() == 0 ? "" : Cmf.toDate(this.value) + " (" + Cmf.getWeek(this.value) + ")");
                break;
            case NUMBER:
            case NATURAL_NUMBER:
                // Commas are removed from the stored value, so "1,234" is stored as 1234; the
                // shown text comes from Cmf.toCurrency.
                this.value = v.replaceAll(",", "");
                this.setText(Cmf.toCurrency(this.value));
                break;
            case SELECT:
            case YEAR:
            case WEEK:
                if (this.type == SELECT) {
                    // A notnull SELECT given an empty value stays empty rather than taking the
                    // first option; setOptions relies on this to show no choice.
                    if (this.notnull && v.length() == 0) {
                        this.value = "";
                        this.setText("");
                        break;
                    }
                }

                // Otherwise an empty value takes the first option code, and the shown text is that
                // code's label from optionTexts.
                if (v.length() == 0 && this.options.size() > 0) {
                    this.value = this.options.get(0);
                } else {
                    this.value = v;
                }
                this.setText(this.optionTexts.get(this.value));
                break;
            case TOGGLE:
                this.value = v.equals("ON") ? "ON" : "OFF";
                // The shown text is the raw argument, while the stored value is only ON or OFF.
                this.setText(v);
                break;
            case IMAGE:
                this.setGravity(Gravity.CENTER);
                this.setTextColor(Color.DKGRAY);
                // The image is only reloaded when the source differs from the one loaded last (not
                // from value, which a layout sets before this runs). The old background is
                // cleared first, and the loaded bitmap is applied when the load finishes.
                if (!v.equals(this._source)) {
                    // value and _source change together only here, so a later call with the same
                    // source skips the reload.
                    this.value = this._source = v;
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        this.setBackground(null);
                    } else {
                        this.setBackgroundDrawable(null);
                    }
                    final Control control = this;
                    // LoadImage receives the source as its argument. The listener ignores a null
                    // bitmap and otherwise sizes the view as setValue(Bitmap) does, but always
                    // from the measured width.
                    new LoadImage(new LoadImage.Listener() {
                        public void onFinished(Bitmap b) {
                            if (b == null) return;
                            int w, h;
                            w = control.getWidth();
                            h = (w * b.getHeight()) / b.getWidth();
                            control.setHeight(h);
                            ViewGroup.LayoutParams param = control.getLayoutParams();
                            param.height = h;
                            control.setLayoutParams(param);
                            ViewGroup pv = (ViewGroup) control.getParent();
                            param = pv.getLayoutParams();
                            param.height = h;
                            pv.setLayoutParams(param);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                control.setBackground(new BitmapDrawable(getResources(), b));
                            } else {
                                control.setBackgroundDrawable(new BitmapDrawable(getResources(), b));
                            }
                        }
                    }).execute(this.value);
                }
                break;
            // The remaining types store the value unchanged and show it unchanged.
            default:
                this.value = v;
                this.setText(v);
                break;
        }
        // Recorded for every type, including IMAGE, where the text itself is not changed here.
        this._display = this.getText().toString();

	}

	/**
	 * Turns the control into a SELECT and rebuilds all three option collections from either a
	 * ResultSet of rows or a "code=label;code=label" string. Any other object only clears the
	 * collections, and null changes nothing.
	 */
	public void setOptions(Object options) {
		if (options == null) return;
		this.type = SELECT;
		this.options.clear();
		this.optionItems.clear();
		this.optionTexts.clear();
		// A select that is not notnull starts with an empty-code entry that has a fixed label.
		if (!this.notnull) {
			this.options.add("");
			this.optionItems.add("전체선택");
			this.optionTexts.put("", "전체선택");
		}
		if (options instanceof ResultSet) {
			ResultSet datas = (ResultSet) options;
			for(int i = 0, len = datas.size(); i < len; i++) {
				LinkedHashMap<String, String> data = datas.get(i);
				// Rows with codes/names are listed by name. Rows with code/name are listed as
				// "code : name" but show the bare name once chosen. Rows with neither pair are
				// skipped.
				if (data.containsKey("codes") && data.containsKey("names")) {
					this.options.add(data.get("codes"));
					this.optionItems.add(data.get("names"));
					this.optionTexts.put(data.get("codes"), data.get("names"));
				} else if (data.containsKey("code") && data.containsKey("name")) {
					this.options.add(data.get("code"));
					this.optionItems.add(data.get("code") + " : " + data.get("name"));
					this.optionTexts.put(data.get("code"), data.get("name"));
				}
			}

			// A notnull select begins empty; otherwise it starts on the first entry, which is the
			// empty code added above.
			if (this.notnull) {
				this.setValue("");
			} else if (this.options.size() > 0) {
				this.setValue(this.options.get(0));
			}
		} else if (options instanceof String) {
			// Entries are split on ';' and then on '='; an entry without exactly one '=' is
			// dropped, so "A=x;B;C=y=z" keeps only A.
			String[] datas = ((String) options).split(";", -1);
			for(int i = 0, len = datas.length; i < len; i++) {
				String[] data = datas[i].split("=", -1);
				if (data.length == 2) {
					this.options.add(data[0]);
					this.optionItems.add(data[1]);
					this.optionTexts.put(data[0], data[1]);
				}
			}

			if (this.notnull) {
				this.setValue("");
			} else if (this.options.size() > 0) {
				this.setValue(this.options.get(0));
			}
		}
	}

	public void setEditable(boolean value) {
		this._editable = value;
	}
	public boolean isEditable() {
		return this._editable;
	}

	/**
	 * Setting a background resource can replace the padding, so the default padding is applied
	 * again unless the view is custom.
	 */
	@Override
	public void setBackgroundResource(int resid) {
		super.setBackgroundResource(resid);
		if (!this.custom) {
			this.setPadding(10, 5, 10, 5);
		}
	}

	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
	}

	/**
	 * Commits the typed text before focus is dropped, so the stored value and any change
	 * notification are current.
	 */
	@Override
	public void clearFocus() {
		this.applyText();
		super.clearFocus();
	}
	/**
	 * Compares the on-screen text with what setValue last showed, and only differing text goes
	 * through setValue. OnChange fires with the alias when the typed text also differs from the
	 * old stored value. Example: a number showing "1,234" edited to "1235" is stored as 1235 and
	 * fires OnChange.
	 */
	public void applyText() {
		String old_value = this.getValue();
		String new_value = this.getText().toString();
		// The text setValue showed (a date with its weekday, a number with commas, an option's
		// label) is no typed value: nothing changed.
		if (new_value.equals(this._display)) return;
        // justFocused is saved and restored around the call because setValue clears it.
        boolean bk = this.justFocused;
		this.setValue(new_value);
        this.justFocused = bk;
		if (!old_value.equals(new_value)) {
			((BizActivity)this.getContext())._biz.OnChange(this.alias);
		}
	}

	/**
	 * Tracks the pressed state, and on touch down records a focusable control as Cmf._active; the
	 * event still goes on to EditText's own handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				this._pressing = false;
				break;

			case MotionEvent.ACTION_DOWN:
				this._pressing = true;
				if (this.isFocusable()) {
					Cmf._active = this;
				}
				break;
		}
		return super.onTouchEvent(event);
	}
}

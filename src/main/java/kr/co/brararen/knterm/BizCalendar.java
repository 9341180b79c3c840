/*
 * Shows a month calendar that slides up over the screen and fills each day with numeric values
 * from a server query. It also adds week sums, day-of-week sums and a month total, and shows a
 * chart of the selected date in a WebView. refresh() creates the str_code control on its first
 * call and requests the month. The first result builds the grid through init(); after that,
 * setData() stores the values and invalidate() redraws the grid. Tapping a cell sets _date and
 * calls refreshChart(), which stores the chart text in _chart_result and asks the page to load it.
 * _calendar rests on the 1st of the shown month between calls.
 */
package kr.co.brararen.knterm;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class BizCalendar extends LinearLayout {
    public boolean _isShown = false;
    public float _screenHeight = 0;
    public String _date = "";

    public WebView _wv = null;

    public Control _str_code = null;

    public Button _titleBtn = null;
    public Calendar _calendar = null;
    public SimpleDateFormat _sdf = new SimpleDateFormat("yyyyMMdd");
    public SimpleDateFormat _mdf = new SimpleDateFormat("yyyyMM");
    /**
     * Keyed by the dates column of each result row as given by setData; invalidate() also adds the
     * keys "1주" to "7주", each Cmf._dayName entry and "total" as running sums, each list one slot
     * per value row.
     */
    public LinkedHashMap<String, ArrayList<Double>> _datas = new LinkedHashMap<>();
    /**
     * Grid cells keyed by column digit then row digit, e.g. column 7 row 0 is "70"; both stay
     * single digits because x < 8 and y < 7, so keys never collide.
     */
    public LinkedHashMap<String, LinearLayout> _tvs = new LinkedHashMap<>();

    public ArrayList<String> _functions = new ArrayList<>();

    public String _title = "";
    public String _unit = "";

    /**
     * Sent as the first argument of the month request in refresh(); _chart_sql goes into the query
     * parameter of the chart request, and an empty or null _chart_sql turns the chart off.
     */
    public String _calendar_sql = "";
    public String _chart_sql = "";
    public String _chart_result = "";

    public String _args = "";

    /**
     * Keeps today's yyyyMMdd in _date as the focused day, then moves _calendar to the 1st so month
     * arithmetic starts from a day every month has.
     */
    public BizCalendar(Context context) {
        super(context);

        _calendar = Calendar.getInstance();
        _date = _sdf.format(_calendar.getTime());
        _calendar.set(Calendar.DAY_OF_MONTH, 1);

        this.setBackgroundColor(Color.WHITE);
        this.setOrientation(VERTICAL);
    }

    public BizCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);

        _calendar = Calendar.getInstance();
        _date = _sdf.format(_calendar.getTime());
        _calendar.set(Calendar.DAY_OF_MONTH, 1);

        this.setBackgroundColor(Color.WHITE);
        this.setOrientation(VERTICAL);
    }

    public BizCalendar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        _calendar = Calendar.getInstance();
        _date = _sdf.format(_calendar.getTime());
        _calendar.set(Calendar.DAY_OF_MONTH, 1);

        this.setBackgroundColor(Color.WHITE);
        this.setOrientation(VERTICAL);
    }

    /**
     * Builds the views once, from the first result; count is the number of value rows per cell. It
     * needs _str_code set, which refresh() does before any request.
     */
    public void init(int count) {
        // 화면 높이만큼 아래로 내려 숨겨 둠
        DisplayMetrics metrics = this.getContext().getResources().getDisplayMetrics();
        // Parks the view one screen height below its place; show() animates it to 0 and hide()
        // back here. A non-zero _screenHeight also tells refresh() that the grid exists.
        this.setTranslationY(_screenHeight = metrics.heightPixels);

        // refresh() added the control as INVISIBLE; it is shown only once the calendar exists.
        _str_code.setVisibility(View.VISIBLE);

        LinearLayout layout = new LinearLayout(this.getContext());
        layout.setOrientation(HORIZONTAL);

        Button prevBtn = new Button(this.getContext());
        prevBtn.setBackgroundColor(this.getResources().getColor(R.color.ok_pressed));
        prevBtn.setTextColor(Color.WHITE);
        prevBtn.setText("<");
        prevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // _calendar sits on day 1, so stepping a month never overflows into the month
                // after; refresh() then asks for the new yyyyMM.
                _calendar.add(Calendar.MONTH, -1);
                refresh();
            }
        });

        _titleBtn = new Button(this.getContext());
        _titleBtn.setBackgroundColor(this.getResources().getColor(R.color.ok_pressed));
        _titleBtn.setTextColor(Color.WHITE);
        _titleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dpd = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Sets the picked day itself, not the 1st; invalidate() puts _calendar
                        // back on the 1st when it redraws.
                        _calendar.set(year, monthOfYear, dayOfMonth);
                        _date = _sdf.format(_calendar.getTime());
                        refresh();
                        refreshChart();
                    }
                }, _calendar.get(Calendar.YEAR), _calendar.get(Calendar.MONTH), _date.length() == 8 ? Cmf.parseInt(_date.substring(6)) : 1);

                // Canceled
                dpd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });

                dpd.setButton(DialogInterface.BUTTON_NEGATIVE, "취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                dpd.show();
            }
        });

        Button nextBtn = new Button(this.getContext());
        nextBtn.setBackgroundColor(this.getResources().getColor(R.color.ok_pressed));
        nextBtn.setTextColor(Color.WHITE);
        nextBtn.setText(">");
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _calendar.add(Calendar.MONTH, 1);
                refresh();
            }
        });

        // Weights 1:6:1 give the title button three quarters of the width.
        layout.addView(prevBtn, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        layout.addView(_titleBtn, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 6f));
        layout.addView(nextBtn, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        this.addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // 달력 제목
        layout = new LinearLayout(this.getContext());
        layout.setOrientation(HORIZONTAL);
        // Eight header columns: seven weekdays plus the sum column, labelled from Cmf._dayName
        // indexes 0 to 7.
        for (int x = 0; x < 8; x++) {
            TextView tv = new TextView(this.getContext());
            tv.setBackgroundResource(R.drawable.fcell);
            tv.setWidth(0);
            tv.setSingleLine(true);
            tv.setLines(1);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.WHITE);
            tv.setText(Cmf._dayName[x]);
            layout.addView(tv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        this.addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // 달력을 담을 스크롤 컨트롤
        ScrollView sc = new ScrollView(this.getContext());
        this.addView(sc, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        layout = new LinearLayout(this.getContext());
        layout.setOrientation(VERTICAL);
        // Seven rows of eight cells: up to six week rows plus the summary row, which invalidate()
        // places just after the last week of the month.
        for (int y = 0; y < 7; y++) {
            LinearLayout row = new LinearLayout(this.getContext());
            row.setOrientation(HORIZONTAL);
            for (int x = 0; x < 8; x++) {
                LinearLayout cell = new LinearLayout(this.getContext());
                cell.setOrientation(VERTICAL);
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String id = (String) v.getTag(R.id.id);
                        // Week-sum cells and summary cells other than the month total keep an
                        // empty id, so tapping them changes nothing.
                        if (id.length() > 0) {
                            if (_focused != null) {
                                // Restores the look that invalidate() stored in the tag, so a
                                // summary cell does not turn into a plain cell when focus leaves
                                // it.
                                _focused.setBackgroundResource((int) _focused.getTag(R.id.background_resource));
                            }
                            _date = id;
                            _focused = (LinearLayout) v;
                            _focused.setBackgroundResource(R.drawable.cell_focused);

                            refreshChart();
                        }
                    }
                });
                _tvs.put("" + x + y, cell);
                // Child 0 is the label (day number, week or day name); children 1 to count hold
                // values, read by invalidate() as list index k - 1.
                for (int k = 0; k < count + 1; k++) {
                    TextView tv = new TextView(this.getContext());
                    tv.setTextSize(Cmf.convertDpToPixelFont(k == 0 ? 7 : 6));
                    if (k == 0) {
                        tv.setShadowLayer(3, 3, 3, Color.GRAY);
                    }
                    tv.setWidth(0);
                    tv.setSingleLine(true);
                    tv.setLines(1);
                    cell.addView(tv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
                }
                row.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
            layout.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        // 차트를 출력하기 위한 webview
        layout.addView(_wv = new WebView(this.getContext()), new LayoutParams(LayoutParams.MATCH_PARENT, Cmf.convertDpToPixel(200f)));
        prepareWebView(_wv, "file:///android_asset/chart.html");

        sc.addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void refresh() {
        // Built only on the first call and added before init() adds its rows, so the control sits
        // at the top of this layout.
        if (_str_code == null) {
            _str_code = new Control(this.getContext());
            _str_code.setBackgroundResource(R.drawable.function2);
            _str_code.setTextColor(Color.WHITE);
            _str_code.setId(R.id.str_code);
            _str_code.alias = "str_code";
            _str_code.name = "점포코드";
            _str_code.primary = false;
            _str_code.notnull = true;
            _str_code.durable = true;
            _str_code.custom = true;
            _str_code.setOptions(Cmf._codes.get("str_code"));
            _str_code.setFirstValue();
            _str_code.setVisibility(View.INVISIBLE);
            addView(_str_code, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            BizActivity form = (BizActivity) this.getContext();
            form._biz.iterateControl(this);
        }

        Ajax ajax = new Ajax(new Ajax.Listener() {
            @Override
            public Object onStart(String... param) {
                return null;
            }

            @Override
            public void onFinished(Object obj, String message) {
                ResultSet datas = (ResultSet) obj;
                if (datas == null) {
                    Cmf.toast(message);
                } else {
                    // Zero height means init() has not run; the value-row count is the number of
                    // result columns the isOneOf check leaves out against dates, title and unit.
                    if (_screenHeight == 0) {
                        int count = 0;
                        for (int k = 0; k < Ajax._names.length; k++) {
                            if (!Cmf.isOneOf(new String[]{Ajax._names[k], "dates", "title", "unit"})) {
                                count++;
                            }
                        }

                        init(count);
                    }
                    setData(datas);
                    show();
                }
            }
        });

        // The month key comes from _calendar, e.g. "202403" for any day in March 2024.
        ajax.execute(_calendar_sql, _args, "&str_code=" + Cmf.encode(_str_code.getValue()) + "&yyyymm=" + _mdf.format(_calendar.getTime()));
    }

    public void refreshChart() {
        if (_chart_sql == null || _chart_sql.length() == 0) return;

        new Ajax(new Ajax.Listener() {
            @Override
            public Object onStart(String... param) {
                // The reply is kept in _chart_result so the page can read it back through
                // getResult().
                _chart_result = Cmf.ajax(Cmf.getServerUrl(), "rtype=1&id=" + Cmf.encode(Cmf._id) + "&pwd=" + Cmf.encode(Cmf._pwd) + "&query=" + _chart_sql + "&" + _args + "&str_code=" + Cmf.encode(_str_code.getValue()) + "&yyyymmdd=" + _date);
                return _chart_result;
            }

            @Override
            public void onFinished(Object obj, String message) {
                if (obj == null) {
                    Cmf.toast(message);
                } else {
                    if (_wv != null) {
                        // The try/catch stops a page with no load() function from raising a script
                        // error.
                        _wv.loadUrl("javascript:try{load();}catch(e){};");
                    }
                }
            }
        }).execute();
    }

    private class MyClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation the page starts is loaded into this same WebView instead of leaving
            // the app.
            view.loadUrl(url);

            return true;
        }

    }

    // Control the focused cell.
    public LinearLayout _focused = null;

    @Override
    public void invalidate() {
        super.invalidate();
        if (_titleBtn == null) return; // not built yet: init comes with the first data
        // Month and year are read before _calendar is moved so it can be reset to this month at
        // the end.
        int year = _calendar.get(Calendar.YEAR);
        int month = _calendar.get(Calendar.MONTH);
        String yyyymm = _mdf.format(_calendar.getTime());

        String title = _title;
        if (_unit.length() > 0) title += " " + "(단위:" + _unit + ")";
        _titleBtn.setText(title);

        // Date-picker picks leave _calendar on a later day; starting from the 1st is needed for
        // the first-row offset below.
        _calendar.set(year, month, 1);

        // 해당 월의 1일에 무슨 요일이 있는지 반환함, 일:1, 월:2, ... 토:7
        int day_of_week = _calendar.get(Calendar.DAY_OF_WEEK);
        // 주어진 숫자만큼 날짜를 변경함
        _calendar.add(Calendar.DATE, (day_of_week - 1) * -1);
        // 해당 일이 계산된 후의 속한 주차를 반환함
        int yweek = _calendar.get(Calendar.WEEK_OF_YEAR);

        boolean has_next_month = true;

        // Starts above every row index so no row is treated as the summary row until the end of
        // the month is found.
        int rows = 10;
        // one slot for each value row of a cell
        final int values = _tvs.get("00").getChildCount() - 1;
        // Resets the sums on every redraw; without it a second invalidate() would add the month
        // onto the previous sums.
        for (int y = 0; y < 7; y++) {
            _datas.put((y + 1) + "주", new ArrayList<Double>(Collections.nCopies(values, 0.0)));
        }
        for (int x = 0; x < 8; x++) {
            _datas.put(Cmf._dayName[x], new ArrayList<Double>(Collections.nCopies(values, 0.0)));
        }
        _datas.put("total", new ArrayList<Double>(Collections.nCopies(values, 0.0)));

        for (int y = 0; y < 7; y++) {
            // Before each row after the first, _calendar sits on that row's Sunday. Example: a
            // 30-day month starting on Sunday reaches the 6th of the next month at y = 5, so row 5
            // becomes the summary row and row 6 is hidden. At y = 6 the date is at least 36 days
            // after the 1st, so a summary row is always found.
            if (has_next_month && y > 0) {
                if (_calendar.get(Calendar.MONTH) == month) {
                    has_next_month = true;
                } else {
                    has_next_month = false;
                }

                // 현재 주차에서 다음달이 아니면 이 주차까지만 표시하고, 나머지 주차는 보여주지 않음.
                if (!has_next_month) {
                    rows = y;
                }
            }

            for (int x = 0; x < 8; x++) {
                LinearLayout cell = _tvs.get("" + x + y);
                // Default resource is OK.
                cell.setTag(R.id.background_resource, R.drawable.cell);
                cell.setTag(R.id.id, "");

                // Rows after the summary row are hidden; they are shown again when a longer month
                // is drawn.
                if (y > rows) {
                    cell.setVisibility(View.GONE);
                } else {
                    cell.setVisibility(View.VISIBLE);

                    int childCount = cell.getChildCount();

                    TextView tv = (TextView) cell.getChildAt(0);

                    // The summary row is drawn after all week rows, so the day-of-week sums and
                    // total it shows are already complete.
                    if (y == rows) {
                        cell.setBackgroundResource(R.drawable.cell_sum);
                        cell.setTag(R.id.background_resource, R.drawable.cell_sum);

                        tv.setTextColor(x == 0 ? Color.RED : (x == 6 ? Color.BLUE : Color.BLACK));
                        tv.setText(" " + Cmf._dayName[x]);

                        // The month-total cell gets the yyyyMM id, so tapping it asks the chart
                        // for the whole month.
                        if (x == 7) {
                            cell.setTag(R.id.id, yyyymm);

                            if (_date.equals(yyyymm)) {
                                _focused = cell;
                                cell.setBackgroundResource(R.drawable.cell_focused);
                            }

                            for (int k = 1; k < childCount; k++) {
                                tv = (TextView) cell.getChildAt(k);
                                tv.setGravity(Gravity.RIGHT);
                                tv.setTextColor(Color.BLUE);
                                tv.setText(Cmf.toCurrency(_datas.get("total").get(k - 1), true) + " ");
                            }
                        } else {
                            for (int k = 1; k < childCount; k++) {
                                tv = (TextView) cell.getChildAt(k);
                                tv.setGravity(Gravity.RIGHT);
                                tv.setTextColor(Color.BLUE);
                                tv.setText(Cmf.toCurrency(_datas.get(Cmf._dayName[x]).get(k - 1), true) + " ");
                            }
                        }
                    } else {
                        // The sum column comes after the seven days of its row, so the week sum is
                        // complete here. Its label is the week number of the grid's first Sunday
                        // plus the row index.
                        if (x == 7) {
                            cell.setBackgroundResource(R.drawable.cell_sum);
                            cell.setTag(R.id.background_resource, R.drawable.cell_sum);

                            tv.setTextColor(Color.BLACK);
                            tv.setText(" " + (y + yweek) + "주");

                            for (int k = 1; k < childCount; k++) {
                                tv = (TextView) cell.getChildAt(k);
                                tv.setGravity(Gravity.RIGHT);
                                tv.setTextColor(Color.BLUE);
                                tv.setText(Cmf.toCurrency(_datas.get((y + 1) + "주").get(k - 1), true) + " ");
                            }
                        } else {
                            // Days from the months before and after are dimmed but still show and
                            // add any values the result has for them.
                            if (_calendar.get(Calendar.MONTH) == month) {
                                cell.setBackgroundResource(R.drawable.cell);
                                cell.setTag(R.id.background_resource, R.drawable.cell);

                                tv.setTextColor(x == 0 ? Color.RED : (x == 6 ? Color.BLUE : Color.BLACK));
                                tv.setAlpha(1.0f);
                            } else {
                                cell.setBackgroundResource(R.drawable.cell_label);
                                cell.setTag(R.id.background_resource, R.drawable.cell_label);

                                tv.setTextColor(x == 0 ? Color.RED : (x == 6 ? Color.BLUE : Color.GRAY));
                                tv.setAlpha(0.3f);
                            }
                            tv.setText(" " + _calendar.get(Calendar.DAY_OF_MONTH));

                            String d = _sdf.format(_calendar.getTime());
                            if (d.equals(_date)) {
                                _focused = cell;
                                cell.setBackgroundResource(R.drawable.cell_focused);
                            }
                            // The yyyyMMdd id is what a tap copies into _date for the chart
                            // request.
                            cell.setTag(R.id.id, d);

                            for (int k = 1; k < childCount; k++) {
                                tv = (TextView) cell.getChildAt(k);
                                // A date with no result row shows blank values and adds nothing to
                                // the sums. Each listed date must have at least as many values as
                                // the cell has value rows.
                                if (!_datas.containsKey(d)) {
                                    tv.setText("");
                                } else {
                                    Double value = _datas.get(d).get(k - 1);
                                    tv.setGravity(Gravity.RIGHT);
                                    tv.setTextColor(Color.BLUE);
                                    tv.setText(Cmf.toCurrency(value, true) + " ");

                                    // Each value is added to its weekday column, its week row and
                                    // the month total.
                                    _datas.get(Cmf._dayName[x]).set(k - 1, _datas.get(Cmf._dayName[x]).get(k - 1) + value);
                                    _datas.get((y + 1) + "주").set(k - 1, _datas.get((y + 1) + "주").get(k - 1) + value);
                                    _datas.get("total").set(k - 1, _datas.get("total").get(k - 1) + value);
                                }
                            }

                            // Advances one day per date cell, seven per row, so the month test
                            // above sees the next row's Sunday.
                            _calendar.add(Calendar.DATE, 1);
                        }
                    }
                }
            }
        }

        // 원래의 월로 되돌려 놓는다.
        _calendar.set(year, month, 1);
    }

    public void hide() {
        // The _isShown flag makes repeated hide or show calls do nothing, so the form callbacks
        // run once per change.
        if (_isShown == false) return;
        _isShown = false;

        BizActivity form = (BizActivity) this.getContext();
        form.refreshButtons();
        this.animate().translationY(_screenHeight);

        // The form's _biz gets OnActivate once the calendar starts sliding away.
        form._biz.OnActivate();
    }

    public void show() {
        if (_isShown == true) return;
        _isShown = true;

        BizActivity form = (BizActivity) this.getContext();
        // The keyboard and scanner are turned off while the calendar covers the form.
        form._keyboard.hide();
        form.disableScanner();
        form.refreshButtons();

        this.animate().translationY(0);
    }

    /**
     * Replaces all data: for each row, title and unit are stored (the last row wins), the dates
     * field becomes the key, and every other field is parsed in column order as a value. A
     * repeated date replaces the earlier row. Then the grid is redrawn.
     */
    public void setData(ResultSet datas) {
        _datas.clear();

        for (LinkedHashMap<String, String> fields : datas) {
            ArrayList<Double> data = new ArrayList<>();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (field.getKey().equals("title")) {
                    _title = field.getValue();
                } else if (field.getKey().equals("unit")) {
                    _unit = field.getValue();
                } else if (!field.getKey().equals("dates")) {
                    data.add(Cmf.parseDouble(field.getValue()));
                }

            }
            _datas.put(fields.get("dates"), data);
        }

        this.invalidate();
    }

    public void prepareWebView(WebView wv, String url) {
        WebSettings settings = wv.getSettings();

        // 비밀번호와 폼 데이터는 저장하지 않음
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        // 자바스크립트 사용유무, 필수기능
        settings.setJavaScriptEnabled(true);
        // 줌 사용 안 함
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        // 자바 스크립트의 스토리지 기능을 사용
        settings.setDatabaseEnabled(true);
        // An empty WebChromeClient keeps the default handling of page dialogs and progress.
        wv.setWebChromeClient(new WebChromeClient() {
        });

        // 스크롤바를 내용 위에 겹쳐 표시
        wv.setVerticalScrollbarOverlay(true);
        wv.setHorizontalScrollbarOverlay(true);

        wv.setWebViewClient(new MyClient());
        // Page script reaches getResult() through the object named external.
        wv.addJavascriptInterface(new MyJavaScriptInterface(), "external");
        // Loaded last, once settings, clients and the interface are in place, so the page sees
        // them from its first script.
        wv.loadUrl(url);
    }

    /**
     * Exposes only the last chart reply; nothing else can be reached from the page through this
     * object.
     */
    final class MyJavaScriptInterface {
        @JavascriptInterface
        public String getResult() {
            return _chart_result;
        }
    }
}

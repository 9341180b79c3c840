/*
 * Hosts one business screen chosen at run time: onCreate reads the class name, program ID, data,
 * title and scanner flag from the launching intent, builds that BizView by reflection with this
 * activity as its argument, and adds it to the content layout. Hardware keys, on-screen keyboard
 * keys, toolbar function buttons and camera barcode scans are all turned into string commands for
 * the view's OnKey or OnScan. The scanner area and the content area share space through layout
 * weights, which enableScanner and disableScanner switch between. Lifecycle callbacks are
 * forwarded to the view and pause or resume the camera, while the shared Cmf counters and flags
 * block input during loading.
 */
package kr.co.brararen.knterm;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.ArrayList;
import java.util.List;

public class BizActivity extends AppCompatActivity {
    private static final String TAG = BizActivity.class.getSimpleName();

    public Keyboard _keyboard;
    public DecoratedBarcodeView _barcodeView = null;
    /**
     * True while the camera is meant to be decoding; the scanner toggle, enableScanner and
     * disableScanner read it to decide what to do, and onResume and onPause keep it in step with
     * the camera.
     */
    public boolean _isDecoding = false;
    private BeepManager beepManager = null;
    private String _lastcode = "";
    /**
     * Cleared for five seconds after each accepted scan, so every further read in that window is
     * dropped.
     */
    private boolean isValid = true;
    public String _title = "";
    public String _data = "";
    /**
     * Used when the intent carries no className; _programID also keys the entry removed from
     * Cmf._activities in onDestroy.
     */
    public String _bizClass = "kr.co.brararen.knterm.Login";
    public String _programID = "kr.co.brararen.knterm.Login";

    public BizView _biz = null;
    public BizList _list = null;
    public BizListAdapter _adapter = null;
    public FrameLayout _loading = null;

    /**
     * Shared by continuous decoding from enableScanner and single decoding from triggerScan. It is
     * only registered once a DecoratedBarcodeView exists, and enableScanner creates one only when
     * beepManager is set, so beepManager is non-null here.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if (!isValid) return;
            if (result.getText() == null) return;

            // The code is stored and the beep played before the gates below, so a scan that
            // reaches no view while loading still beeps and still starts the five-second lockout.
            _lastcode = result.getText();
            beepManager.playBeepSoundAndVibrate();

            // ignore further scans for 5 seconds
            isValid = false;
            // The no-argument Handler posts to the looper of the calling thread, so the flag is
            // reset on that same thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isValid = true;
                }
            }, 5000);

            // A scan reaches the view only when one was built, Cmf.__loading is zero or less, and
            // Cmf.__scanning is null.
            if (_biz == null) return;
            if (Cmf.__loading > 0) return;
            if (Cmf.__scanning != null) return;
            _biz.OnScan(_lastcode);
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biz);

        _loading = findViewById(R.id.loading);
        _keyboard = findViewById(R.id.keyboard);

        _adapter = new BizListAdapter();
        _list = findViewById(R.id.list);

        // Any failure while reading the extras or building the view is only logged, so _biz stays
        // null; the null checks on _biz in later methods cover this case.
        try {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                if (bundle.getString("className") != null) _bizClass = bundle.getString("className");
                if (bundle.getString("programID") != null) _programID = bundle.getString("programID");
                if (bundle.getString("data") != null) _data = bundle.getString("data");
                if (bundle.getString("title") != null) {
                    _title = bundle.getString("title");
                    // When Cmf.gets returns a non-empty s_str_name, the bracketed name and device
                    // number are appended to the title; otherwise the plain title is used.
                    if (Cmf.gets("s_str_name").length() > 0) {
                        setTitle(bundle.getString("title") + Cmf.bracket(" [", Cmf.gets("s_str_name") + Cmf.prefix(" #", Cmf._device_no), "]"));
                    } else {
                        setTitle(bundle.getString("title"));
                    }
                }

                // Only the exact value "YES" creates the BeepManager, and a non-null beepManager
                // is what enables the scanner menu and enableScanner.
                if (bundle.getString("scanner") != null) {
                    if ("YES".equals(bundle.getString("scanner"))) {
                        beepManager = new BeepManager(this);
                    }
                }
            }

            // getConstructors returns the public constructors in no fixed order, so this relies on
            // the named class exposing one that accepts this activity and on the result being a
            // BizView.
            _biz = (BizView) Class.forName(_bizClass).getConstructors()[0].newInstance(BizActivity.this);
            FrameLayout contentLayout = findViewById(R.id.content_layout);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            contentLayout.addView(_biz, params);
        } catch (Exception ex) {
            Log.d("DEBUG", ex.toString());
        }

        // These are the same weights disableScanner sets, so the screen starts in the scanner-off
        // layout.
        LinearLayout scaner_layout = findViewById(R.id.scaner_layout);
        LinearLayout.LayoutParams scaner_layout_params = (LinearLayout.LayoutParams) scaner_layout.getLayoutParams();
        scaner_layout_params.weight = 9999;
        scaner_layout.setLayoutParams(scaner_layout_params);

        FrameLayout content_layout = findViewById(R.id.content_layout);
        LinearLayout.LayoutParams content_layout_params = (LinearLayout.LayoutParams) content_layout.getLayoutParams();
        content_layout_params.weight = 0;
        content_layout.setLayoutParams(content_layout_params);

        // Each call raises the view within its parent's drawing order; the keyboard is raised last
        // so it ends on top.
        _list.bringToFront();
        findViewById(R.id.bottom_shadow).bringToFront();
        _keyboard.bringToFront();
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // The menu with the scanner action is inflated only when scanning is enabled and the
        // program is not the Pos program; otherwise the default menu is kept.
        if (beepManager == null || _programID.equals("kr.co.brararen.knterm.biz.sales.Pos")) return result;

        menu.clear();
        getMenuInflater().inflate(R.menu.menu, menu);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_scanner:
                if (beepManager == null) return false;
                if (_biz._list._isShown) return false;

                // Works as a toggle: with no camera view yet, or a paused one, the scanner is
                // turned on; while decoding, it is turned off.
                if (_barcodeView == null || !_isDecoding) {
                    enableScanner();
                } else {
                    disableScanner();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the bottom toolbar from the active function list: the list's functions while _list
     * is shown, else the view's. Each button sends its own label to _biz.OnKey.
     */
    public void refreshButtons() {
        ArrayList<String> functions = _list._isShown ? _list._functions : _biz._functions;
        LinearLayout toolbar_layout = findViewById(R.id.toolbar_layout);

        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        ll.weight = 1.0f;

        toolbar_layout.removeAllViews();

        LinearLayout vg = toolbar_layout;
        // More than four functions are put inside a horizontal scroller. Each button is at least a
        // quarter of the screen width, so four fit across and the rest scroll.
        if (functions.size() > 4) {
            HorizontalScrollView hsv = new HorizontalScrollView(this);
            toolbar_layout.addView(hsv, ll);

            vg = new LinearLayout(this);
            vg.setOrientation(LinearLayout.HORIZONTAL);
            vg.setLayoutParams(ll);
            hsv.addView(vg, ll);
        }

        ViewGroup.LayoutParams llh = toolbar_layout.getLayoutParams();
        // With no functions the toolbar collapses to zero height; otherwise it is 48dp tall.
        llh.height = functions.size() == 0 ? 0 : Cmf.convertDpToPixel(48.0f);
        toolbar_layout.setLayoutParams(llh);

        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int min_width = displayMetrics.widthPixels / 4;

        int size = functions.size();
        for (int i = 0; i < size; i++) {
            final String key = functions.get(i);

            Control btn = new Control(this);
            btn.setGravity(Gravity.CENTER);
            btn.setMaxLines(1);
            btn.setMinimumWidth(min_width);

            btn.setFocusable(false);
            btn.setLongClickable(false);
            btn.setOnDragListener(null);

            // Three buttons get function, function0 and function2 in turn. Up to four buttons give
            // the first function and the rest function2, though a single button gets function2.
            // More than four alternate, starting with function.
            if (functions.size() == 3) {
                if (i % 3 == 0) btn.setBackgroundResource(R.drawable.function);
                else if (i % 3 == 1) btn.setBackgroundResource(R.drawable.function0);
                else btn.setBackgroundResource(R.drawable.function2);
            } else if (functions.size() <= 4) {
                if (i == 0 && functions.size() > 1) btn.setBackgroundResource(R.drawable.function);
                else btn.setBackgroundResource(R.drawable.function2);
            } else {
                if (i % 2 == 0) btn.setBackgroundResource(R.drawable.function);
                else btn.setBackgroundResource(R.drawable.function2);
            }

            btn.setTextColor(getResources().getColor(R.color.fn_text));
            btn.setTextSize(Cmf._font_size);
            btn.setText(key);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The label is read back from the clicked button, so the command equals the
                    // text shown.
                    _biz.OnKey(((Control) v).getText().toString());
                }
            });
            vg.addView(btn, ll);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause increments the tick and this resets it; the update check runs only when the
        // count has passed 300 before the reset.
        if (Cmf._deactivateTick > 300) UpdateApp.TryUpdate(this);
        Cmf._deactivateTick = 0;
        Cmf._context = BizActivity.this;

        if (_barcodeView != null) {
            _isDecoding = true;
            _barcodeView.resume();
        }

        if (_biz != null) _biz.OnResume();

        // Checked after the view's OnResume, so the view still gets its resume call before the
        // activity finishes.
        if (Cmf._needToExit) finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Cmf._deactivateTick++;

        if (_barcodeView != null) {
            _isDecoding = false;
            _barcodeView.pause();
        }
        if (_biz != null) _biz.OnPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // disableScanner returns early when the camera is already paused, so it only acts here
        // while decoding.
        if (_barcodeView != null) disableScanner();
        if (_biz != null) _biz.OnExit();
        super.onDestroy();
        Cmf._activities.remove(_programID);
    }

    /**
     * Takes a View so it fits the signature that layout onClick handlers require; resume and
     * triggerScan do the same.
     */
    public void pause(View view) {
        if (_barcodeView != null) {
            _isDecoding = false;
            _barcodeView.pause();
        }
    }

    public void resume(View view) {
        if (_barcodeView != null) {
            _isDecoding = true;
            _barcodeView.resume();
        }
    }

    public void triggerScan(View view) {
        // Uses the same callback, so the five-second lockout and the loading and scanning gates
        // apply to single scans too.
        if (_barcodeView != null) _barcodeView.decodeSingle(callback);
    }


    /**
     * Key views are EditTexts. With empty text, a resource name such as "pkg:id/ENTER" splits on
     * '/' and yields "ENTER" as the command.
     */
    public void onKey(View v) {
        String text = ((EditText) v).getText().toString();
        if (text.length() == 0) {
            // fall back to the resource entry name of the key view
            String[] parts = getResources().getResourceName(v.getId()).split("/", -1);
            text = parts[parts.length - 1];
        }
        // The ▼ key only hides the keyboard and never reaches the view.
        if (text.equals("▼")) _keyboard.hide();
        else if (_biz != null) _biz.OnKey(text);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While the view's list is hidden, each key's ACTION_UP is run through KeyDown, and
        // returning false here skips super's dispatch for it. Key-down events, and all events
        // while the list is shown, take the normal route.
        if (!_biz._list._isShown) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                KeyDown(event.getKeyCode(), event);
                return false;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A finger lift outside the strict bounds of Cmf._active, or any lift when it is null,
        // hides the soft input; the touch is still dispatched normally in every case.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (Cmf._active != null) {
                int[] xy = {0, 0};
                Cmf._active.getLocationOnScreen(xy);
                if (xy[0] < ev.getRawX() && ev.getRawX() < xy[0] + Cmf._active.getWidth() && xy[1] < ev.getRawY() && ev.getRawY() < xy[1] + Cmf._active.getHeight()) {
                    return super.dispatchTouchEvent(ev);
                }
            }

            Cmf.hideSoftInput();
        }
        return super.dispatchTouchEvent(ev);
    }

    public boolean KeyDown(int keyCode, KeyEvent event) {
        // When Cmf.isOneOf accepts this array, which starts with keyCode followed by the shoulder,
        // F11 and volume keys, the key is left unhandled and false is returned.
        if (Cmf.isOneOf(new int[]{keyCode, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_F11, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN})) return false;

        // Without the custom keyboard only Enter is forwarded, and the focused field's text is
        // applied before ENTER is sent.
        if (!Cmf._custom_keyboard) {
            if (Cmf.__loading > 0) return false;
            if (_biz != null) {
                char keychar = (char) event.getUnicodeChar();
                if (keyCode == KeyEvent.KEYCODE_ENTER || keychar == '\n') {
                    if (_biz._focused != null) _biz._focused.applyText();
                    _biz.OnKey("ENTER");
                }
            }
        } else if (Cmf._custom_keyboard) {
            if (Cmf.__loading > 0) return false;
            if (_biz != null) {
                char keychar = (char) event.getUnicodeChar();
                // With the custom keyboard, any character from '0' to '}' is sent as a
                // one-character command: 'a' sends "a", but a space or '!' sorts below '0' and is
                // not sent. Enter, both delete keys and the four arrows map to ENTER, DEL, "<" and
                // ">".
                if (('0' <= keychar && keychar <= '}')) {
                    _biz.OnKey("" + keychar);
                } else if (keyCode == KeyEvent.KEYCODE_ENTER || keychar == '\n') {
                    _biz.OnKey("ENTER");
                } else if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
                    _biz.OnKey("DEL");
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    _biz.OnKey("<");
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    _biz.OnKey(">");
                }
            }
        } else {
            Cmf._workingTick = 2;
            if (Cmf._scancode.indexOf("@") < 0) {
                char keychar = (char) event.getUnicodeChar();
                if (keyCode == KeyEvent.KEYCODE_ENTER || keychar == '\n' || keychar == '|') {
                    Cmf._scancode += "@";
                } else if (('0' <= keychar && keychar <= '}')) {
                    Cmf._scancode += keychar;
                }
            }
        }

        // Loading is checked again after routing. Back goes to the view's OnBack; other keys go to
        // the barcode view first, when one exists.
        if (Cmf.__loading > 0) return false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (_biz != null) _biz.OnBack();
            return false;
        } else if (_barcodeView != null) {
            return _barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
        } else return super.onKeyDown(keyCode, event);
    }

    /**
     * Without camera permission this only requests it with code 100 and returns, so the scanner
     * has to be switched on again after permission is granted.
     */
    public void enableScanner() {
        if (ContextCompat.checkSelfPermission(BizActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(BizActivity.this, new String[]{Manifest.permission.CAMERA}, 100);
            return;
        }

        if (beepManager == null) return;
        // The first call creates the camera view and starts continuous decoding. Later calls
        // return early while it is decoding, and otherwise restore the layout and resume it.
        if (_barcodeView == null) {
            _barcodeView = new DecoratedBarcodeView(BizActivity.this);
            LinearLayout scaner_layout = findViewById(R.id.scaner_layout);
            LinearLayout.LayoutParams scaner_layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            scaner_layout.addView(_barcodeView, scaner_layout_params);

            _barcodeView.decodeContinuous(callback);
            _isDecoding = true;
        } else if (_isDecoding) return;

        LinearLayout scaner_layout = findViewById(R.id.scaner_layout);
        LinearLayout.LayoutParams scaner_layout_params = (LinearLayout.LayoutParams) scaner_layout.getLayoutParams();
        // An 8 to 2 weight split gives the scanner area most of the shared space.
        scaner_layout_params.weight = 8;
        scaner_layout.setLayoutParams(scaner_layout_params);

        FrameLayout content_layout = findViewById(R.id.content_layout);
        LinearLayout.LayoutParams content_layout_params = (LinearLayout.LayoutParams) content_layout.getLayoutParams();
        content_layout_params.weight = 2;
        content_layout.setLayoutParams(content_layout_params);

        _isDecoding = true;
        _barcodeView.resume();
    }

    /**
     * Does nothing unless decoding. It restores the 9999/0 weights and pauses the camera, but
     * leaves the view attached so enableScanner can reuse it.
     */
    public void disableScanner() {
        if (_barcodeView == null) return;
        if (!_isDecoding) return;

        LinearLayout scaner_layout = findViewById(R.id.scaner_layout);
        LinearLayout.LayoutParams scaner_layout_params = (LinearLayout.LayoutParams) scaner_layout.getLayoutParams();
        scaner_layout_params.weight = 9999;
        scaner_layout.setLayoutParams(scaner_layout_params);

        FrameLayout content_layout = findViewById(R.id.content_layout);
        LinearLayout.LayoutParams content_layout_params = (LinearLayout.LayoutParams) content_layout.getLayoutParams();
        content_layout_params.weight = 0;
        content_layout.setLayoutParams(content_layout_params);

        _isDecoding = false;
        _barcodeView.pause();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The view sees the result before the superclass does.
        _biz.OnActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 100:
                // A denial or an empty result asks for the camera permission again while the
                // system would still show its dialog; after "don't ask again" it does not, and the
                // scanner asks again when it is next turned on.
                if ((grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                        && ActivityCompat.shouldShowRequestPermissionRationale(BizActivity.this, Manifest.permission.CAMERA)) {
                    ActivityCompat.requestPermissions(BizActivity.this, new String[]{Manifest.permission.CAMERA}, 100);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never closes the activity by itself; the view's OnBack
        // decides.
        if (_biz != null) _biz.OnBack();
    }

    private static final String DEBUG_TAG = "DEBUG";
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * Each new instance raises Cmf.__loading, and key and scan handling here stay blocked while it
     * is above zero, until other code lowers it.
     */
    public BizActivity() {
        Cmf.__loading++;
    }
}

/*
 * Process-wide state for the terminal app lives in static fields: current Context, settings map,
 * login fields, session cookie, scan buffer and loading counter. getSettings loads the device's
 * rf_Settings row into _settings and fills defaults. getServerUrl, ajax and startActivity then use
 * server_address, the login fields and _cookie, which ajax refreshes from Set-Cookie. _context
 * must be set before the toast, dialog, density, settings and device-id helpers run. startTimer's
 * 200 ms tick mirrors __loading onto the current BizActivity's loading view and delivers finished
 * scan codes to its OnScan.
 */
package kr.co.brararen.knterm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Every member is static, so these fields are one shared state for the whole process, and each
 * helper reads whichever Context or settings were stored last.
 */
public class Cmf {
    /**
     * Keyed by program ID; startActivity refuses an ID already present and enters it as "YES"
     * before its background work starts.
     */
    public static LinkedHashMap<String,String> _activities = new LinkedHashMap<>(); // 열려 있는 프로그램
    /**
     * One Toast is created on first use and reused, so a new message replaces the text of the one
     * on screen instead of queueing another.
     */
    public static Toast _toast = null;
    /**
     * Key/value settings for this device. getSettings replaces it with the rf_Settings row it
     * reads, or empties it, and then fills defaults; sets and gets only touch this in-memory map.
     */
    public static LinkedHashMap<String,String> _settings = new LinkedHashMap<>();
    public static Context _main = null;
    /**
     * The Context used for toasts, dialogs, resources, the database and the device ID; the timer
     * acts only when it is a BizActivity, and hideSoftInput requires one.
     */
    public static Context _context = null;
    public static MainActivity _mainActivity = null;
    public static boolean _needToExit = false;

    public static String _deviceId = ""; // 기기번호
    /**
     * Device serial sent with every startActivity request; getSettings overwrites this default
     * with the device_no setting, or "" when that is missing.
     */
    public static String _device_no = "01";
    public static String _token = ""; // push 정보
    public static String _str_code = "9999";
    public static String _id = ""; // 회원 ID
    public static String _str_name = "";
    public static String _emp_name = ""; // 회원명
    public static String _pwd = ""; // 회원 비번
    /**
     * Session cookie string: ajax sends it on each request and replaces it with the Set-Cookie
     * header of any reply that carries one.
     */
    public static String _cookie = "";

    /**
     * Holds the exception message of the last failed ajax call; toastLastMessage shows it.
     */
    public static String _lastMessage = "";
    /**
     * Loaded from the font_size setting by getSettings, which falls back to 18 when the setting
     * parses to 0.
     */
    public static float _font_size = 18.0f;
    public static float _screenWidth = 0.0f;
    public static float _screenHeight = 0.0f;

    /**
     * Each timer tick shows the BizActivity's loading view while this is above 0 and hides it
     * otherwise; finished scan codes are also dropped while it is above 0.
     */
    public static int __loading = 0; // 0 if not loading
    /**
     * Set through setScanning, which clears it again after 1000 ms; while it is non-null the timer
     * discards finished scan codes instead of passing them to OnScan.
     */
    public static Control __scanning = null; // null if not scanning
    public static Timer _timer = null;

    public static boolean _custom_keyboard = false; // custom 키보드일 경우 true
    public static boolean _hardware_keyboard = false; // Hardware 키보드일 경우 true

    public static LinkedHashMap<String, ResultSet> _codes = new LinkedHashMap<>();

    /**
     * Indexed by Calendar.DAY_OF_WEEK - 1 in getWeek, so index 0 is Sunday and 6 Saturday; getWeek
     * never reaches the eighth entry.
     */
    public static String[] _dayName = {"일", "월", "화", "수", "목", "금", "토", "계"};

    public static String _scancode = ""; // (임시)스캔된 코드
    /**
     * Decremented once per 200 ms tick; the timer dispatches _scancode on the first tick that
     * finds it at 0.
     */
    public static long _workingTick = 0; // 스캔 코드의 수명 (타이머 틱 단위)
    /**
     * Counted up by one each tick only while it lies between 1 and 999998, so once set to 1 it
     * measures elapsed ticks and stops at 999999, about 55.6 hours at 5 ticks per second.
     */
    public static long _deactivateTick = 0;

    /**
     * Callback of prompt: OnOK receives the text in the input box when OK is pressed.
     */
    public interface Listener {
        abstract void OnOK(String result);
    }

    // Incremental 작업
    public static Pattern _op = Pattern.compile("[\\+\\-\\*\\/]");
    /**
     * Each match is one term: group 1 is the operator before it (empty for the first, matched by
     * ^), group 2 an optional minus sign, group 3 the operand text up to the next operator. For "7
     * - -2" the matches are ("", "", "7 ") and ("-", "-", "2").
     */
    public static Pattern _operand = Pattern.compile("(" + _op.pattern() + "|^)\\s*(-?)([^\\+\\-\\*\\/]*)"); // operator, sign, operand
    /**
     * Identifiers are a letter followed by letters, digits or underscores; the calc overloads
     * replace each one with its argument value.
     */
    public static Pattern _var = Pattern.compile("[a-zA-Z]+[a-zA-Z0-9_]*\\b");
    /**
     * Matches a parenthesised group that contains no other parenthesis, that is, an innermost
     * group.
     */
    public static Pattern _embrace = Pattern.compile("\\(([^())]+)\\)");
    /**
     * The text after the first '=' is a format for toCurrency, and any variable missing from args
     * becomes 0. With qty=3 and prc="1,500", "qty*prc=int" becomes "3*1,500", evaluates to 4500.0
     * (parseDouble strips the comma) and is formatted as "4,500".
     */
    public static String calc(String expression, LinkedHashMap<String, String> args) { // 변수로 계산
        // The limit -1 keeps a trailing empty part, so "a+b=" yields an empty format, which
        // toCurrency treats like no format.
        String exprs[] = expression.split("=", -1);
        exprs[0] = exprs[0].trim();

        // 변수 변환
        StringBuffer buffer = null;
        Matcher m = _var.matcher(exprs[0]);
        while(m.find()) {
            // The buffer is created on the first match only, so an expression with no identifiers
            // is passed on unchanged.
            if(buffer==null) buffer = new StringBuffer();
            m.appendReplacement(buffer,
                    args.containsKey(m.group())?args.get(m.group()):"0");
        }
        if(buffer !=null) {
            m.appendTail(buffer);
            exprs[0] = buffer.toString();
        }
        // Only the part before the first '=' is evaluated; anything after a second '=' is ignored.
        return toCurrency(calc(exprs[0]),exprs.length>1?exprs[1].trim():null);
    }

    /**
     * Same as calc with String arguments, but values are Doubles written with Double.toString, so
     * 2 is inserted as "2.0".
     */
    public static String calc2(String expression, LinkedHashMap<String, Double> args) { // 변수로 계산
        String exprs[] = expression.split("=", -1);
        exprs[0] = exprs[0].trim();

        // 변수 변환
        StringBuffer buffer = null;
        Matcher m = _var.matcher(exprs[0]);
        while(m.find()) {
            if(buffer==null) buffer = new StringBuffer();
            m.appendReplacement(buffer,
                    args.containsKey(m.group())?
                            Double.toString(args.get(m.group())):"0");
        }
        if(buffer !=null) {
            m.appendTail(buffer);
            exprs[0] = buffer.toString();
        }
        return toCurrency(calc(exprs[0]),exprs.length>1?exprs[1].trim():null);
    }
    /**
     * Evaluates + - * / over decimal numbers without variables and returns Double.toString of the
     * result, such as "4.0"; a thrown error or a non-finite result gives "0" instead.
     */
    public static String calc(String expression) { // 변수가 없는 계산
        String result = "0";
        try {
            // 괄호 치환
            StringBuffer buffer = null;
            Matcher m = _embrace.matcher(expression);
            // A single pass: each innermost group is evaluated recursively and its text replaced
            // by the result, so "(1+2)*4" becomes "3.0*4" before the terms below are read.
            while(m.find()) {
                if(buffer==null) buffer = new StringBuffer();
                String exp = m.group().substring(1);
                exp = exp.substring(0, exp.length() - 1);
                m.appendReplacement(buffer,
                        calc(exp));
            }
            if(buffer !=null) {
                m.appendTail(buffer);
                expression = buffer.toString();
            }

            // temp sums the terms, term is the product being built: * and / come before + and -,
            // and a '-' right after an operator is the sign of its operand (4+2*-3 is -2)
            double temp = 0, term = 0;

            m = _operand.matcher(expression);

            while (m.find()) {// 4+2 (6-1)
                // A parse failure in parseDouble counts the operand as 0, so stray characters do
                // not abort the evaluation.
                double value = parseDouble(m.group(3)) * (m.group(2).length() > 0 ? -1 : 1);
                // The first term has no operator and is treated as '+'. Tracing "10-6/2": '+' 10
                // sets term 10; '-' 6 moves 10 into temp and sets term -6; '/' 2 makes term -3;
                // the final add gives 7.
                switch (m.group(1).length() > 0 ? m.group(1).charAt(0) : '+') {
                    case '+': temp += term; term = value; break;
                    case '-': temp += term; term = -value; break;
                    case '*': term *= value; break;
                    case '/': term /= value; break;
                }

            }
            // The last product is still held in term and has to be added here.
            temp += term;

            // Division by zero gives infinity or NaN, reported as "0" rather than as "Infinity".
            result = Double.isInfinite(temp) || Double.isNaN(temp)?"0":Double.toString(temp);
        } catch (Exception ex) {
            result = "0";
        }
        return result;
    }
    /**
     * Only checks the characters: digits, '-' and '.' in any order, and the empty string also
     * passes because of '*'.
     */
    public static boolean isNumber(String num) {
        return num.matches("^[0-9-.]*$");
    }

    /**
     * The empty string also passes; signs and decimal points do not.
     */
    public static boolean isDigit(String num) {
        return num.matches("^[0-9]*$");
    }
    public static boolean isAlphaNumeric(String src) { // a-zA-Z0-9
        return src.matches("^[0-9a-zA-Z]*$");
    }
    /**
     * Treats empty the same as null, so nvl("", "x") returns "x".
     */
    public static String nvl(String obj, String defaults) {
        if(obj==null || obj.length()==0) return defaults;
        return obj;
    }
    /**
     * Returns "" for a null or empty value, so no bare prefix is produced: prefix("#", "") is ""
     * and prefix("#", "5") is "#5".
     */
    public static String prefix(String prfx, String value) {
        if(value==null || value.length()==0) return "";
        return prfx+value;
    }
    /**
     * Like prefix but wraps both sides; bracket("(", null, ")") gives "" instead of "()".
     */
    public static String bracket(String prefix, String value, String post) {
        if(value==null || value.length()==0) return "";
        return prefix+value+post;
    }
    /**
     * source가 args 중하나인지 비교하여 결과를 리턴한다
     * 예)
     * isOneOf("B","A","C", "B") => true
     * isOneOf("B", "B*") => false
     */
    public static boolean isOneOf(String... args) {
        // A null or missing first argument, or no candidates after it, gives false; comparison is
        // exact equals, with no wildcard or case folding.
        if(args.length==0 || args[0]==null) return false;
        String src = args[0];
        for(int i=1;i<args.length;i++) {
            if(src.equals(args[i])) return true;
        }
        return false;
    }
    public static boolean isOneOf(int... args) {
        // Same rule for ints: the first value is compared with each of the rest by ==.
        if(args.length==0) return false;
        int src = args[0];
        for(int i=1;i<args.length;i++) {
            if(src==args[i]) return true;
        }
        return false;
    }
    /**
     * prefix가 있는 지 여부 (첫 인자는 소문자로 바꾸어 비교)
     * 예)
     * hasPrefix("Abc","x","ab") => true
     */
    public static boolean hasPrefix(String... args) {
        // Only the source is lower-cased, so a prefix containing capitals never matches:
        // hasPrefix("Abc", "AB") is false. An empty prefix always matches.
        if(args.length==0 || args[0]==null) return false;
        String src = args[0].toLowerCase();
        for(int i=1;i<args.length;i++) {
            String prefix = args[i];
            int idx = src.indexOf(prefix);
            if(idx==0) return true;
        }
        return false;
    }
    public static boolean hasPostfix(String... args) {
        // Also lower-cases only the source. hasPostfix("UnitPrc", "prc") finds "prc" at 4 in
        // "unitprc", and 4 equals 7 - 3, so it returns true; an empty suffix always matches.
        if(args.length==0 || args[0]==null) return false;
        String src = args[0].toLowerCase();
        for(int i=1;i<args.length;i++) {
            String postfix = args[i];
            int idx = src.lastIndexOf(postfix);
            if(idx>=0 && idx==src.length()-postfix.length()) return true;
        }
        return false;
    }

    /**
     * Decides from the column name alone: names ending in ipsu_qty, prc or rate, in any case, are
     * not summed, and every other name is.
     */
    public static boolean isNeedToSum(String name) {
        return !hasPostfix(name,"ipsu_qty","prc","rate");
    }
    /**
     * Numeric columns are recognised only by these name endings, compared against the lower-cased
     * name.
     */
    public static boolean isNumeric(String name) {
        return hasPostfix(name,
                "qty","amount","amt",
                "prc","price","rate","unit");
    }
    /**
     * support only ; as parameter delimiter
     */
    public static String cut(String src, String tag, String defaults) {
        // The tag goes into the regex unescaped, and the value runs over letters, digits, Hangul,
        // spaces, ';', '=' and '|' until any other character. cut("type:CUSTOM,size:3", "type",
        // "") stops at the comma and returns "CUSTOM"; with no match the default is returned.
        Pattern p = Pattern.compile(tag+":[;=a-zA-Z0-9가-힣| ]*");
        Matcher m = p.matcher(src);
        if(m.find()) {
            return m.group().substring(tag.length()+1).trim();
        }
        return defaults;
    }

    /**
     * Name-based test: true for names ending in date or dates, in any case.
     */
    public static boolean isDate(String name) {
        return hasPostfix(name,"date","dates");
    }
    /**
     * The short overloads fill in zeroEmpty = false and format = null.
     */
    public static String toCurrency(double number) { return toCurrency(number,false,null); }
    public static String toCurrency(String number) { return toCurrency(number,false,null); }
    public static String toCurrency(double number, String format) { return toCurrency(number,false,format); }
    public static String toCurrency(String number, String format) { return toCurrency(number,false,format); }
    public static String toCurrency(double number, boolean zeroEmpty) { return toCurrency(number,zeroEmpty,null); }
    public static String toCurrency(String number, boolean zeroEmpty) { return toCurrency(number,zeroEmpty,null); }
    /**
     * Rules in order: zeroEmpty with 0 gives ""; any non-empty format forces whole numbers with
     * grouping; a fractional part gives two decimals. 1234.5 becomes "1,234.50" and 1234 becomes
     * "1,234", while 1234.5 with a format becomes "1,234" because DecimalFormat rounds half to
     * even.
     */
    public static String toCurrency(double number, boolean zeroEmpty, String format) { // format means integer
        if(zeroEmpty && number==0) return "";
        if(format!=null && format.length()>0) {
            DecimalFormat df = new DecimalFormat("#,##0");
            return df.format(number);
        }
        if( number-Math.floor(number)>0) {
            DecimalFormat df = new DecimalFormat("#,##0.00");
            return df.format(number);
        }
        DecimalFormat df = new DecimalFormat("#,##0");
        return df.format(number);
    }
    /**
     * Commas are stripped before parsing, so formatted input round-trips; null or unparsable text
     * gives "0", even when zeroEmpty is set.
     */
    public static String toCurrency(String number, boolean zeroEmpty, String format) {
        try {
            return toCurrency(Double.parseDouble(number.replaceAll(",", "")),zeroEmpty,format);
        } catch (Exception ex) {
            return "0";
        }
    }
    /**
     * Removes '/' and '-' and regroups by length: 14 digits become yyyy-MM-dd HH:mm:ss, 8 become
     * yyyy-MM-dd, 6 are split 2-2-2 and 4 are split 2-2; any other length comes back without
     * separators.
     */
    public static String toDate(String value) {
        String s = value.replaceAll("/","").replaceAll("-","");
        if(s.length()==14) return s.substring(0,4)
                +"-"+s.substring(4,6)
                +"-"+s.substring(6,8)
                +" "+s.substring(8,10)
                +":"+s.substring(10,12)
                +":"+s.substring(12);
        if(s.length()==8) return s.substring(0,4)
                +"-"+s.substring(4,6)
                +"-"+s.substring(6);
        if(s.length()==6) return s.substring(0,2)
                +"-"+s.substring(2,4)
                +"-"+s.substring(4);
        if(s.length()==4) return s.substring(0,2)
                +"-"+s.substring(2);
        return s;
    }
    public static String toDateLocale(String value) {
        // A value with '-' after its first character is taken as already formatted; otherwise
        // toDate splits it first. Parts go through parseInt, so leading zeros drop and "05" shows
        // as 5.
        String tmp = value.indexOf("-")>0?value:toDate(value);
        String [] tmps = tmp.split("-");
        // Two parts are read as year and month when the first has four characters, otherwise as
        // month and day.
        if(tmps.length==2) {
            if(tmps[0].length()==4) {
                return parseInt(tmps[0]) + "년 " + parseInt(tmps[1]) + "월";
            } else {
                return parseInt(tmps[0]) + "월 " + parseInt(tmps[1]) + "일";
            }
        }
        if(tmps.length==3) return parseInt(tmps[0]) + "년 " + parseInt(tmps[1]) + "월 " + parseInt(tmps[2]) + "일";
        return tmp;
    }
    /**
     * These three parsers trim, remove commas and return 0 for null or unparsable text instead of
     * throwing, so "1,200 " gives 1200.
     */
    public static double parseDouble(String number) {
        double result = 0;
        try {
            result = Double.parseDouble(number.trim().replaceAll(",",""));
        } catch (Exception ex){}
        return result;
    }
    public static long parseLong(String number) {
        long result = 0;
        try {
            result = Long.parseLong(number.trim().replaceAll(",",""));
        } catch (Exception ex){}
        return result;
    }
    public static int parseInt(String number) {
        int result = 0;
        try {
            result = Integer.parseInt(number.trim().replaceAll(",",""));
        } catch (Exception ex){}
        return result;
    }

    /**
     * Pads on the right with chr and cuts to exactly n characters; spaces already in s are also
     * turned into chr. rpad("12", 5, '0') is "12000".
     */
    public static String rpad(String s, int n, char chr ) {
        return String.format( "%-"+n+"s", s ).replace( ' ', chr ).substring(0,n);
    }
    /**
     * Pads on the left and keeps the last n characters, so longer input loses its head:
     * lpad("12345", 3, '0') is "345".
     */
    public static String lpad(String s, int n, char chr ) {
        String str = String.format( "%"+n+"s", s ).replace( ' ', chr );
        return str.substring(str.length()-n);
    }
    /**
     * Appends a check digit to 12 digits, zero-padding shorter codes on the right and cutting
     * longer ones to 12, using the EAN-13 weighting: odd positions count once, even positions
     * three times.
     */
    public static String toScanCode(String code) {
        try {
            code = rpad(code,12,'0');
            int li_sum = 0;
            for (int li_cnt = 1; li_cnt < 13; li_cnt++) {
                int li_dgt = (int) code.charAt(li_cnt - 1) - 48;
                if (li_cnt % 2 == 1)
                    li_sum = li_sum + li_dgt;
                else
                    li_sum = li_sum + (li_dgt * 3);
            }
            // ((sum/10)+1)*10 - sum, taken mod 10, is the distance to the next multiple of 10. For
            // "123456789012" the sum is 26 + 3*22 = 92, so 100 - 92 = 8 and the result is
            // "1234567890128"; a sum of 90 gives 10 % 10 = 0.
            int li_buf = li_sum / 10;
            int li_buf1 = (li_buf + 1) * 10;
            int li_chk_dgt = (li_buf1 - li_sum) % 10;
            return code+li_chk_dgt;
        } catch (Exception ex) {
            return code;
        }
    }
    /**
     * Returns 32 lower-case hex characters; the string is turned into bytes with the platform
     * default charset, and "" comes back only when MD5 is unavailable.
     */
    public static String md5(String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // %02x on a byte prints its unsigned value, so -1 becomes "ff" and every byte
                // yields exactly two characters.
                String hex = String.format("%02x", messageDigest[i]);
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Merges source into rows[idx], first appending empty maps until that index exists.
     */
    public static void add(ResultSet rows, int idx, LinkedHashMap<String, String> source) {
        // set Rn if not exists

        while(idx>rows.size()-1) rows.add(new LinkedHashMap<String,String>());

        int i=0;
        // Keys containing "__n" after position 0 are added numerically to the existing value.
        // Other keys are copied, except that the idx-th key containing "__" (counted by i) gets
        // the subtotal label. With idx 1 and source {a__g=X, b__g=Y, amt__n=5}, the row gets
        // a__g=X, b__g=소계, and amt__n raised by 5.
        for (Map.Entry<String,String> entry : source.entrySet()) {
            String key = entry.getKey();
            if(key.indexOf("__n")>0) {
                if(rows.get(idx).containsKey(key)) {
                    double value = parseDouble(entry.getValue());
                    // Sums are stored as Double text, so "3" plus "2" is saved as "5.0".
                    rows.get(idx).put(key,""+(parseDouble(rows.get(idx).get(key))+value));
                } else {
                    rows.get(idx).put(key,entry.getValue());
                }
            } else {
                rows.get(idx).put(key, idx==i?"소계":entry.getValue());
            }
            if(key.indexOf("__")>0) i++;
        }
    }
    /**
     * Concatenates, in map order, the values of the first rollup + 1 keys containing "__", with no
     * separator; for {a__g=X, b__g=Y, c__g=Z} and rollup 1 it returns "XY".
     */
    public static String getRollupKey(LinkedHashMap<String, String> map, int rollup) {
        int i=0;
        String rollupKey = "";
        for (Map.Entry<String,String> entry : map.entrySet()) {
            if(entry.getKey().indexOf("__")<0) continue;
            if(i>rollup) break;
            rollupKey += entry.getValue();
            i++;
        }
        return rollupKey;
    }

    /**
     * A new map with the same entries in the same order; later puts on either map do not affect
     * the other.
     */
    public static LinkedHashMap<String, String> clone(LinkedHashMap<String, String> map) {
        LinkedHashMap<String, String> copy = new LinkedHashMap<>();
        for (Map.Entry<String,String> entry : map.entrySet()) {
            copy.put(entry.getKey(), entry.getValue());
        }
        return copy;
    }
    public static void toastLastMessage() {
        // The Toast stays bound to whichever _context was set on first use.
        if(_toast==null) {
            _toast =
                    Toast.makeText(_context, _lastMessage, Toast.LENGTH_SHORT);
        } else {
            _toast.setText(_lastMessage);
        }
        _toast.show();
    }
    public static void toast(String message) {
        if(_toast==null) {
            _toast =
                    Toast.makeText(_context, message, Toast.LENGTH_SHORT);
        } else {
            _toast.setText(message);
        }
        _toast.show();
    }

    /**
     * Blocks the calling thread; an interruption only prints a stack trace and returns early.
     */
    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) { e.printStackTrace(); }
    }
    /**
     * The message is padded with a blank line above and below, and the dialog closes on the button
     * whether or not ok is null.
     */
    public static void alert(String message, DialogInterface.OnClickListener ok) {
        new AlertDialog.Builder(_context)
                .setMessage("\r\n"+message+"\r\n")
                .setPositiveButton(android.R.string.yes, ok)
                .show();
    }

    /**
     * Same padding; yes and no listeners go to the positive and negative buttons.
     */
    public static void confirm(String message, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
        new AlertDialog.Builder(_context)
                .setMessage("\r\n"+message+"\r\n")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, yes)
                .setNegativeButton(android.R.string.no, no)
                .show();
    }

    public static void prompt(String message, final Listener ok, DialogInterface.OnClickListener cancel) {
        prompt(message, "", ok, cancel);
    }
    /**
     * The dialog cannot be dismissed by back or an outside touch, so it ends only through OK,
     * which passes the typed text to ok, or Cancel, which calls cancel.
     */
    public static void prompt(String message, String defaults, final Listener ok, DialogInterface.OnClickListener cancel) {
        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(_context);
        final EditText tf = new EditText(_context);
        tf.setText(defaults);
        tf.setInputType(InputType.TYPE_CLASS_TEXT);

        // Selecting the default text lets the first keystroke replace it.
        tf.selectAll();

        alertDialogBuilder.setView(tf);
        alertDialogBuilder
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog,int which) {
                    String value = tf.getText().toString();
                    ok.OnOK(value);
                }
            })
            .setNegativeButton("Cancel", cancel);

        androidx.appcompat.app.AlertDialog alertDialog = alertDialogBuilder.create();

        // show soft keyboard
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Done after create, which provides the window, and before show, so the keyboard appears
        // as the dialog opens.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    /**
     * Synchronous form POST: it blocks for up to 5 s to connect and 30 s per read, so it must run
     * off the main thread. Returns the body lines joined by CRLF, or null on any failure,
     * including an HTTP error status, with the exception message left in _lastMessage.
     */
    public static String ajax(String url, String form) {
        String res = null;
        try {
            // each value is URL encoded where the form is built (Cmf.encode)
            byte[] postData = form.getBytes("UTF8");

            // 서버 연결
            URL target = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) target.openConnection();
            conn.setConnectTimeout(5000); //java.net.SocketTimeoutException: connect timed out
            conn.setReadTimeout(30000); //java.net.SocketTimeoutException: Read timed out
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Content-Length is the byte count of the UTF-8 form, not its character count.
            conn.setRequestProperty("Content-Length", Integer.toString(postData.length));

            // 쿠키사용
            conn.setRequestProperty("Cookie", _cookie);

            // 데이터를 write해서 전송
            OutputStream out = conn.getOutputStream();
            out.write(postData);
            out.close();

            // 세션처리
            String setCookie = conn.getHeaderField("Set-Cookie");
            // The Set-Cookie value returned here replaces the stored cookie whole; replies without
            // the header keep the old one.
            if(setCookie!=null) _cookie = setCookie;
            
            // 응답
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            // The reply is decoded with the platform default charset; its original line endings
            // are replaced by CRLF and no trailing newline is kept.
            StringBuffer sb = new StringBuffer("");
            String line;
            while ((line = br.readLine()) != null) {
                if (sb.length() > 0) sb.append("\r\n");
                sb.append(line);
            }
            br.close();
            res = sb.toString();
        } catch (Exception e) {
            _lastMessage = e.getMessage();
        }
        return res;
    }
    /**
     * The (int) cast applies to dp before the multiplication, so the fraction is dropped first:
     * 13.7 gives 26. Device density is not used.
     */
    public static int convertDpToPixelFont(float dp) {
        return (int)dp * 2 * 1;
    }
    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @return An int value to represent px equivalent to dp depending on device density
     */
    public static int convertDpToPixel(float dp){
        // Scales by densityDpi / 160: at 480 dpi, 10 dp gives 30 px. The result is truncated, and
        // without a context it is 0.
        if(_context==null) return 0;
        Resources resources = _context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);

        return (int)px;
    }

    /**
     * This method converts device specific pixels to density independent pixels.
     *
     * @param px A value in px (pixels) unit. Which we need to convert into db
     * @return A float value to represent dp equivalent to px value
     */
    public static float convertPixelsToDp(float px){
        // Inverse of convertDpToPixel without rounding: 30 px at 480 dpi gives 10.0 dp.
        if(_context==null) return 0.0f;
        Resources resources = _context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return dp;
    }
    public static void getSettings() {
        // Needs _context set; it also fills _deviceId, which the query below depends on.
        _deviceId = getDeviceId();

        // Reuses the open BizActivity's database when there is one, otherwise opens a new
        // DBManager on _context.
        DBManager db = _context instanceof BizActivity
                ?((BizActivity)_context)._biz._db
                :new DBManager(_context);

        ResultSet datas = db.query("select * from rf_Settings where device_id='"+_deviceId+"'");
        // The first matching row becomes the settings map itself; with no row the current map is
        // emptied.
        if(datas.size()>0) _settings = datas.get(0);
        else _settings.clear();

        // 타(고정)
        String server_address = db.get("server_address", "");// 서버주소
        // A non-empty server_address read from the database wins; an empty one is written only
        // when settings has none, so an existing address is kept.
        if(server_address.length()>0 || gets("server_address").length()==0) sets("server_address", server_address);

        // Defaults are written only where the value is missing or empty.
        if(gets("printer_type").length()==0) sets("printer_type","ON"); // 프린터종류
        if(gets("printer_lmargin").length()==0) sets("printer_lmargin","100"); // 좌측여백
        if(gets("font_size").length()==0) sets("font_size","18");
        
        _device_no = nvl(_settings.get("device_no"),""); // 기기일련번호
        // An unparsable font_size parses to 0 and falls back to 18.
        _font_size = parseInt(gets("font_size")); // 폰트 크기
        if(_font_size==0) _font_size = 18;

        // device_id and token go only into the in-memory map; the closing sets call passes
        // keyboard back through sets, so a missing or unknown value becomes CUSTOM and the
        // keyboard flags match it.
        sets("device_id", _deviceId); // 기기번호
        if(_token!=null) sets("token", _token);

        // save keyboard type
        sets("keyboard",gets("keyboard"));
    }
    /**
     * Only updates the map. For keyboard, SOFT clears both flags, HARDWARE sets only
     * _hardware_keyboard, and every other value is stored as CUSTOM and sets only
     * _custom_keyboard.
     */
    public static void sets(String id, String value) {
        _settings.put(id, value);
        if(id.equals("keyboard"))
            switch (value){
                case "SOFT":
                    _custom_keyboard = false;
                    _hardware_keyboard = false;
                    break;
                case "HARDWARE":
                    _custom_keyboard = false;
                    _hardware_keyboard = true;
                    break;
                default:
                    _settings.put(id,"CUSTOM"); // default
                    _custom_keyboard = true;
                    _hardware_keyboard = false;
                    break;
            }
    }
    public static String gets(String id) {
        return gets(id,"");
    }
    public static String gets(String id, String defaults) {
        // A key that is absent or mapped to null yields defaults; an empty string is returned as
        // is.
        if(_settings.containsKey(id)) {
            return _settings.get(id)==null?defaults:_settings.get(id);
        }
        return defaults;
    }

    /** A value for a form field, URL encoded as UTF-8; null gives "". */
    public static String encode(String value) {
        if(value==null) return "";
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
    public static String getServerUrl() {
    	// Plain http to the server_address setting, so getSettings must have loaded it first.
    	return "http://"+gets("server_address")+"/common/direct.jsp";
    }
    public static String getUploadUrl() {
        return "http://"+gets("server_address")+"/Upload";
    }
    public static String getDeviceId() {
        // ANDROID_ID is read once, upper-cased and cached; the first call needs _context.
        if(_deviceId.length()==0)
            _deviceId = Settings.Secure.getString(_context.getContentResolver(),
                Settings.Secure.ANDROID_ID).toUpperCase();
        return _deviceId;
    }
    public static void stopTimer() {
        // Cancelling and clearing the field lets startTimer create a fresh timer later, since a
        // cancelled Timer cannot schedule again.
        if(_timer==null) return;
        _timer.cancel();
        _timer = null;
    }
    public static Bitmap getBitmapFromURL(String strURL) {
        // Blocking network call; returns null on an I/O error, and BitmapFactory also returns null
        // when the data is not an image.
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    // 설치 시각과 업데이트 시각 중 늦은 것
    public static Date getUpdateTime() {
        try {
            // Falls back to the current time if the package lookup fails.
            PackageInfo packageInfo = _context.getPackageManager().getPackageInfo("kr.co.brararen.knterm", PackageManager.GET_PERMISSIONS);
            Date installTime = new Date(packageInfo.firstInstallTime);
            Date updateTime = new Date(packageInfo.lastUpdateTime);
            return installTime.after(updateTime)?installTime:updateTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return new Date();
        }
    }
    public static String getYYYYMMDD(String yyyymmdd, int gy, int gm, int gd, int gw, int y, int m, int d) {
        // Starts from yyyymmdd, or today if it is null or unparsable, then applies relative shifts
        // (years, months, days, weeks) and finally absolute values; 0 means leave alone for every
        // parameter. Example: null with gm = -1 and d = 1 gives the first day of last month.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        if(yyyymmdd!=null) {
            try {
                cal.setTime(sdf.parse(yyyymmdd));
            } catch (ParseException e) {}
        }
        // 가감 (년/월/일/주)
        if(gy!=0) cal.add(Calendar.YEAR, gy);
        if(gm!=0) cal.add(Calendar.MONTH, gm);
        if(gd!=0) cal.add(Calendar.DATE, gd);
        if(gw!=0) {
            cal.add(Calendar.DATE, gw*7);
            // After a week shift the date snaps back to that week's Monday: DAY_OF_WEEK - 2 is 0
            // on Monday up to 5 on Saturday, and Sunday's -1 means stepping back 6 days. From a
            // Wednesday, gw = 1 lands on the Monday two days before the next Wednesday.
            int w = cal.get(Calendar.DAY_OF_WEEK)-2; // 해당 주의 월요일로 이동
            cal.add(Calendar.DATE, -(w<0?6:w));
        }
        // 지정 (년/월/일): moved by add, so a day past the end of the month becomes its last day
        if(y!=0) cal.add(Calendar.YEAR, y-cal.get(Calendar.YEAR));
        // m is 1-based while Calendar months are 0-based, hence m - 1.
        if(m!=0) cal.add(Calendar.MONTH, m-1-cal.get(Calendar.MONTH));
        // d is capped at the month's length, so d = 31 in a 30-day month gives day 30.
        if(d!=0) cal.set(Calendar.DATE, Math.min(d, cal.getActualMaximum(Calendar.DATE)));
        return sdf.format(cal.getTime());
    }
    public static String getCurrentYMD() {
        // Today in the device's default time zone, as yyyyMMdd.
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }
    public static String getWeekDay() {
        return getWeekDay(0);
    }
    public static String getWeekDay(int day) {
        return getWeekDay(null, day);
    }
    public static String getWeekDay(String yyyymmdd, int day) {
        // Despite the name it returns a date: the given yyyyMMdd, or today when null or
        // unparsable, moved by day days, as yyyyMMdd.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        if(yyyymmdd!=null) {
            try {
                cal.setTime(sdf.parse(yyyymmdd));
            } catch (ParseException e) {}
        }
        if(day!=0) cal.add(Calendar.DATE, day);
        return sdf.format(cal.getTime());
    }
    // 요일명
    public static String getWeek(String yyyymmdd) {
        // A null or unparsable date falls back to today.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        if(yyyymmdd!=null) {
            try {
                cal.setTime(sdf.parse(yyyymmdd));
            } catch (ParseException e) {}
        }
        return _dayName[cal.get(Calendar.DAY_OF_WEEK)-1];
    }
    public static String[] concat(String... args) {
        // Returns the varargs array itself, so concat("a", "b") is just {"a", "b"}.
        return args;
    }
    public static <T> T[] concat(T[] first, T[] second) {
        // The result is copied from first, so its runtime element type follows first.
        T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
    public static String left(String str, int count) {
        // A count past the end returns the whole string.
        return str.substring(0, Math.min(str.length(), count));
    }
    public static String right(String str, int count) {
        // A count at or beyond the length returns str unchanged.
        if(str.length()>count) return str.substring(str.length()-count);
        return str;
    }
    public static String extention(String str) {
        // idx > 0 means a name whose only dot is its first character, such as ".x", has no
        // extension; no dot also gives "".
        int idx = str.lastIndexOf('.');
        if(idx>0) return str.substring(idx+1);
        return "";
    }
    public static boolean isClass(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
    public static boolean download(String from, String to) {
        // Raw HTTP/1.0 GET over a socket into sdcard/download/<to>, resuming when a partial file
        // exists. Returns true only when a Content-Length was seen and at least that many bytes,
        // plus any resumed part, arrived; any exception or thread interrupt ends with false or a
        // short count.
        boolean bSuccess = false;
        String[] urls = from.split("/");
        String[] url = urls[2].split(":");
        String[] requests = from.split(urls[2]);
        String filePath = "sdcard/download/"+to;
        Socket socket = null;
        InputStream in = null;
        OutputStream out = null;
        OutputStream f = null;
        long size = 0;
        long filesize = 0;
        long oldsize = 0;
        try {
            File of = new File(filePath);
            if(of.isFile()) oldsize = of.length();
            // The size of any existing file is sent in an Old-Content-Length header.
            String request = "GET "+requests[1]+" HTTP/1.0\r\nOld-Content-Length: "+oldsize+"\r\n\r\n";
            socket = new Socket(url[0], url.length>1?Integer.parseInt(url[1]):80);
            in = socket.getInputStream();
            out = socket.getOutputStream();
            int idx = 0;
            boolean chk = false;
            byte[] cbuf = new byte[1];
            byte[] buf = new byte[4096];
            byte[] header = new byte[4096];
            out.write(request.getBytes("EUC-KR"));

            // 헤더 읽기 (빈 줄까지)
            while(!Thread.interrupted() && in.read(cbuf)>0) {
                // Header bytes go into a 4096-byte buffer one at a time; chk records that the
                // previous byte was LF, so LF followed by CR or LF marks the blank line ending the
                // header, and after a CR one more byte, its LF, is consumed.
                header[idx++] = cbuf[0];
                if(chk && (cbuf[0]==13 || cbuf[0]==10)) {
                    if(cbuf[0]==13) in.read(cbuf);
                    Pattern pattern = Pattern.compile("Content-Length: [0-9]*", Pattern.CASE_INSENSITIVE);
                    Matcher match = pattern.matcher(new String(header, 0, idx, "EUC-KR"));
                    // substring(16) skips the 16 characters of "Content-Length: "; the match
                    // ignores case.
                    if(match.find()) filesize = Long.parseLong(match.group().substring(16));
                    idx = 0;
                    break;
                }
                chk = cbuf[0]==10;
            }

            // 본문 읽기
            int len;
            while(!Thread.interrupted() && (len = in.read(buf))>0) {
                // The file is opened only when the first body bytes arrive, so an empty reply
                // leaves an existing file untouched.
                if(f==null) {
                    // A non-empty existing file whose size differs from the announced length is
                    // appended to, and the expected total becomes the announced length plus the
                    // existing size; otherwise the file is rewritten from the start.
                    if(oldsize!=0 && oldsize!=filesize) { // 이어받기
                        f = new FileOutputStream(filePath, true);
                        filesize += oldsize;
                        size = oldsize;
                    } else {
                        f = new FileOutputStream(filePath);
                    }
                }
                f.write(buf, 0, len);
                size += len;
                idx++;
                if(idx==25) idx = 0;
                Thread.sleep(5);
            }
            if(filesize>0 && size>=filesize) bSuccess = true;
        } catch (Exception e) {
        } finally {
            try {
                if(in!=null) in.close();
                if(out!=null) out.close();
                if(socket!=null) socket.close();
                if(f!=null) f.close();
            } catch (IOException e) {}
        }
        return bSuccess;
    }
    /**
     * args[0]: 파일 경로, args[1]: 업로드 URL, args[2]: (선택) 저장할 파일명
     */
    public static boolean upload(String... args) {
        // Posts args[0] as multipart/form-data over a raw HTTP/1.1 socket, with a fixed boundary
        // and an extra dirs=photo field. With source "/x/a.jpg" and args[2] = "b" the sent
        // filename is "b.jpg"; a name that already has an extension is used as is.
        if(args.length<2) return false;
        boolean bSuccess = false;
        String[] path = args[0].split("/");
        String[] urls = args[1].split("/");
        String[] url = urls[2].split(":");
        String[] requests = args[1].split(urls[2]);
        String filepath = args[0];
        String filename = path[path.length-1];
        if(args.length>2) {
            if(extention(args[2]).length()==0) filename = args[2]+"."+extention(args[0]);
            else filename = args[2];
        }
        Socket socket = null;
        InputStream in = null;
        OutputStream out = null;
        InputStream f = null;
        long size = 0;
        long filesize = 0;
        long oldsize = 0;
        try {
            socket = new Socket(url[0], url.length>1?Integer.parseInt(url[1]):80);
            in = socket.getInputStream();
            out = socket.getOutputStream();
            int idx = 0;
            byte[] buf = new byte[16384];
            File of = new File(filepath);
            if(of.isFile()) filesize = of.length();
            f = new FileInputStream(filepath);
            byte[] data = ("-----------------------------7dc4d3b90d8c\r\nContent-Disposition: form-data; name=\"importFile\"; filename=\""
                    + filename + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
            byte[] end = "\r\n-----------------------------7dc4d3b90d8c\r\nContent-Disposition: form-data; name=\"dirs\"\r\n\r\nphoto\r\n-----------------------------7dc4d3b90d8c--\r\n"
                    .getBytes("UTF-8");
            // Content-Length counts the file, the part header before it and the closing part after
            // it; oldsize stays 0 here, so nothing is subtracted and the Appending header is 0.
            byte[] header = ("POST "+requests[1]
                    +" HTTP/1.1\r\nAccept: text/html, application/xhtml+xml, image/jxr, */*\r\nAccept-Language: ko-KR\r\nUser-Agent: iPhone\r\nContent-Type: multipart/form-data; boundary=---------------------------7dc4d3b90d8c\r\nAccept-Encoding: gzip, deflate\r\nHost: "
                    +urls[2]+"\r\nAppending: "+oldsize+"\r\nContent-Length: "
                    +(filesize+data.length+end.length-oldsize)
                    +"\r\nConnection: Keep-Alive\r\nCache-Control: no-cache\r\n\r\n").getBytes("UTF-8");
            out.write(header);
            out.write(data);
            int len;
            while(!Thread.interrupted() && (len = f.read(buf))>0) {
                out.write(buf, 0, len);
                size += len;
                if(++idx==25) idx = 0;
            }
            out.write(end);
            // Reads once to wait for the reply but does not inspect it; success only means the
            // whole file was written to the socket.
            if(!Thread.interrupted()) in.read(buf); // 응답 대기
            if(filesize>0 && size>=filesize) bSuccess = true;
        } catch (Exception e) {
        } finally {
            try {
                if(in!=null) in.close();
                if(out!=null) out.close();
                if(socket!=null) socket.close();
                if(f!=null) f.close();
            } catch (IOException e) {}
        }
        return bSuccess;
    }
    public static void saveBitmaptoJpeg(Bitmap bitmap, String path) {
        // Writes at quality 100; failures are only logged, so callers cannot tell whether the file
        // was written.
        try {
            FileOutputStream out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (FileNotFoundException exception) {
            Log.e("FileNotFoundException", exception.getMessage());
        } catch (IOException exception) {
            Log.e("IOException", exception.getMessage());
        }
    }
    public static void saveBitmaptoPNG(Bitmap bitmap, String path) {
        // PNG is lossless and ignores the quality value; errors are only logged.
        try {
            FileOutputStream out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (FileNotFoundException exception) {
            Log.e("FileNotFoundException", exception.getMessage());
        } catch (IOException exception) {
            Log.e("IOException", exception.getMessage());
        }
    }
    public static boolean startActivity(Context context, String title, String className, boolean needScanner) {
        // programID defaults to className, so the class name is also the key in _activities.
        return startActivity(context, title, className, className, needScanner);
    }
    public static boolean startActivity(Context context, String title, String className, String programID,
            boolean needScanner) {
        return startActivity(context, title, className, programID, needScanner, null);
    }
    public static boolean startActivity(final Context context, final String title, final String className, final String programID,
            final boolean needScanner, final String data) {
        // Returns false without doing anything when the program ID is already in _activities, and
        // true once the job has been started.
        if(_activities.containsKey(programID)) return false; // 이미 열려 있음
        _activities.put(programID, "YES"); // a second tap before the answer finds it open
        new Background(new Background.Listener() {
            @Override
            public String onBackground(String... args) {
                // 프로그램의 파라미터/컬럼 정보를 서버에서 받아 저장
                String[] classes = programID.split("[.]", -1);
                // programID is split on dots: the last segment names the query and the one before
                // it the group. For "sales.OrderList" the loop below makes "order_list" and the
                // request asks for query/sales/order_list.sql; a group of knterm is blanked,
                // giving query//order_list.sql.
                String table = classes[classes.length-1];
                String program_group = classes.length>1?classes[classes.length-2]:"";

                // CamelCase -> snake_case
                String program_id = "";
                for(int i=0;i<table.length();i++) {
                    if(Character.isUpperCase(table.charAt(i))) {
                        // An underscore goes before every capital except the first character, so
                        // consecutive capitals split too: "ABList" becomes "a_b_list".
                        if(i>0) program_id += "_";
                        program_id += Character.toLowerCase(table.charAt(i));
                    } else {
                        program_id += Character.toString(table.charAt(i));
                    }
                }
                if(program_group.equals("knterm")) program_group = "";

                // Login fields are URL-encoded; the reply is parsed only when ajax returned
                // non-null.
                String result = Cmf.ajax(Cmf.getServerUrl(),
                        "&xdeviceno="+encode(Cmf._device_no)+"&xstrcode="+encode(Cmf._str_code)+"&id="+encode(Cmf._id)+"&pwd="
                        +encode(Cmf._pwd)+"&method=param&query=query/"+program_group+"/"+program_id+".sql");
                if(result!=null) {
                    // The reply is split on the ASCII record separator U+001E: part 0, with CRs
                    // removed, is stored as <group>/<id>_params, and part 1, if present, as
                    // <group>/<id>_columns.
                    String[] results = result.split(String.valueOf('\u001e'), -1);
                    DBManager db = Cmf._context instanceof BizActivity
                            ?((BizActivity)Cmf._context)._biz._db
                            :new DBManager(Cmf._context);
                    db.set(program_group+"/"+program_id+"_params", results[0].replaceAll("\r", ""));
                    if(results.length>1) db.set(program_group+"/"+program_id+"_columns", results[1]);
                }
                // Always returns null, so onFinished cannot tell a failed fetch from a good one
                // and launches the activity either way.
                return null;
            }

            @Override
            public void onFinished(String obj) {
                // BizActivity receives className, title and programID, plus data when given and
                // scanner = "YES" when a scanner is requested.
                Intent intent = new Intent(context, BizActivity.class);
                intent.putExtra("className", className);
                intent.putExtra("title", title);
                intent.putExtra("programID", programID);
                if(data!=null) intent.putExtra("data", data);
                if(needScanner) intent.putExtra("scanner", "YES");
                context.startActivity(intent);
            }
        }).execute(new String[0]);
        return true;
    }
    public static void startTimer() {
        // Does nothing when a timer already exists; otherwise ticks every 200 ms after a 200 ms
        // delay, on the Timer's own thread.
        if(_timer!=null) return;
        _timer = new Timer();
        _timer.schedule(new TimerTask(){
            public void run() {
                if(_deactivateTick>0 && _deactivateTick<999999) {
                    _deactivateTick ++;
                }
                if(!(_context instanceof BizActivity)) return;
                final BizActivity bz = (BizActivity) _context;
                // A tick does nothing further until the BizActivity has its loading view and _biz.
                if(bz._loading==null || bz._biz==null) return;
                // Visibility is read from the timer thread, and a change is posted to the UI
                // thread only when it differs from what __loading calls for.
                if(__loading>0) {
                    if(bz._loading.getVisibility()!=View.VISIBLE) {
                        bz.runOnUiThread(new Runnable() {
                            public void run() {
                                bz._loading.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                } else if(bz._loading.getVisibility()==View.VISIBLE) {
                    bz.runOnUiThread(new Runnable() {
                        public void run() {
                            bz._loading.setVisibility(View.INVISIBLE);
                        }
                    });
                }

                // 바코드/QR코드 입력 받음
                if(_workingTick>0) _workingTick--;

                // With _workingTick at 3 the code is handled three ticks later, about 600 ms. It
                // is delivered only when nothing is loading or scanning, it is longer than 3
                // characters and it has '@' after its first character; "ABC123@" reaches OnScan as
                // "ABC123".
                if(_workingTick==0 && _scancode.length()>0) {
                    if(__loading<=0 && __scanning==null) {
                        if(_scancode.length()>3 && _scancode.indexOf("@")>0) {
                            // Copied into a local because _scancode is cleared below and may
                            // already be empty when the UI thread runs the callback.
                            final String scancode = _scancode;
                            bz.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    bz._biz.OnScan(scancode.replace("@",""));
                                }
                            });
                        }
                    }
                    _scancode = ""; // 성공적으로 획득한 경우이거나, 인식 실패
                }
            }
        }, 200, 200);
    }
    public static LinkedHashMap<String,String> toHashMap(String data) {
        // Entries are split by commas, and keys from values by ':' or by '#' when the text has no
        // ':'. Both sides are trimmed, an entry that does not split into exactly two parts is
        // skipped, and a repeated key keeps its last value: "a:1, b:2, c" gives {a=1, b=2}.
        String fs = ":";
        if(data.indexOf(":")<0) fs = "#";
        LinkedHashMap<String,String> hash = new LinkedHashMap<>();
        String [] els = data.split(",",-1);
        for(int i=0;i<els.length;i++) {
            String [] el = els[i].split(fs,-1);
            if(el.length==2) hash.put(el[0].trim(), el[1].trim());
        }
        return hash;
    }
    // 특정한 문자열이 어떤 배열에 포함되어 있는가? (isCaseSensitive로 대소문자 구별 여부 지정)
    public static int indexOf(String[] array, String obj, boolean isCaseSensitive) {
        // Array entries are trimmed before comparing but obj is not; returns the first matching
        // index or -1.
        String s = isCaseSensitive ? obj:obj.toLowerCase();
        for(int i=0;i<array.length;i++) {
            if (isCaseSensitive) {
                if(array[i].trim().equals(s)) return i;
            } else {
                if(array[i].trim().toLowerCase().equals(s)) return i;
            }
        }
        return -1;
    }
    /**
     * get method for JSON object
     */
    public static String get(JSONObject json, String key) {
        // Returns "" when the key is missing or its value is not a String: a number 5 fails the
        // cast and gives "".
        try {
            if (json.has(key)) return (String) json.get(key);
        } catch (Exception ex) {}
        return "";
    }

    public static void BeginInvoke(Runnable runnable) {
        // On the main thread the runnable runs inline; if it throws, it is handed to
        // runOnUiThread, which on the UI thread runs it again at once. From other threads it is
        // posted through _context, which must be an Activity.
        if(Looper.myLooper() == Looper.getMainLooper()) {
            try {
                runnable.run();
            } catch (Exception e) {
                ((Activity)_context).runOnUiThread(runnable);
            }
        } else {
            ((Activity)_context).runOnUiThread(runnable);
        }
    }

    public static void showSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager)_context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }
    public static void hideSoftInput() {
        // _context must be a BizActivity; focus is cleared from _active when set, otherwise from
        // the screen's focused field, and then the keyboard is hidden using the window's decor
        // view token.
        BizActivity current = (BizActivity)_context;
        TextView tv = current._biz._focused;
        if(_active!=null) tv = _active;
        if(tv!=null) tv.clearFocus();

        InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
        
        imm.hideSoftInputFromWindow(current.getWindow().getDecorView().getWindowToken(),0);
    }
    public static TextView _active = null; // Text 컨트롤 중 최근 focus되었던 control

    /**
     * eye button을 가진 password text에 응용
     */
    public static void disableSoftInput(EditText et, boolean show) {
        // Only a field whose input type is exactly text plus password keeps its type, so masking
        // stays and only keyboard-on-focus is turned off, with reflection for versions before
        // Lollipop. Any other field, including a password field with extra flags, becomes
        // TYPE_NULL.
        int password_type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        if (et.getInputType() == password_type) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                et.setShowSoftInputOnFocus(false);
            } else {
                try {
                    final Method method = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
                    method.setAccessible(true);
                    method.invoke(et, false);
                } catch (Exception ignored) {
                }
            }
        } else {
            et.setInputType(InputType.TYPE_NULL);
        }
    }
    public static void setScanning(Control scanning) {
        // Every non-null call schedules its own clear after 1000 ms, which sets __scanning to null
        // whatever it holds by then; new Handler() binds to the calling thread's Looper, so this
        // must be called from a Looper thread such as the UI thread.
        __scanning = scanning;
        if(scanning!=null) {
            // add timer to disable detection
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    __scanning = null;
                }
            }, 1000);
        }
    }
}

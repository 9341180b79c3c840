/*
 * Login screen built on BizView. When ready it restores the saved store code and name, offers
 * Settings and Login functions, checks for an app update, shows the cached logo and refreshes it
 * from the server, and passes qualifying clipboard text to the scan handler. Entering the store
 * code and then the employee number each triggers a name lookup that moves focus on. Enter on the
 * password field or the Login function runs login, which checks the input, saves the credentials
 * to _db and Cmf, and has the server verify them before the menu activity opens.
 */
package kr.co.brararen.knterm;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class Login extends BizView {
    public Login(Context context) {
        super(context);
    }

    @Override
    public void initView() {
        super.initView();
    }

    @Override
    public void OnReady() {
        super.OnReady();
        Cmf._main = _activity;

        _activity.setTitle(_db.get("app_name"));
        _activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        _activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        _activity.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.icon);

        // This timer is stopped again in OnExit.
        Cmf.startTimer();

        // clear runs before the two set calls, so only the saved store code and name are filled
        // in; Cmf._str_code then takes the restored code.
        clear();
        set("str_code", _db.get("str_code"));
        set("str_name", _db.get("str_name"));
        Cmf._str_code = get("str_code");

        // OnKey compares incoming keys against these same labels.
        _functions = new ArrayList<String>() {{
            add("설정");
            add("로그인");
        }};

        UpdateApp.TryUpdate(_activity);

        //이미지로드
        final String logopath = _activity.getFilesDir().getPath() + "/main.png";
        File file = new File(logopath);
        // Only layouts that define image_view get the logo.
        if (file.exists() && _controls.containsKey("image_view")) {
            Bitmap bmp = BitmapFactory.decodeFile(logopath);
            _controls.get("image_view").setValue(bmp);
        }

        new LoadImage(new LoadImage.Listener() {
            @Override
            public void onFinished(Bitmap bmp) {
                if (bmp == null) {
                    return; //에러메시지 안띄움
                }
                // The download overwrites the cache, so the next start shows the new logo without
                // waiting.
                Cmf.saveBitmaptoPNG(bmp, logopath);
                if (_controls.containsKey("image_view")) {
                    _controls.get("image_view").setValue(bmp);
                }
            }
        }).execute("http://" + Cmf.gets("server_address") + "/main.png");

        ClipboardManager clipboardManager = (ClipboardManager) _activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.addPrimaryClipChangedListener(new ClipboardManager.OnPrimaryClipChangedListener() {
            @Override
            public void onPrimaryClipChanged() {
                try {
                    // A clip that is empty, not text or otherwise unreadable throws, and the catch
                    // skips it silently.
                    String data = clipboardManager.getPrimaryClip().getItemAt(0).getText().toString();
                    // The clip is treated as a scan only when Cmf.__loading is at most 0,
                    // Cmf.__scanning is null, the text is at least 6 characters and
                    // Cmf.isAlphaNumeric accepts it; e.g. a 5-character code is rejected by its
                    // length alone.
                    if ((Cmf.__loading <= 0) && (Cmf.__scanning == null) && (data.length() >= 6) && (Cmf.isAlphaNumeric(data))) {
                        ((BizActivity) Cmf._context)._biz.OnScan(data);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void OnResume() {
        super.OnResume();
    }

    @Override
    public void OnExit() {
        super.OnExit();
        Cmf.stopTimer();
        // 완전 종료
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void OnScan(String text) {
        super.OnScan(text);
    }

    @Override
    public void OnFocus(String alias) {
        super.OnFocus(alias);
    }

    @Override
    public boolean OnKey(String key) {
        // A false result from the base handler ends processing here and is passed back unchanged.
        if (!super.OnKey(key)) return false;
        if (key.equals("ENTER")) {
            // Enter on the password field submits the login; on any other field it moves focus to
            // the next one.
            if (_focused.alias.equals("emp_pwd")) {
                login();
                // This branch returns false after login, while the other handled keys fall through
                // to true.
                return false;
            } else {
                next();
            }
        } else if (key.equals("설정")) {
            Cmf.startActivity(getContext(), "설정", "kr.co.brararen.knterm.Settings", false);
        } else if (key.equals("로그인")) {
            login();
        }
        return true;
    }

    public boolean login() {
        // Checks run in order: validate, device number, a 4-character store code, then a
        // 7-character employee number. Each failure shows a message, focuses the field where there
        // is one, and returns false before anything is saved.
        if (!validate()) return false;

        Cmf.getSettings();
        if (Cmf._device_no.length() == 0) {
            // The alert's button opens Settings so that the device number can be entered there.
            Cmf.alert("장비번호를 먼저 설정해주세요", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Cmf.startActivity(getContext(), "설정", "kr.co.brararen.knterm.Settings", false);
                }
            });
            return false;
        }
        if (get("str_code").length() != 4) {
            Cmf.toast("점포코드 4자리를 입력해주세요");
            focus("str_code");
            return false;
        }
        if (get("emp_no").length() != 7) {
            Cmf.toast("사용자번호 7자리를 입력해주세요");
            focus("emp_no");
            return false;
        }

        String str_code = get("str_code");
        String emp_no = get("emp_no");
        String emp_pwd = get("emp_pwd");

        // The values are saved to _db and Cmf before the server answers, so they stay stored even
        // when the login then fails.
        _db.set("str_code", str_code);
        _db.set("emp_no", emp_no);
        _db.set("emp_pwd", emp_pwd);

        Cmf._str_code = str_code;
        Cmf._id = emp_no;
        Cmf._pwd = emp_pwd;

        Ajax ajax = new Ajax(new Ajax.Listener() {
            @Override
            public Object onStart(String... args) {
                // Only when a token is stored does onStart first send a device registration to
                // device.jsp, whose URL is formed by replacing common/direct.jsp in the server
                // URL; that result is not used.
                if (Cmf.gets("token").length() > 0) {
                    Cmf.ajax(Cmf.getServerUrl().replace("common/direct.jsp", "device.jsp"), "&xdeviceno=" + Cmf.encode(Cmf._device_no) +
                            "&xstrcode=" + Cmf.encode(Cmf._str_code) +
                            "&id=" + Cmf.encode(Cmf._id) +
                            "&pwd=" + Cmf.encode(Cmf._pwd) +
                            "&member=" + Cmf.encode(Cmf._id) +
                            "&device=" + Cmf.encode(Cmf.gets("device_id")) +
                            "&phone=" + Cmf.encode(Cmf.gets("device_id")) +
                            "&address=" + Cmf.encode(Cmf.gets("token")));
                }
                return null;
            }

            @Override
            public void onFinished(Object obj, String errmsg) {
                ResultSet rs = (ResultSet) obj;
                // Results are checked in order: a null result shows the error text, an empty one
                // means an unknown user, the password flag must be Y, and a use flag of N blocks
                // the user. Only a row that passes all four checks logs in.
                if (rs == null) {
                    Cmf.toast(errmsg);
                } else if (rs.size() == 0) {
                    Cmf.toast("미등록 사용자입니다");
                } else if (!"Y".equals(rs.get(0).get("pwd_flag"))) { // the server compares the password
                    Cmf.toast("비밀번호가 틀렸습니다.");
                } else if ("N".equals(rs.get(0).get("use_flag"))) {
                    Cmf.toast("접근금지된 사용자입니다");
                } else {
                    set("str_name", rs.get(0).get("str_name"));
                    set("emp_name", rs.get(0).get("emp_name"));
                    _db.set("str_name", rs.get(0).get("str_name"));
                    _db.set("emp_name", rs.get(0).get("emp_name"));
                    // Each column of the user row is stored in Cmf settings under an s_ prefix,
                    // e.g. emp_name becomes s_emp_name.
                    for (Map.Entry<String, String> entry : rs.get(0).entrySet()) {
                        Cmf.sets("s_" + entry.getKey(), entry.getValue());
                    }
                    Cmf.startActivity(getContext(), "메뉴", "kr.co.brararen.knterm.Menu", false);
                }
            }
        });
        // The request completes asynchronously, so true means only that the checks passed and the
        // request was sent, not that the login succeeded.
        ajax.execute("common/login.sql", "reason=" + "login");
        return true;
    }

    @Override
    public void OnChange(String alias) {
        super.OnChange(alias);
        // Only str_code and emp_no get a length check and a name lookup here; other aliases reach
        // just the base handler.
        switch (alias) {
            case "str_code":
                {
                    String str_code = get("str_code");
                    if (str_code.length() != 4) {
                        Cmf.toast("점포코드 4자리를 입력해주세요");
                        // On a wrong length no lookup is sent, and focus goes back to the store
                        // code field.
                        xfocus("str_code");
                    } else {
                        Ajax ajax = new Ajax(new Ajax.Listener() {
                            @Override
                            public Object onStart(String... args) {
                                return null;
                            }

                            @Override
                            public void onFinished(Object obj, String errmsg) {
                                ResultSet rs = (ResultSet) obj;
                                if (rs == null) {
                                    Cmf.toast(errmsg);
                                } else if (rs.size() == 0) {
                                    Cmf.toast("미등록점포입니다");
                                } else {
                                    set("str_name", rs.get(0).get("str_name"));
                                    // A store that is found fills in its name and moves focus to
                                    // the employee number, so entry runs store, then employee,
                                    // then password.
                                    focus("emp_no");
                                }
                            }
                        });
                        // The store code is encoded with Cmf.encode before it goes into the
                        // parameter string.
                        ajax.execute("common/str_name.sql", "method=instant" + "&str_code=" + Cmf.encode(str_code));
                    }
                }
                break;
            case "emp_no":
                {
                    String emp_no = get("emp_no");
                    if (emp_no.length() != 7) {
                        Cmf.toast("사용자번호 7자리를 입력해주세요");
                        // On a wrong length no lookup is sent, and focus returns to the employee
                        // number field.
                        xfocus("emp_no");
                    } else {
                        Ajax ajax = new Ajax(new Ajax.Listener() {
                            @Override
                            public Object onStart(String... args) {
                                return null;
                            }
                            @Override
                            public void onFinished(Object obj, String errmsg) {
                                ResultSet rs = (ResultSet) obj;
                                if (rs == null) {
                                    Cmf.toast(errmsg);
                                } else if (rs.size() == 0) {
                                    Cmf.toast("미등록사용자입니다");
                                } else {
                                    set("emp_name", rs.get(0).get("emp_name"));
                                    // An employee who is found fills in the name and moves focus
                                    // to the password field, where Enter submits the login.
                                    focus("emp_pwd");
                                }
                            }
                        });
                        ajax.execute("common/emp_name.sql", "method=instant" + "&emp_no=" + Cmf.encode(emp_no));
                    }
                }
                break;
        }
    }
}

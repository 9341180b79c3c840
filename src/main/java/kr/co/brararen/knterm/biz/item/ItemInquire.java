/*
 * Item inquiry screen that sends the form fields to a per-program SQL query and shows the result.
 * A single plain row fills the form; more rows open the result list. Choosing a list row can open
 * a sub-report. Changing a department, line or class code reloads the shared Cmf._codes cache from
 * the server, then resets every lower level of the code hierarchy. When opened with activity data,
 * the screen queries immediately and has no function keys, and the back key then simply closes it.
 */
package kr.co.brararen.knterm.biz.item;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import kr.co.brararen.knterm.Ajax;
import kr.co.brararen.knterm.Background;
import kr.co.brararen.knterm.BizView;
import kr.co.brararen.knterm.Cmf;
import kr.co.brararen.knterm.Control;
import kr.co.brararen.knterm.ResultSet;

public class ItemInquire extends BizView {

    public ItemInquire(Context context) {
        super(context);
    }

    @Override
    public void initView() {
        super.initView();
    }

    @Override
    public void OnReady() {
        super.OnReady();
        // Non-empty activity data means the caller already supplied the criteria, so the inquiry
        // runs at once. The empty function list is also what OnBack checks.
        if (_activity._data.length() > 0) {
            _functions = new ArrayList<String>();
            OnKey("조회");
        } else
            _functions = new ArrayList<String>() {{
                add("조회");
                add("종료");
            }};
    }

    @Override
    public void OnChange(String id) {
        super.OnChange(id);
        // Only the dep_code, lin_code and cls_code levels have children to reload. Any other field
        // returns here, after the base handling.
        if (!Cmf.isOneOf(new String[]{id, "dep_code", "lin_code", "cls_code"})) return;
        new Background(new Background.Listener() {
            @Override
            public String onBackground(String... params) {
                String json = Cmf.ajax(Cmf.getServerUrl(), "&xdeviceno=" + Cmf.encode(Cmf._device_no) + "&xstrcode=" + Cmf.encode(Cmf._str_code) + "&id=" + Cmf.encode(Cmf._id) + "&pwd=" + Cmf.encode(Cmf._pwd) +
                        "&query=query/common/dep_code.sql&dep_code=" + Cmf.encode(get("dep_code")) + "&lin_code=" + Cmf.encode(get("lin_code")) + "&cls_code=" + Cmf.encode(get("cls_code")));
                ResultSet items = Ajax.parseJson(json);
                if (items == null) return null;
                // The cached lower-level lists are dropped before regrouping, because the loop
                // below appends to any existing ResultSet and would otherwise stack old and new
                // options. A null parse leaves the cache untouched.
                Cmf._codes.remove("lin_code");
                Cmf._codes.remove("cls_code");
                Cmf._codes.remove("sub_class_code");
                // Each row is grouped under its code_id, so one response can refill several levels
                // at once.
                for (LinkedHashMap<String, String> item : items) {
                    if (!Cmf._codes.containsKey(item.get("code_id")))
                        Cmf._codes.put(item.get("code_id"), new ResultSet());
                    Cmf._codes.get(item.get("code_id")).add(item);
                }
                return null;
            }

            @Override
            public void onFinished(String result) {
                // f becomes true at the changed level, and every later level is cleared and
                // reloaded. For example, a change to lin_code resets cls_code and sub_class_code
                // but leaves dep_code.
                boolean f = false;
                for (String target : "dep_code,lin_code,cls_code,sub_class_code".split(",")) {
                    if (id.equals(target))
                        f = true;
                    else if (f) {
                        Cmf.sets("_" + target, "");
                        if (_controls.containsKey(target)) {
                            _controls.get(target).setOptions(Cmf._codes.get(target));
                            _controls.get(target).setFirstValue();
                        }
                    }
                }
            }
        }).execute();
    }

    @Override
    public void OnScan(String code) {
        super.OnScan(code);
        OnKey("조회");
    }

    @Override
    public void OnFocus(String id) {
        super.OnFocus(id);
    }

    // 결과 선택시 발생되는 이벤트
    @Override
    public void OnItemSelected(int position) {
        // Without a sub program there is nothing to drill into, so the selection is ignored.
        if (_list._sub_program_id.length() == 0) return;
        String title = "";
        LinkedHashMap<String, String> row = _list._datas.get(position);
        for (String key : row.keySet()) {
            // The title is the value of the first column whose name contains "__" after its first
            // character. A name that starts with "__" does not count.
            if (key.indexOf("__") > 0) {
                title = row.get(key);
                break;
            }
        }
        String data = "";
        if (row.containsKey("sub_code")) data = "&sub_code=" + Cmf.encode(row.get("sub_code"));
        // The sub-report receives the row's sub_code, if any, plus every control's trimmed value
        // as URL-encoded parameters.
        for (String key : _controls.keySet()) {
            Control control = _controls.get(key);
            data += "&" + key + "=" + Cmf.encode(control.getValue().trim());
        }

        Cmf.startActivity(getContext(), title, "kr.co.brararen.knterm.biz.Report", _list._sub_program_id, false, data);
    }

    @Override
    public boolean OnKey(String key) {
        // If the base handler rejects the key, nothing else runs.
        if (!super.OnKey(key)) return false;
        if (key.equals("ENTER")) {
            // ENTER moves to the next field. Once there is no next field, it triggers the inquiry.
            if (!next()) OnKey("조회");
        } else if (key.equals("조회")) {
            if (!validate()) return false;
            new Ajax(new Ajax.Listener() {
                @Override
                public Object onStart(String... params) {
                    return null;
                }

                @Override
                public void onFinished(Object result, String error) {
                    ResultSet items = (ResultSet) result;
                    if (items == null) {
                        Cmf.toast(error);
                        return;
                    }
                    // Exactly one row without a row_height column is treated as a single record
                    // and copied into the form fields.
                    if (items.size() == 1 && !items.get(0).containsKey("row_height")) {
                        set(items.get(0));
                    } else {
                        // Reaching here with size 0 or 1 means either nothing came back or the
                        // only row has row_height, and both count as no results.
                        if (items.size() <= 1) {
                            Cmf.toast("조회된 내역이 없습니다.");
                            return;
                        }
                        _list.setData(items);
                        _list.show();
                    }
                }
            }).execute("query/" + _program_group + "/" + _program_id + ".sql",
                    getPost() + "&xcode=" + Cmf.encode(getXCode()) + "&" + _activity._data);
        } else if (key.equals("종료")) {
            _activity.finish();
        }
        return true;
    }

    @Override
    public void OnActivate() {
        super.OnActivate();
    }

    @Override
    public void OnBack() {
        // An empty function list only occurs in the auto-query mode set up in OnReady, where back
        // closes the screen instead of using the base behaviour.
        if (_functions.size() == 0) {
            _activity.finish();
            return;
        }
        super.OnBack();
    }

    @Override
    public void OnExit() {
        super.OnExit();
    }

    public String getXCode() {
        String xcode = "";
        // The most specific non-empty level wins. For example, sub_class_code "" and cls_code "12"
        // give "12"; if all four are empty, the result is "".
        for (String key : "sub_class_code,cls_code,lin_code,dep_code".split(",", -1)) {
            xcode = get(key);
            if (xcode.length() > 0) break;
        }
        return xcode;
    }
}

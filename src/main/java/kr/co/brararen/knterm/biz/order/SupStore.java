/*
 * Sets up an entry screen whose counterpart store is picked when the screen opens; cancelling the
 * picker closes the activity. validate() rejects items with end_ind "1" and rejects a store code
 * equal to the session's own "s_str_code". It then queries the store synchronously and requires
 * store type "1" and a corporation flag equal to "s_corp_fg". Row validation is inherited
 * unchanged.
 */
package kr.co.brararen.knterm.biz.order;

import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

import kr.co.brararen.knterm.Ajax;
import kr.co.brararen.knterm.Cmf;
import kr.co.brararen.knterm.ResultSet;
import kr.co.brararen.knterm.biz.MultiEntry;

public class SupStore extends MultiEntry {
    public SupStore(Context context) {
        super(context);
    }

    @Override
    public void OnReady() {
        super.OnReady();

        // The picked code goes into sup_str_code, which every later validation reads. Cancelling
        // ends the activity.
        selectStore("점입점포를 선택해주세요", "sup_str_code", "", new Cmf.Listener(){
            @Override
            public void OnOK(String value) {
                SupStore.this.set("sup_str_code", value);
            }
        }, new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                SupStore.this._activity.finish();
            }
        });

        _functions = new ArrayList<String>(){{
            add("조회");
            add("저장");
        }};

        _list._functions = new ArrayList<String>(){{
            add("전송");
            add("삭제");
            add("저장");
        }};
    }

    @Override
    public boolean validate() {
        if(!super.validate()) { return false; }

        if (get("end_ind").equals("1")) { Cmf.toast("취급중단 상품입니다"); return false; }

        // This runs before the server lookup, so choosing the session's own store is refused
        // without a network round trip.
        if (get("sup_str_code").equals(Cmf.gets("s_str_code"))) {
            Cmf.toast("점출점과 같은 점입점 코드입니다.");
            return false;
        }

        ResultSet rs = Ajax.sync("common/str_name.sql", "str_code="+Cmf.encode(get("sup_str_code")));
        // A null lookup result rejects the entry with no message added here.
        if (rs == null) { return false; }

        // Only type "1" is accepted. Codes "0" and "2" explain why they were refused, and other
        // codes fail quietly.
        if (!rs.get("str_type").equals("1")) { //점포유형 체크
            switch (rs.get("str_type")) {
            case "0": Cmf.toast("본부코드입니다.\n확인해 주세요."); break;
            case "2": Cmf.toast("물류코드입니다.\n확인해 주세요."); break;
            }
            return false;
        }

        // The store must belong to the same corporation flag as the logged-in session.
        if (!rs.get("corp_fg").equals(Cmf.gets("s_corp_fg"))) { //법인구분
            Cmf.toast("법인이 다른 점포입니다.\n확인해 주세요.");
            return false;
        }

        return true;
    }

    @Override
    public boolean validate(int y) {
        return super.validate(y);
    }
}

/*
 * Sets up and checks an order-entry screen built on MultiEntry. OnReady installs the function-key
 * labels for the form and for its list, presets "dates" and fires its change handling. validate()
 * checks the current item in a fixed order: stop indicator, then the weekday flag in ord_term,
 * then quantity and order unit. validate(int y) repeats the unit-multiple check for one stored
 * list row.
 */
package kr.co.brararen.knterm.biz.order;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import kr.co.brararen.knterm.Cmf;
import kr.co.brararen.knterm.biz.MultiEntry;

public class OrderEntry extends MultiEntry {
    public OrderEntry(Context context) {
        super(context);
    }

    @Override
    public void OnReady() {
        super.OnReady();

        // The form and the embedded list each keep their own function-key list, so both are
        // replaced here after super.OnReady().
        _functions = new ArrayList<String>(){{
            add("조회");
            add("저장");
        }};

        _list._functions = new ArrayList<String>(){{
            add("전송");
            add("삭제");
            add("저장");
        }};

        set("dates", Cmf.getWeekDay(1));
        // OnChange is called explicitly, so whatever reacts to a change of "dates" also runs for
        // this preset value.
        OnChange("dates");
    }

    @Override
    public boolean validate() {
        if(!super.validate()) { return false; }

        // Each stopped state has its own message, and any of them rejects the item before the date
        // and quantity checks run.
        if (get("end_ind").equals("1")) { Cmf.toast("취급중단 상품입니다"); return false; }
        if (get("end_ind").equals("2")) { Cmf.toast("발주중단 상품입니다"); return false; }
        if (get("end_ind").equals("3")) { Cmf.toast("매입중단 상품입니다"); return false; }

        String w = Cmf.getWeek(get("dates"));
        // 요일별 발주가능 여부 플래그 (일요일부터 7자리)
        String ord_term = get("ord_term");
        
        // If the weekday text matches no case, idx stays 0, so the first (Sunday) flag is checked.
        int idx = 0;
        switch (w) {
        case "일": idx=0; break;
        case "월": idx=1; break;
        case "화": idx=2; break;
        case "수": idx=3; break;
        case "목": idx=4; break;
        case "금": idx=5; break;
        case "토": idx=6; break;
        }

        // The weekday rule applies only when ord_flag is "0"; any other ord_flag skips it.
        if (ord_term.charAt(idx) != '1' && get("ord_flag").equals("0")) {
            Cmf.toast("발주요일이 아닙니다");
            return false;
        }

        // A missing or unparsable qty falls back to 0 and is rejected here.
        int iOrdQty = get("qty", 0);
        if (iOrdQty <= 0) {
            Cmf.toast("발주수량을 입력하세요");
            focus("qty");
            return false;
        }

        int iOrdUnit = get("ord_unit", 0);
        // Example: ord_unit 6 with qty 10 gives 10 % 6 = 4 and is rejected, while qty 12 passes. A
        // unit of 0 or 1 never triggers the check.
        if (iOrdUnit > 1 && get("ord_flag").equals("0") && iOrdQty % iOrdUnit > 0) {
            Cmf.toast("발주단위의 배수로 입력하세요"+"("+iOrdUnit+")");
            focus("qty");
            return false;
        }

        return true;
    }

    @Override
    public boolean validate(int y) {
        if(!super.validate(y)) { return false; }

        LinkedHashMap<String,String> data = _list._datas.get(y);
        int iOrdQty = Cmf.parseInt(data.get("qty"));
        int iOrdUnit = Cmf.parseInt(data.get("ord_unit"));
        // Reads the row's stored strings instead of the form fields. It leaves the message in
        // Cmf._lastMessage rather than showing a toast, and selects the row's qty cell so the
        // caller can report it.
        if(iOrdUnit > 1 && "0".equals(data.get("ord_flag")) && iOrdQty % iOrdUnit > 0) {
            Cmf._lastMessage = "발주단위의 배수로 입력하세요"+"("+iOrdUnit+")";
            _list.selectRow(y, "qty");
            return false;
        }

        return true;
    }
}

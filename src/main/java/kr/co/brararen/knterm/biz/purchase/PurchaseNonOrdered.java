/*
 * Validates a purchase entry screen without an order. Items with end_ind "1" or "3", or with
 * account "2" on route "3", are refused outright. On route "3" with a nonzero safe_qty, buying
 * past the safe stock asks the user to confirm. A confirmed save is resent through the _bypass
 * flag.
 */
package kr.co.brararen.knterm.biz.purchase;

import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

import kr.co.brararen.knterm.Cmf;
import kr.co.brararen.knterm.biz.MultiEntry;

public class PurchaseNonOrdered extends MultiEntry {
    public PurchaseNonOrdered(Context context) {
        super(context);
    }

    @Override
    public void OnReady() {
        super.OnReady();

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

    /**
     * Set only while the confirmed save is being resent, so the over-stock warning is skipped for
     * that one call.
     */
    boolean _bypass = false;
    @Override
    public boolean validate() {
        if(!super.validate()) { return false; }

        if (get("end_ind").equals("1")) { Cmf.toast("취급중단 상품입니다."); return false; }
        if (get("end_ind").equals("3")) { Cmf.toast("매입중단 상품입니다."); return false; }
        // Account "2" combined with route "3" is refused before the stock check runs.
        if (get("account").equals("2") && get("ord_route").equals("3")) { Cmf.toast("미운영 매입불가 상품 입니다."); return false; }

        // Example: safe_qty 10, cur_qty 7 and qty 5 give 10 < 12, so on route "3" the dialog
        // appears. A safe_qty of 0 disables the check.
        if(!_bypass && get("safe_qty", 0) < get("qty", 0)+get("cur_qty", 0) &&  get("safe_qty", 0)!=0 && get("ord_route").equals("3")) {
            Cmf.confirm("R3 과매입 경고\n\n안전재고량을 초과하여 매입을 진행하시겠습니까?\n현재고+매입량 > 안전재고",
                    new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Raising the flag around OnKey("저장") lets a repeated validate() get past this
                    // warning. Clearing it straight after limits it to that synchronous call.
                    _bypass = true;
                    OnKey("저장");
                    _bypass = false;
                }
            },
            new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PurchaseNonOrdered.this.focus("qty");
                }
            });

            // The dialog does not block, so this save attempt stops here and is only repeated from
            // the OK handler.
            return false;
        }
        return true;
    }

    @Override
    public boolean validate(int y) {
        return super.validate(y);
    }
}

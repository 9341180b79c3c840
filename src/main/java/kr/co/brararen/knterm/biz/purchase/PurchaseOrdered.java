/*
 * Checks purchase entries made against an order. The rules match the other purchase screens:
 * stopped items (end_ind "1" or "3") and account "2" on route "3" are refused. On route "3",
 * current stock plus quantity above a nonzero safe_qty opens a confirmation. Accepting it resends
 * the save key while _bypass suppresses the warning.
 */
package kr.co.brararen.knterm.biz.purchase;

import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

import kr.co.brararen.knterm.Cmf;
import kr.co.brararen.knterm.biz.MultiEntry;

public class PurchaseOrdered extends MultiEntry {
    public PurchaseOrdered(Context context) {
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
     * True only during the resent save started from the confirmation dialog; otherwise false.
     */
    boolean _bypass = false;

    @Override
    public boolean validate() {
        if(!super.validate()) { return false; }

        if (get("end_ind").equals("1")) { Cmf.toast("취급중단 상품입니다."); return false; }
        if (get("end_ind").equals("3")) { Cmf.toast("매입중단 상품입니다."); return false; }
        if (get("account").equals("2") && get("ord_route").equals("3")) { Cmf.toast("미운영 매입불가 상품 입니다."); return false; }

        // Example: safe_qty 20, cur_qty 15, qty 8 gives 23 > 20 and asks for confirmation; with
        // safe_qty 0 nothing is asked.
        if(!_bypass && get("safe_qty", 0) < get("qty", 0)+get("cur_qty", 0) &&  get("safe_qty", 0)!=0 && get("ord_route").equals("3")) {
            Cmf.confirm("R3 과매입 경고\n\n안전재고량을 초과하여 매입을 진행하시겠습니까?\n현재고+매입량 > 안전재고",
                    new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Resends the save key with the warning suppressed, then clears the
                            // flag so a later save is checked again.
                            _bypass = true;
                            OnKey("저장");
                            _bypass = false;
                        }
                    },
                    new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining sends focus back to qty so the amount can be lowered.
                            PurchaseOrdered.this.focus("qty");
                        }
                    });

            // Returns false now because the answer arrives later through the dialog callbacks.
            return false;
        }
        return true;
    }

    @Override
    public boolean validate(int y) {
        return super.validate(y);
    }
}

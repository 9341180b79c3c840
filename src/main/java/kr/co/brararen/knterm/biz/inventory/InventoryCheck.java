/*
 * Stock-count entry screen: qty becomes a numeric control, and an apply-current-stock key sits
 * between save and exit. Validation refuses discontinued items and items whose gre_type is "3".
 */
package kr.co.brararen.knterm.biz.inventory;

import android.content.Context;

import java.util.ArrayList;

import kr.co.brararen.knterm.Cmf;
import kr.co.brararen.knterm.Control;
import kr.co.brararen.knterm.biz.SingleEntry;

public class InventoryCheck extends SingleEntry {
    public InventoryCheck(Context context) {
        super(context);
    }

    @Override
    public void OnReady() {
        super.OnReady();
        _controls.get("qty").type = Control.NUMBER;
        _functions = new ArrayList<String>() {{
            add("저장");
            add("현재고적용");
            add("종료");
        }};
    }

    @Override
    public boolean validate() {
        // The base checks must pass first; the gre_type "3" rejection is specific to counting and
        // is not in the sibling inventory screens.
        if (!super.validate()) return false;
        if (get("end_ind").equals("1")) {
            Cmf.toast("취급중단 상품입니다");
            return false;
        }
        if (get("gre_type").equals("3")) {
            Cmf.toast("수수료 상품은 실사대상이 아닙니다");
            return false;
        }
        return true;
    }

    @Override
    public boolean OnKey(String key) {
        // This key copies hqty into qty and consumes the key. Every other key, save and exit
        // included, falls through to the base handler.
        if (key.equals("현재고적용")) {
            set("qty", get("hqty"));
            return true;
        }
        return super.OnKey(key);
    }
}

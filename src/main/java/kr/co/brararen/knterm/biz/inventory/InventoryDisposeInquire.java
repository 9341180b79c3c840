/*
 * Disposal inquiry screen on the single-entry form, offering save and exit keys and blocking items
 * whose end_ind is "1".
 */
package kr.co.brararen.knterm.biz.inventory;

import android.content.Context;

import java.util.ArrayList;

import kr.co.brararen.knterm.Cmf;
import kr.co.brararen.knterm.biz.SingleEntry;

public class InventoryDisposeInquire extends SingleEntry {
    public InventoryDisposeInquire(Context context) {
        super(context);
    }

    @Override
    public void OnReady() {
        super.OnReady();
        _functions = new ArrayList<String>() {{
            add("저장");
            add("종료");
        }};
    }

    @Override
    public boolean validate() {
        // The discontinued check runs only when the base validation already accepted the entry.
        if (!super.validate()) return false;
        if (get("end_ind").equals("1")) {
            Cmf.toast("취급중단 상품입니다");
            return false;
        }
        return true;
    }
}

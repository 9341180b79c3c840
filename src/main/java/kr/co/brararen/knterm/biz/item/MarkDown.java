/*
 * Markdown label printing: each field change recomputes the label title, the discounted selling
 * price and a scan code that begins with "98". The discount is either an amount (discount_flag
 * "1") or a percentage. Validation relies on prt_sprc having been computed by OnChange.
 */
package kr.co.brararen.knterm.biz.item;

import android.content.Context;

import java.util.ArrayList;

import kr.co.brararen.knterm.Cmf;
import kr.co.brararen.knterm.biz.LabelPrint;

public class MarkDown extends LabelPrint {

    public MarkDown(Context context) {
        super(context);
    }

    @Override
    public void OnReady() {
        super.OnReady();
        _functions = new ArrayList<String>() {{
            add("출력");
            add("종료");
        }};
    }

    @Override
    public boolean validate() {
        // A zero discount is refused, and the prompt names amount or rate from discount_flag. A
        // price at or below zero is refused as well. Only then does LabelPrint validation run.
        if (get("discount", 0) == 0) {
            Cmf.toast("할인" + (get("discount_flag").equals("1") ? "액" : "율") + "을 입력해주세요");
            return false;
        }
        if (get("prt_sprc", 0) <= 0) {
            Cmf.toast("할인금액이 판매가격을 초과할 수 없습니다");
            return false;
        }
        return super.validate();
    }

    @Override
    public void OnChange(String id) {
        super.OnChange(id);
        try {
            String discount_flag = get("discount_flag", "1");
            int discount = get("discount", 0);
            String prt_scan_code;
            // Amount mode example: hs_sprc 5000 and discount 1000 give prt_sprc 4000. The scan
            // code is "98" + scan_code + "1" + prt_sprc, passed to Cmf.lpad with width 6 and '0'.
            if (discount_flag.equals("1")) {
                set("prt_title", Cmf.toCurrency(discount) + "원");
                set("prt_sprc", (get("hs_sprc", 0) - get("discount", 0)) + "");
                prt_scan_code = "98" + get("scan_code") + discount_flag + Cmf.lpad(get("prt_sprc"), 6, '0');
            } else {
                set("prt_title", discount + "%");
                set("prt_sprc", (get("hs_sprc", 0) - (int) Math.floor(get("discount", 0) * get("hs_sprc", 0) / 100.0)) + "");
                // Percent mode example: hs_sprc 12345 and discount 10 give floor(1234.5) = 1234
                // off, so prt_sprc is 11111. Here the scan code carries the discount rate instead
                // of the price.
                prt_scan_code = "98" + get("scan_code") + discount_flag + Cmf.lpad(get("discount"), 6, '0');
            }
            set("prt_scan_code", prt_scan_code);
        } catch (Exception ex) {
            // Any failure during recalculation is only shown as a toast, and the prt fields
            // already set keep their values.
            Cmf.toast(ex.toString());
        }
    }
}

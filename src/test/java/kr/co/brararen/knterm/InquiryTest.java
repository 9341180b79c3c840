package kr.co.brararen.knterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.Hashtable;

import kr.co.brararen.knterm.biz.Report;
import kr.co.brararen.knterm.biz.item.ItemInquire;

public class InquiryTest extends AppTest {
    @Test
    public void oneItemFillsTheFieldsAndAListRowOpensItsReport() {
        menu();
        ItemInquire inquire = program("상품", "상품조회", ItemInquire.class);
        lookup("8801234000012");
        assertEquals("우유 1L", inquire.get("itm_name"));
        assertEquals("2,500", inquire._controls.get("sprc").getText().toString());

        lookup("8801");
        assertTrue(inquire._list._isShown);
        assertEquals(4, inquire._list._datas.size());
        assertEquals(34, inquire._list._defaultHeight);
        assertEquals("item.ItemSales", inquire._list._sub_program_id);
        inquire._list._list.performItemClick(null, 2, 2);
        Report report = (Report) Host.open(Report.class);
        answered();
        assertEquals("라면 5입", Host.top().getTitle().toString().split(" \\[")[0]);
        assertTrue(report._list._isShown);
        assertEquals("#D32F2F", report._list._datas.get(0).get("qty_xcrs"));
        View row = report._list._adapter.getView(0, null, report._list._list);
        TextView qty = ((Hashtable<String, TextView>) row.getTag()).get("qty__n60");
        assertEquals(Color.parseColor("#D32F2F"), qty.getCurrentTextColor());
        assertEquals("-4,500 ", report._list._footerControls.get("amt__n90").getText().toString());
        assertEquals(" 1건", report._list._footerControls.get("count").getText().toString());
    }

    @Test
    public void anUnknownCodeGivesTheServersMessage() {
        menu();
        program("상품", "상품조회", ItemInquire.class);
        lookup("1234");
        assertEquals("등록되지 않은 상품입니다", Host.toast());
    }
}

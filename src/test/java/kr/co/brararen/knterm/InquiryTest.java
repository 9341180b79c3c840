/*
 * Tests of item inquiry and the report it leads to. A full code fills the fields, while a partial
 * code fills a list whose rows open a Report. The report's rows, cell colours, footer sums and
 * date radios are then checked. The file also checks Cmf's formula and date helpers, the
 * calendar's totals, and the server's message for an unknown code.
 */
package kr.co.brararen.knterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.LinkedHashMap;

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

        // A partial code matches several items, so the answer goes to the list instead of the
        // fields: 4 rows, each opening item.ItemSales.
        lookup("8801");
        assertTrue(inquire._list._isShown);
        assertEquals(4, inquire._list._datas.size());
        assertEquals(34, inquire._list._defaultHeight);
        assertEquals("item.ItemSales", inquire._list._sub_program_id);
        // Tapping the row at position 2 opens the Report, titled with that row's item name ahead
        // of the bracketed part.
        inquire._list._list.performItemClick(null, 2, 2);
        Report report = (Report) Host.open(Report.class);
        answered();
        assertEquals("라면 5입", Host.top().getTitle().toString().split(" \\[")[0]);
        assertTrue(report._list._isShown);
        // The server sends qty's colour in its own column, qty_xcrs, and the adapter paints the
        // qty__n60 cell with it.
        assertEquals("#D32F2F", report._list._datas.get(0).get("qty_xcrs"));
        View row = report._list._adapter.getView(0, null, report._list._list);
        TextView qty = ((Hashtable<String, TextView>) row.getTag()).get("qty__n60");
        assertEquals(Color.parseColor("#D32F2F"), qty.getCurrentTextColor());
        // Numeric cells and footers show grouping commas and a trailing space; with one row, the
        // footer sum is that row's -4,500 and the count is " 1건".
        assertEquals("-4,500 ", report._list._footerControls.get("amt__n90").getText().toString());
        assertEquals(" 1건", report._list._footerControls.get("count").getText().toString());
        TextView price = ((Hashtable<String, TextView>) row.getTag()).get("price__n80");
        assertEquals("4,500 ", price.getText().toString());
        assertEquals("4,500 ", report._list._footerControls.get("price__n80").getText().toString());

        // The previous-year radio sets the range from January 1 through December 31 of last
        // calendar year.
        Host.findText(report._radios.get("dates_rd"), "전년").performClick();
        int lastYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
        assertEquals(lastYear + "0101", report.get("fdates"));
        assertEquals(lastYear + "1231", report.get("tdates"));

        // setData takes row 0 as the header labels and sums only the rows after it, so the
        // qty__n60 footer is 3 and not the label text.
        ResultSet other = new ResultSet();
        other.add(new LinkedHashMap<>());
        other.get(0).put("sale_date__d100", "일자");
        other.get(0).put("qty__n60", "수량");
        other.add(new LinkedHashMap<>(other.get(0)));
        other.get(1).put("qty__n60", "3");
        report._list.setData(other);
        assertEquals("3 ", report._list._footerControls.get("qty__n60").getText().toString());
    }

    @Test
    public void formulasDatesAndColumnKindsFollowTheirRules() {
        // calc applies precedence and unary minus and returns a double as text: 2+3*4 is 2+12,
        // 14.0, and 3*-2 is -6.0.
        assertEquals("5.0", Cmf.calc("5"));
        assertEquals("14.0", Cmf.calc("2+3*4"));
        assertEquals("-6.0", Cmf.calc("3*-2"));
        assertTrue(Cmf.isDate("update_date"));
        // Day overflow is clamped to the month's end: moving 20260131 by 2 in that position gives
        // 20260228, and 20240229 placed in 2025 gives 20250228, because 2025 has no February 29.
        assertEquals("20260228", Cmf.getYYYYMMDD("20260131", 0, 0, 0, 0, 0, 2, 0));
        assertEquals("20250228", Cmf.getYYYYMMDD("20240229", 0, 0, 0, 0, 2025, 0, 0));
    }

    @Test
    public void theCalendarSumsEveryValueOfItsAnswer() {
        menu();
        // The calendar is built by hand with a bare Control as its store field, and init(6)
        // matches the six value columns v1 through v6.
        BizCalendar calendar = new BizCalendar(Host.top());
        calendar._str_code = new Control(Host.top());
        calendar.init(6);
        ResultSet days = new ResultSet();
        days.add(new LinkedHashMap<>());
        days.get(0).put("dates", Cmf.getCurrentYMD());
        for (int k = 1; k <= 6; k++) days.get(0).put("v" + k, "" + k);
        calendar.setData(days);
        // total keeps one running sum per value column; index 5 is v6, whose only value is 6.
        assertEquals(6.0, calendar._datas.get("total").get(5), 0);
    }

    @Test
    public void anUnknownCodeGivesTheServersMessage() {
        menu();
        program("상품", "상품조회", ItemInquire.class);
        lookup("1234");
        // The server's refusal text reaches the user unchanged as a toast.
        assertEquals("등록되지 않은 상품입니다", Host.toast());
    }
}

/*
 * End-to-end tests of the inventory count program against the business server. A count is saved
 * and then found by the count inquiry. A discontinued item is refused, and an item with no count
 * is reported as not found; in that case inv_entry stays empty.
 */
package kr.co.brararen.knterm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

import kr.co.brararen.knterm.biz.inventory.InventoryCheck;
import kr.co.brararen.knterm.biz.inventory.InventoryCheckInquire;

public class EntryTest extends AppTest {
    @Test
    public void aCountIsSavedOnTheServerAndFoundByItsInquiry() throws Exception {
        menu();
        InventoryCheck check = program("재고", "재고실사", InventoryCheck.class);
        lookup("8801234000012");
        // The lookup fills the book quantity, 20 for this barcode, and moves focus to qty, so the
        // keys that follow type the count.
        assertEquals("20", check.get("hqty"));
        assertEquals("qty", check._focused.alias);
        Host.keys("18");
        Host.key("저장");
        answered();
        assertEquals("재고실사 저장 완료되었습니다", Host.toast());
        // The saved row's date is compared with the app's own today from Cmf.getWeekDay(0).
        String today = Cmf.getWeekDay(0);
        assertEquals(List.of("CHECK|" + today + "|10000001|18|1000001"), rows("select kind, dates, itm_code, qty, emp_no from inv_entry"));

        // Finishing and idling pops the program off Host's stack, so the menu is on top again for
        // the next program.
        Host.top().finish();
        Host.idle();
        InventoryCheckInquire inquire = program("재고", "실사조회", InventoryCheckInquire.class);
        lookup("8801234000012");
        assertEquals("18", inquire.get("qty"));
    }

    @Test
    public void aStoppedItemIsRefusedAndACountWithoutEntryIsNotFound() throws Exception {
        menu();
        program("재고", "재고실사", InventoryCheck.class);
        lookup("8801234000043");
        Host.keys("1");
        Host.key("저장");
        assertEquals("취급중단 상품입니다", Host.toast());
        Host.top().finish();
        Host.idle();
        program("재고", "실사조회", InventoryCheckInquire.class);
        lookup("8801234000029");
        assertEquals("실사 내역이 없습니다", Host.toast());
        // Neither the refused save nor the inquiry wrote a row.
        assertEquals(0, rows("select * from inv_entry").size());
    }
}

package kr.co.brararen.knterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kr.co.brararen.knterm.biz.item.MarkDown;
import kr.co.brararen.knterm.biz.item.ShowCard;
import stubs.printer.PrinterStub;

public class LabelTest extends AppTest {
    @Test
    public void aLookedUpItemIsSavedOnTheServer() throws Exception {
        menu();
        ShowCard card = program("상품", "쇼카드", ShowCard.class);
        lookup("8801234000029");
        assertEquals("생수 2L", card.get("itm_name"));
        assertEquals("qty", card._focused.alias);
        Host.keys("3");
        Host.key("저장");
        answered();
        assertEquals("쇼카드 저장 완료되었습니다", Host.toast());
        assertEquals(java.util.List.of("10000002|show_card|3|1000|1000001"), rows("select itm_code, kind, qty, prt_sprc, emp_no from label_log"));
    }

    @Test
    public void aLabelIsPrintedWithItsLayoutAndTheValuesOnScreen() throws Exception {
        PrinterStub printer = new PrinterStub(1470);
        try {
            firstStart();
            Host.key("설정");
            Host.open(Settings.class);
            Host.tap("printer_address");
            Host.answer("127.0.0.1");
            Host.key("저장");
            Host.open(Login.class);
            deviceNo("01");
            login("0001", "1000001", "1234");
            Host.open(Menu.class);
            ShowCard card = program("상품", "쇼카드", ShowCard.class);
            lookup("8801234000012");
            Host.key("출력");
            Host.waitFor("the printed label", () -> printer.jobs.size() == 1 && Cmf.__loading <= 0);
            String job = new String(printer.jobs.get(0), java.nio.charset.StandardCharsets.ISO_8859_1);
            assertEquals(4, job.split("\u001dv0\u0000", -1).length - 1);
            assertTrue(card._controls.get("image").getBackground() instanceof android.graphics.drawable.BitmapDrawable);
        } finally {
            printer.stop();
        }
    }

    @Test
    public void anItemWithRemarksIsNotSavedAndAnUnknownCodeGetsTheServersMessage() throws Exception {
        menu();
        program("상품", "쇼카드", ShowCard.class);
        lookup("8801234000043");
        Host.key("저장");
        assertEquals("취급중단 상품입니다", Host.toast());
        lookup("99");
        assertEquals("등록되지 않은 상품입니다", Host.toast());
        assertEquals(0, rows("select * from label_log").size());
    }

    @Test
    public void markDownWorksOutTheDiscountedPriceAndItsBarcode() {
        menu();
        MarkDown markDown = program("상품", "가격할인", MarkDown.class);
        lookup("8801234000036");
        type("discount", "500");
        assertEquals("4000", markDown.get("prt_sprc"));
        assertEquals("500원", markDown.get("prt_title"));
        assertEquals("988801234000036" + "1" + "004000", markDown.get("prt_scan_code"));
    }
}

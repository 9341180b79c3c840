/*
 * Tests the entry screens that keep several rows locally before a single send, OrderEntry and
 * SupStore. A row is saved into the local rf_OrderEntry table by lookup, a quantity and the save
 * key. The query key lists the rows in entry._list, clicking a listed row loads it back for
 * editing, and send plus a confirm posts them. The server's ord table, read through rows, then
 * holds what was sent. A refused send keeps the local rows, while a successful one empties the
 * table.
 */
package kr.co.brararen.knterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import java.util.Hashtable;
import java.util.List;

import kr.co.brararen.knterm.biz.order.OrderEntry;
import kr.co.brararen.knterm.biz.order.SupStore;

public class MultiEntryTest extends AppTest {
    /**
     * Looks the item up, types the quantity and saves; the toast that follows shows whether the
     * row was kept.
     */
    private void order(String code, String qty) {
        lookup(code);
        Host.keys(qty);
        Host.key("저장");
    }

    @Test
    public void rowsAreKeptListedEditedAndSent() throws Exception {
        menu();
        OrderEntry entry = program("발주", "발주등록", OrderEntry.class);
        String tomorrow = Cmf.getWeekDay(1);
        order("8801234000012", "3");
        assertEquals("저장되었습니다", Host.toast());
        order("8801234000029", "7");
        // This item is ordered in units of 6, so 7 is refused with the unit in the message; 12, a
        // multiple, is then saved without a second lookup.
        assertEquals("발주단위의 배수로 입력하세요(6)", Host.toast());
        Host.keys("12");
        Host.key("저장");
        assertEquals(2, entry._db.query("select * from rf_OrderEntry").size());

        Host.key("조회");
        assertTrue(entry._list._isShown);
        assertEquals(2, entry._list._datas.size());
        assertEquals("발주수량", entry._list._header.get("qty__n70"));
        // Clicking list position 0 loads that row back into the controls, and Host.idle runs what
        // the click posted before the new quantity is typed.
        entry._list._list.performItemClick(null, 0, 0);
        Host.idle();
        Host.keys("5");
        Host.key("저장");
        // The row changed to 5 is the first item ordered, itm_code 10000001, so position 0 of the
        // list held that row.
        assertEquals("5", entry._db.query("select * from rf_OrderEntry where itm_code='10000001'").get(0).get("qty"));

        Host.key("조회");
        Host.key("전송");
        Host.confirm();
        answered();
        assertEquals("발주등록 저장 완료되었습니다", Host.toast());
        // Both sent rows carry tomorrow's date from Cmf.getWeekDay(1), and the first has the
        // edited quantity 5 rather than the 3 first saved.
        assertEquals(List.of("ORDER|" + tomorrow + "|10000001|5", "ORDER|" + tomorrow + "|10000002|12"),
                rows("select kind, dates, itm_code, qty from ord order by itm_code"));
        // A fresh DBManager reads the same local table, showing the successful send emptied it and
        // not only the list on screen.
        assertEquals(0, new DBManager(Host.top()).query("select * from rf_OrderEntry").size());
    }

    @Test
    public void aListedRowIsCheckedByItsOwnItem() throws Exception {
        menu();
        OrderEntry entry = program("발주", "발주등록", OrderEntry.class);
        Control dates = entry._controls.get("dates");
        // Losing focus must leave the dates control as it was: both its value and its shown text
        // are compared before and after clearFocus.
        String day = dates.getValue(), shown = dates.getText().toString();
        dates.clearFocus();
        assertEquals(day, dates.getValue());
        assertEquals(shown, dates.getText().toString());

        order("8801234000029", "12");
        Host.key("조회");
        entry._list._list.performItemClick(null, 0, 0);
        Host.idle();
        // The edit is checked against the listed row's own item, whose unit is 6, so 7 is refused
        // and the stored 12 stays.
        Host.keys("7");
        Host.key("저장");
        assertEquals("발주단위의 배수로 입력하세요(6)", Host.toast());
        assertEquals("12", entry._db.query("select * from rf_OrderEntry").get(0).get("qty"));
    }

    @Test
    public void withTheSoftKeyboardAReusedRowViewEditsTheRowItShows() throws Exception {
        // After chooseKeyboard(1), each login field is filled by setText followed by an Enter key
        // event instead of Host.keys.
        firstStart();
        deviceNo("01");
        chooseKeyboard(1);
        Host.open(Login.class);
        for (String[] field : new String[][]{{"str_code", "0001"}, {"emp_no", "1000001"}, {"emp_pwd", "1234"}}) {
            Host.tap(field[0]);
            Host.biz()._controls.get(field[0]).setText(field[1]);
            Host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            answered();
        }
        Host.open(Menu.class);
        OrderEntry entry = program("발주", "발주등록", OrderEntry.class);
        order("8801234000012", "3");
        order("8801234000036", "4");
        Host.key("조회");
        // Asking for row 1 while passing row 0's view as convertView reuses that view, as a
        // scrolling ListView does. Its quantity field must then edit row 1, not the row the view
        // was first built for.
        View view = entry._list._adapter.getView(0, null, entry._list._list);
        view = entry._list._adapter.getView(1, view, entry._list._list);
        EditText qty = (EditText) ((Hashtable<String, TextView>) view.getTag()).get("qty__n70");
        // Calling the focus listener directly: on gaining focus the field shows row 1's quantity
        // 4, and on losing it 9 is written to _datas row 1 while row 0 keeps 3.
        qty.getOnFocusChangeListener().onFocusChange(qty, true);
        assertEquals("4", qty.getText().toString());
        qty.setText("9");
        qty.getOnFocusChangeListener().onFocusChange(qty, false);
        assertEquals("9", entry._list._datas.get(1).get("qty"));
        assertEquals("3", entry._list._datas.get(0).get("qty"));
    }

    @Test
    public void aSendTheServerRefusesKeepsTheRows() throws Exception {
        menu();
        OrderEntry entry = program("발주", "발주등록", OrderEntry.class);
        order("8801234000012", "3");
        Host.key("조회");
        entry._list._list.performItemClick(null, 0, 0);
        Host.idle();
        // A quantity of 0 is accepted locally but refused by the server on send, so the one row
        // stays in rf_OrderEntry and ord stays empty.
        Host.keys("0");
        Host.key("저장");
        Host.key("조회");
        Host.key("전송");
        Host.confirm();
        answered();
        assertTrue(Host.toast().contains("수량을 확인해주세요"));
        assertEquals(1, entry._db.query("select * from rf_OrderEntry").size());
        assertEquals(0, rows("select * from ord").size());
    }

    @Test
    public void theStoreIsChosenFromTheCodesAndChecked() throws Exception {
        menu();
        Host.key("발주");
        Host.key("점입등록");
        Host.waitFor("the store choice", () -> Host.dialog() != null);
        // Choice 3 gives store code 0003, which belongs to another corporation, so the save that
        // follows is refused with that message.
        Host.dialog().getListView().performItemClick(null, 3, 3);
        SupStore entry = (SupStore) Host.open(SupStore.class);
        assertEquals("0003", entry.get("sup_str_code"));
        assertEquals("부산점", entry._controls.get("sup_str_code").getText().toString());
        order("8801234000012", "2");
        assertEquals("법인이 다른 점포입니다.\n확인해 주세요.", Host.toast());
        // selectStore is called directly to reopen the choice; its callback writes the picked code
        // into sup_str_code, and choice 2 is a store the save accepts.
        entry.selectStore("점입점포를 선택해주세요", "sup_str_code", "", value -> entry.set("sup_str_code", value), null);
        Host.dialog().getListView().performItemClick(null, 2, 2);
        Host.key("저장");
        assertEquals("저장되었습니다", Host.toast());
        Host.key("조회");
        Host.key("전송");
        Host.confirm();
        answered();
        assertEquals(List.of("SUP_IN|10000001|0002|2"), rows("select kind, itm_code, sup_str_code, qty from ord"));
        // After the send, the stock row of store 0001 for this item is expected to read 22.
        assertEquals(List.of("22"), rows("select qty from stock where str_code='0001' and itm_code='10000001'"));
    }
}

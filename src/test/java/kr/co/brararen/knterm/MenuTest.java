/*
 * Checks that menu() leads to a Menu whose left column holds the server's four program groups and
 * whose right column switches to a group's programs when its key is pressed. Picking a program
 * then opens it, titled with store and device and dated today.
 */
package kr.co.brararen.knterm;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

import kr.co.brararen.knterm.biz.inventory.InventoryCheck;

public class MenuTest extends AppTest {
    @Test
    public void menuShowsTheServersProgramsAndOpensTheChosenOne() {
        menu();
        // Five supplying store codes are expected in Cmf._codes once the menu has loaded.
        assertEquals(5, Cmf._codes.get("sup_str_code").size());
        LinearLayout groups = Host.top().findViewById(R.id.left_menu), programs = Host.top().findViewById(R.id.right_menu);
        assertEquals(4, groups.getChildCount());
        assertEquals("상품", ((TextView) groups.getChildAt(0)).getText().toString());
        assertEquals("상품조회", ((TextView) programs.getChildAt(0)).getText().toString());
        Host.key("재고");
        assertEquals(6, programs.getChildCount());
        Host.findText(programs, "재고실사").performClick();
        BizView program = Host.open(InventoryCheck.class);
        assertEquals("재고실사 [본점 #01]", Host.top().getTitle().toString());
        assertEquals(Cmf.getWeekDay(0), program.get("dates"));
        assertEquals(8, program._controls.size());
    }
}

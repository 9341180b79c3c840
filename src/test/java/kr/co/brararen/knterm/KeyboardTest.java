/*
 * Tests the app's on-screen keyboard: its keys edit a field, move focus and hide the keyboard.
 * With the system soft keyboard chosen in Settings, a hardware Enter commits a field and runs its
 * lookup.
 */
package kr.co.brararen.knterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;

import kr.co.brararen.knterm.biz.item.ShowCard;

public class KeyboardTest extends AppTest {
    @Test
    public void theOnScreenKeysEditMoveAndHide() {
        menu();
        ShowCard card = program("상품", "쇼카드", ShowCard.class);
        Host.tap("scan_code");
        assertTrue(card._keyboard._isShown);
        Host.keys("880");
        Host.key("DEL");
        assertEquals("88", card.get("scan_code"));
        // A long press on DEL clears the whole field, while a tap removes one character.
        card._keyboard.findViewById(R.id.del).performLongClick();
        assertEquals("", card.get("scan_code"));
        // The - key types nothing; it opens a prompt for the code, and answering that prompt runs
        // the lookup.
        Host.key("-");
        Host.answer("8801234000012");
        answered();
        assertEquals("우유 1L", card.get("itm_name"));
        assertEquals("qty", card._focused.alias);
        // < and > move focus to the previous and the next field.
        Host.key("<");
        assertEquals("scan_code", card._focused.alias);
        Host.key(">");
        assertEquals("qty", card._focused.alias);
        Host.key("▼");
        assertFalse(card._keyboard._isShown);
    }

    @Test
    public void withTheSoftKeyboardEnterCommitsTheField() {
        firstStart();
        // Choice index 1 stores SOFT and restarts the app, which turns off both the custom and the
        // hardware keyboard modes.
        chooseKeyboard(1);
        Login login = (Login) Host.open(Login.class);
        assertEquals("SOFT", Cmf.gets("keyboard"));
        assertFalse(Cmf._custom_keyboard || Cmf._hardware_keyboard);
        Host.tap("str_code");
        login._controls.get("str_code").setText("0001");
        // The text is set directly, as a system keyboard would type it; the Enter key-up then
        // commits it, and the store name comes back from the server.
        Host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        answered();
        assertEquals("0001", login.get("str_code"));
        assertEquals("본점", login.get("str_name"));
    }
}

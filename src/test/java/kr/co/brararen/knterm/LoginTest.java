/*
 * Drives the Login screen through Host and the AppTest helpers and checks which inputs get past
 * it. A correct login fills the store and employee names, opens Menu and loads s_corp_fg, but no
 * s_emp_pwd key is kept in Cmf._settings. A password holding form characters still logs in.
 * Missing fields, a missing or unknown device number, a wrong password and a barred account each
 * leave Login on screen with their own message.
 */
package kr.co.brararen.knterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest extends AppTest {
    @Test
    public void namesAreLookedUpAndTheRightPasswordOpensTheMenu() {
        Login login = firstStart();
        assertTrue(new java.io.File(Host.top().getFilesDir(), "main.png").exists());
        deviceNo("01");
        login("0001", "1000001", "1234");
        assertEquals("본점", login.get("str_name"));
        assertEquals("홍길동", login.get("emp_name"));
        Host.open(Menu.class);
        assertEquals("1", Cmf.gets("s_corp_fg"));
        assertFalse("the stored password stays on the server", Cmf._settings.containsKey("s_emp_pwd"));
    }

    @Test
    public void aPasswordWithFormCharactersIsSentAsTyped() {
        firstStart();
        deviceNo("01");
        // &, =, + and % would split or alter a form-encoded body if sent raw, so reaching Menu and
        // loading this employee's name shows the password arrived unchanged.
        login("0001", "1000003", "a&b=1+2%");
        Host.open(Menu.class);
        assertEquals("박민수", Cmf.gets("s_emp_name"));
    }

    @Test
    public void wrongLoginsStayOnLoginWithTheirMessages() {
        firstStart();
        Host.key("로그인");
        assertEquals("점포코드(을)를 입력해주세요.", Host.toast());
        login("0001", "1000001", "0000");
        // With no device number set, the refusal comes as a dialog that has to be confirmed before
        // Settings can be opened.
        assertEquals("장비번호를 먼저 설정해주세요", Host.message());
        Host.confirm();
        Host.open(Settings.class);
        Host.tap("device_no");
        // 09 is a device the test server does not accept, unlike 01 set by deviceNo, so the
        // server's own refusal is the expected toast.
        Host.keys("09");
        Host.key("저장");
        Host.open(Login.class);
        Host.key("로그인");
        Host.waitFor("the server's message", () -> "등록되지 않은 장비 또는 사용자입니다".equals(Host.toast()));
        deviceNo("01");
        Host.key("로그인");
        Host.waitFor("the password message", () -> "비밀번호가 틀렸습니다.".equals(Host.toast()));
        login("0001", "1000002", "5678");
        Host.waitFor("the unused account message", () -> "접근금지된 사용자입니다".equals(Host.toast()));
        assertTrue(Host.biz() instanceof Login);
    }
}

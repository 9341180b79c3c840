package kr.co.brararen.knterm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoginTest extends AppTest {
    @Test
    public void namesAreLookedUpAndTheRightPasswordOpensTheMenu() {
        Login login = firstStart();
        deviceNo("01");
        login("0001", "1000001", "1234");
        assertEquals("본점", login.get("str_name"));
        assertEquals("홍길동", login.get("emp_name"));
        Host.open(Menu.class);
        assertEquals("1", Cmf.gets("s_corp_fg"));
    }
}

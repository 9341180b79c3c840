/*
 * Checks that Settings shows the server address and the CUSTOM keyboard after firstStart. Saved
 * values must survive restart, both into Cmf and back into the Settings form. Resetting the server
 * must end the app so that the next start asks for an address again.
 */
package kr.co.brararen.knterm;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;

public class SettingsTest extends AppTest {
    @Test
    public void valuesAreKeptAndLoadedOnTheNextStart() {
        firstStart();
        Host.key("설정");
        BizView settings = Host.open(Settings.class);
        assertEquals(address(), settings.get("server_address"));
        assertEquals("CUSTOM", settings.get("keyboard"));
        Host.tap("device_no");
        Host.keys("02");
        Host.tap("printer_address");
        Host.answer("127.0.0.1");
        // One tap moves printer_type to OFF, the value checked after the restart.
        Host.tap("printer_type");
        Host.key("저장");
        Host.open(Login.class);
        restart();
        Host.open(Login.class);
        assertEquals("02", Cmf._device_no);
        assertEquals("127.0.0.1", Cmf.gets("printer_address"));
        assertEquals("OFF", Cmf.gets("printer_type"));
        Host.key("설정");
        assertEquals("02", Host.open(Settings.class).get("device_no"));
    }

    @Test
    public void changingTheServerAsksForItOnTheNextStart() {
        firstStart();
        Host.key("설정");
        Host.open(Settings.class);
        Host.tap("reset_server");
        Host.confirm();
        Host.waitFor("the app to end", () -> Host.stack.isEmpty());
        restart();
        assertEquals("서버 주소를 입력해주세요.", ((TextView) Host.dialog().findViewById(android.R.id.message)).getText().toString());
    }
}

/*
 * Tests the first start. The server address prompt appears and is shown again when the answer is
 * empty or the address gives no server. A missing permission is requested without holding up the
 * start. The accepted address is saved and the server's name becomes the title.
 */
package kr.co.brararen.knterm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class StartTest extends AppTest {
    @Test
    public void startAsksForTheServerAddressAndAgainWhenEmpty() {
        Host.start();
        AlertDialog prompt = Host.dialog();
        assertEquals("서버 주소를 입력해주세요.", ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        Host.answer("");
        // An empty answer must bring up a new dialog rather than leave the old prompt showing.
        assertNotSame(prompt, Host.dialog());
    }

    @Test
    public void anAddressThatIsNoServerIsRefusedAndAskedAgain() throws Exception {
        Host.start();
        AlertDialog prompt = Host.dialog();
        // Stopping the test server makes its address unreachable, so the app must refuse it with a
        // toast and show a fresh prompt.
        server.stop();
        Host.answer(address());
        Host.waitFor("a new prompt", () -> Host.dialog() != null && Host.dialog() != prompt);
        assertEquals("유효한 서버 주소가 아닙니다.", Host.toast());
    }

    /**
     * Both the timeout and the elapsed-time check fail if the start blocks until the location
     * request is answered. The address prompt must already be showing while that request is open.
     */
    @Test(timeout = 10000)
    public void aMissingPermissionIsAskedForWithoutHoldingUpTheStart() {
        long started = System.currentTimeMillis();
        MainActivity main = Host.start(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue("the start waited for the answer", System.currentTimeMillis() - started < 10000);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        assertEquals("서버 주소를 입력해주세요.", Host.message());
    }

    @Test
    public void theServersAddressIsSavedWithItsNameAndLoginOpens() {
        firstStart();
        assertEquals("KNTerm 서버", Host.top().getTitle().toString());
        assertEquals(address(), new DBManager(Host.top()).get("server_address"));
    }
}

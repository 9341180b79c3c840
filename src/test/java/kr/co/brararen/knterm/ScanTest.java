/*
 * Tests three ways a code reaches ShowCard's lookup on a BizActivity. The scanner menu item
 * toggles the camera pane, and a decode delivered to the barcode view fills the item name. A
 * denied camera permission is not asked for again straight away and leaves no barcode view. A
 * copied dashed text starts no request, while a copied 13-digit code is looked up.
 */
package kr.co.brararen.knterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.LinearLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

import kr.co.brararen.knterm.biz.item.ShowCard;

public class ScanTest extends AppTest {
    @Test
    public void theCameraPaneTogglesAndADecodedCodeIsLookedUp() throws Exception {
        menu();
        ShowCard card = program("상품", "쇼카드", ShowCard.class);
        BizActivity activity = (BizActivity) Host.top();
        shadowOf(activity).clickMenuItem(R.id.action_scanner);
        Host.idle();
        assertTrue(activity._isDecoding);
        LinearLayout pane = activity.findViewById(R.id.scaner_layout);
        // While decoding, the pane's layout weight is 8; pressing the scanner item again turns
        // decoding off and sets it to 9999.
        assertEquals(8, ((LinearLayout.LayoutParams) pane.getLayoutParams()).weight, 0);
        assertEquals(activity._barcodeView, pane.getChildAt(0));

        // BarcodeView keeps its callback in a private field, read here by reflection so a decode
        // result can be delivered without a camera; the raw bytes and points are null.
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(activity._barcodeView.getBarcodeView()))
                .barcodeResult(new BarcodeResult(new Result("8801234000029", null, null, BarcodeFormat.EAN_13), null));
        answered();
        assertEquals("생수 2L", card.get("itm_name"));

        shadowOf(activity).clickMenuItem(R.id.action_scanner);
        assertFalse(activity._isDecoding);
        assertEquals(9999, ((LinearLayout.LayoutParams) pane.getLayoutParams()).weight, 0);
    }

    @Test
    public void aDeniedCameraIsNotAskedForAgainAtOnce() {
        menu();
        // The camera is denied before ShowCard opens, so pressing the scanner item makes a
        // permission request with request code 100.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        program("상품", "쇼카드", ShowCard.class);
        BizActivity activity = (BizActivity) Host.top();
        shadowOf(activity).clickMenuItem(R.id.action_scanner);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, asked.requestCode);
        // After a denial arrives, the last request must still be the same object, showing no
        // second request was made, and no barcode view exists.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertNull(activity._barcodeView);
    }

    @Test
    public void aCopiedCodeIsLookedUpAndOtherTextIsRefused() {
        menu();
        ShowCard card = program("상품", "쇼카드", ShowCard.class);
        ClipboardManager clipboard = (ClipboardManager) Host.top().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "8801-234"));
        Host.idle();
        // Host.pending at 0 after idle shows no request was started for the dashed text, and
        // scan_code stays empty.
        assertEquals(0, Host.pending.get());
        assertEquals("", card.get("scan_code"));
        clipboard.setPrimaryClip(ClipData.newPlainText("", "8801234000036"));
        answered();
        assertEquals("라면 5입", card.get("itm_name"));
    }
}

/*
 * Tests the update check at start and the photo upload. newer writes a random app file under the
 * server's download folder and sets this install's time, then starts the app. A confirmed update
 * downloads to sdcard/download/KNTerm.apk, continuing any partial file, and is handed to the
 * installer as a VIEW intent through the file provider. An older file brings no prompt and no
 * download.
 */
package kr.co.brararen.knterm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.Random;

public class UpdateTest extends AppTest {
    /**
     * The download path is relative to the working directory; removeDownload deletes it after each
     * test so no test resumes another's file.
     */
    private final File local = new File("sdcard/download/KNTerm.apk");
    private byte[] app;

    /** The server's app file, this install's time relative to it, and the app started. */
    private void newer(long installedMillisAgo) throws Exception {
        app = new byte[20000];
        // A fixed seed gives the same bytes each run, so the downloaded file can be compared byte
        // for byte.
        new Random(8).nextBytes(app);
        Path file = Files.createDirectories(files.resolve("download")).resolve("KNTerm.apk");
        Files.write(file, app);
        Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() - 60000));
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("kr.co.brararen.knterm");
        // The server file is dated a minute ago. With 86400000 the install is a day old, so the
        // file is newer; with -86400000 the install lies a day ahead, so it is older.
        info.firstInstallTime = info.lastUpdateTime = System.currentTimeMillis() - installedMillisAgo;
        firstStart();
    }

    @After
    public void removeDownload() {
        local.delete();
    }

    @Test
    public void aNewerFileIsDownloadedAndHandedToTheInstaller() throws Exception {
        newer(86400000);
        assertEquals("새 버전이 있습니다.\r\n업데이트하시겠습니까?", Host.message());
        Host.confirm();
        Host.waitFor("the installer", () -> !Host.others.isEmpty());
        Intent install = Host.others.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("kr.co.brararen.knterm.fileprovider", install.getData().getAuthority());
        assertArrayEquals(app, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void anOlderFileIsLeftAlone() throws Exception {
        newer(-86400000);
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        assertFalse(local.exists());
    }

    @Test
    public void aPartDownloadedFileIsResumed() throws Exception {
        local.getParentFile().mkdirs();
        byte[] part = new byte[8000];
        // 8000 bytes of 7 sit where the download goes. After the update those bytes must be
        // unchanged and the rest must equal the server file from offset 8000, so the transfer
        // continues at the file's length.
        Arrays.fill(part, (byte) 7);
        Files.write(local.toPath(), part);
        newer(86400000);
        Host.confirm();
        Host.waitFor("the installer", () -> !Host.others.isEmpty());
        byte[] got = Files.readAllBytes(local.toPath());
        assertArrayEquals(part, Arrays.copyOf(got, 8000));
        assertArrayEquals(Arrays.copyOfRange(app, 8000, app.length), Arrays.copyOfRange(got, 8000, got.length));
    }

    @Test
    public void anUploadArrivesWhole() throws Exception {
        firstStart();
        File photo = new File(Host.top().getFilesDir(), "photo.jpg");
        byte[] data = new byte[50000];
        new Random(3).nextBytes(data);
        Files.write(photo.toPath(), data);
        String[] result = {null};
        // Upload reports through its callback, with an empty message on success, and the server
        // stores the file as upload/item_10000001.jpg.
        new Upload(message -> result[0] = message).execute(photo.getPath(), "item_10000001");
        Host.waitFor("the upload", () -> result[0] != null);
        assertEquals("", result[0]);
        assertArrayEquals(data, Files.readAllBytes(files.resolve("upload/item_10000001.jpg")));
    }
}

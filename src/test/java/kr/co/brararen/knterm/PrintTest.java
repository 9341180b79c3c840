package kr.co.brararen.knterm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.zenrato.printer.ZenratoArabic;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

import stubs.printer.PrinterStub;

public class PrintTest extends AppTest {
    /** Settings: the printer address typed and saved, then Settings open again. */
    private void printerAddress(String address) {
        firstStart();
        Host.key("설정");
        Host.open(Settings.class);
        Host.tap("printer_address");
        Host.answer(address);
        Host.key("저장");
        Host.open(Login.class);
        Host.key("설정");
        Host.open(Settings.class);
    }

    @Test
    public void theTestPrintReachesTheNetworkPrinterAsOnePage() throws Exception {
        PrinterStub printer = new PrinterStub(1470);
        try {
            printerAddress("127.0.0.1");
            Host.tap("printer_test");
            Host.waitFor("the printed job", () -> printer.jobs.size() == 1 && Cmf.__loading <= 0);
            byte[] job = printer.jobs.get(0);
            assertArrayEquals(new byte[]{0x1b, 0x40, 0x1b, 0x4c, 0x1b, 'W'}, Arrays.copyOf(job, 6));
            assertArrayEquals(new byte[]{0x1b, 0x0c, 0x1b, 0x53, 0x1d, 0x0c}, Arrays.copyOfRange(job, job.length - 6, job.length));
            assertEquals(3, count(job, new byte[]{0x1d, 'v', '0', 0}));
        } finally {
            printer.stop();
        }
    }

    @Test
    public void anUnreachablePrinterGivesTheMessage() {
        printerAddress("127.0.0.1");
        Host.tap("printer_test");
        Host.waitFor("the message", () -> Host.toast() != null && Host.toast().contains("ConnectException"));
        assertTrue(Host.top() instanceof BizActivity);
    }

    /**
     * A paired Bluetooth printer, chosen from Settings' search after Bluetooth is turned on
     * (printer_type toggled first when tspl). What it receives is collected in the stream.
     */
    private ByteArrayOutputStream bluetoothPrinter(boolean tspl) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(device).setName("LABEL");
        shadowOf(adapter).setBondedDevices(Set.of(device));
        shadowOf(adapter).setEnabled(false);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        Thread reader = new Thread(() -> {
            try {
                sink.transferTo(received);
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();

        firstStart();
        Host.key("설정");
        Host.open(Settings.class);
        if (tspl) Host.tap("printer_type");
        Host.tap("printer_search");
        shadowOf(adapter).setEnabled(true);
        Host.forResult(Activity.class, enable -> enable.setResult(Activity.RESULT_OK));
        Host.forResult(BluetoothDeviceList.class, list -> shadowOf(list.getListView()).performItemClick(0));
        Host.waitFor("the connection", () -> "블루투스 연결 성공".equals(Host.toast()));
        assertEquals("00:11:22:AA:BB:CC", Cmf.gets("printer_address"));
        return received;
    }

    private static String label(ByteArrayOutputStream received) {
        Host.tap("printer_test");
        Host.waitFor("the label", () -> new String(received.toByteArray(), StandardCharsets.ISO_8859_1).contains("PRINT 1,1\r\n"));
        return new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void theChosenBluetoothPrinterGetsTheLabelAndItsCommands() throws Exception {
        ByteArrayOutputStream received = bluetoothPrinter(false);
        assertTrue(label(received).startsWith("\u001b@SIZE 50 mm,30 mm\r\nCLS\r\nDIRECTION 0\r\nBITMAP "));
        Printer._mhtInstance.setCharacterMultiple(1, 1);
        Printer._mhtInstance.setPrintModel(false, true, false, false, false);
        Host.waitFor("the size and mode", () -> new String(received.toByteArray(), StandardCharsets.ISO_8859_1).endsWith("\u001d!\u0011\u001b!\u0008"));
    }

    @Test
    public void aTsplLabelPutsLeftAlignedTextAtItsPlace() throws Exception {
        String label = label(bluetoothPrinter(true));
        assertTrue(label.contains("TEXT 110,70,\"4\",0,1,1,0,\"00:11:22:AA:BB:CC\"\r\n"));
    }

    @Test
    public void arabicIsShapedWithItsLamAlefAndOtherMarksKept() {
        assertEquals("\uFEFC\uFE91", ttf("\u0628\u0644\u0627"));
        assertEquals("\uFE8F\uFEFB", ttf("\u0644\u0627\u0628"));
        assertEquals("\u0628\u0621\uFE91", ttf("\u0628\u0621\u0628"));
    }

    private static String ttf(String text) {
        return new String(ZenratoArabic.encodeTTF(text), StandardCharsets.UTF_16BE);
    }

    private static int count(byte[] data, byte[] part) {
        int n = 0;
        for (int i = 0; i <= data.length - part.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) n++;
        }
        return n;
    }
}

package kr.co.brararen.knterm;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubs.server.BusinessServer;

/**
 * Each test starts the business server stand-in on a free port and runs the app from its start,
 * as a user does, through these steps.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected BusinessServer server;
    protected Path files;

    @Before
    public void begin() throws Exception {
        // Cmf and Printer keep static state that outlives a test in the same process, so it is
        // cleared before each one.
        reset();
        files = Files.createTempDirectory("knterm");
        // Port 0 lets the system pick a free port, and address() reads the one chosen.
        server = new BusinessServer(0, Paths.get("stubs/server"), files);
    }

    /** What a new process starts with. */
    protected void reset() {
        Cmf.stopTimer();
        Cmf._activities.clear();
        Cmf._settings.clear();
        Cmf._codes.clear();
        Cmf._toast = null;
        Cmf._context = null;
        Cmf.__loading = 0;
        Cmf.__scanning = null;
        Cmf._needToExit = false;
        Cmf._str_code = "9999";
        Cmf._id = Cmf._pwd = Cmf._device_no = Cmf._scancode = "";
        Printer._mhtOperation = null;
        Printer._mhtInstance = null;
    }

    /** The app ended and started again. */
    protected void restart() {
        while (!Host.stack.isEmpty()) Host.stack.remove(Host.stack.size() - 1).pause().stop().destroy();
        reset();
        Host.start();
    }

    @After
    public void end() throws Exception {
        Cmf.stopTimer();
        server.stop();
    }

    protected String address() {
        return "127.0.0.1:" + server.port();
    }

    /** First start: the server's address typed into the prompt; Login opens. */
    protected Login firstStart() {
        Host.start();
        Host.answer(address());
        return (Login) Host.open(Login.class);
    }

    /** From Login: Settings, the device number typed on the keyboard, saved. */
    protected void deviceNo(String no) {
        Host.key("설정");
        Host.open(Settings.class);
        Host.tap("device_no");
        Host.keys(no);
        Host.key("저장");
        Host.open(Login.class);
    }

    /** Store, employee and password typed into Login's prompts, then the login button. */
    protected void login(String store, String emp, String pwd) {
        Host.tap("str_code");
        Host.answer(store);
        // Waits until focus has moved to emp_no, so the next answer goes to the employee prompt
        // and not the store's.
        Host.waitFor("the employee prompt", () -> Host.dialog() != null && Host.biz()._focused != null && Host.biz()._focused.alias.equals("emp_no"));
        Host.answer(emp);
        // _focused is already set by this point, so no null check is needed here.
        Host.waitFor("the password prompt", () -> Host.dialog() != null && Host.biz()._focused.alias.equals("emp_pwd"));
        Host.answer(pwd);
        Host.key("로그인");
    }

    /** Start, device 01, the store's manager logged in: the menu. */
    protected Menu menu() {
        firstStart();
        deviceNo("01");
        login("0001", "1000001", "1234");
        return (Menu) Host.open(Menu.class);
    }

    /** From the menu: the group, then the program. */
    protected <T extends BizView> T program(String group, String name, Class<T> type) {
        Host.key(group);
        Host.key(name);
        return type.cast(Host.open(type));
    }

    /** Taps the field and types on the on-screen keyboard. */
    protected void type(String alias, String text) {
        Host.tap(alias);
        Host.keys(text);
    }

    /** A code typed into scan_code and entered, and the server's answer. */
    protected void lookup(String code) {
        type("scan_code", code);
        Host.key("ENTER");
        answered();
    }

    /** From Login: Settings' keyboard choice, confirmed; the app ends and starts again. */
    protected void chooseKeyboard(int index) {
        Host.key("설정");
        Host.open(Settings.class);
        Host.tap("keyboard");
        // The index is passed as both position and id, which picks that entry of the keyboard
        // list.
        Host.dialog().getListView().performItemClick(null, index, index);
        Host.idle();
        Host.confirm();
        // Confirming ends the app. restart then brings it up again with the new keyboard setting.
        Host.waitFor("the app to end", () -> Host.stack.isEmpty());
        restart();
    }

    /** Waits for the answer to what was asked of the server. */
    protected void answered() {
        // pending counts AsyncTasks that have not ended, so zero means every server call has come
        // back.
        Host.waitFor("the server's answer", () -> Host.pending.get() == 0);
    }

    protected java.util.List<String> rows(String sql) throws Exception {
        java.util.List<String> rows = new java.util.ArrayList<>();
        try (java.sql.Statement st = server.db().createStatement(); java.sql.ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                // JDBC columns count from 1. Values are joined by "|" and a null prints as "null",
                // so kind CHECK with qty 18 gives "CHECK|...|18|...".
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.append(i > 1 ? "|" : "").append(rs.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }
}

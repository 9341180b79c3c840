/*
 * Settings screen built on BizView. OnReady fills its controls from Cmf._settings and defines two
 * function keys, and OnKey carries out every action. Some fields act as buttons: focusing them
 * calls OnKey with the matching keycode. Printer search and test go through Printer, and the
 * Bluetooth chooser and enable request that Printer starts report back through OnActivityResult,
 * which continues or abandons the connection. Changing the keyboard or the server ends the
 * activity with Cmf._needToExit set.
 */
package kr.co.brararen.knterm;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputFilter;

import java.util.ArrayList;

import org.json.JSONObject;

public class Settings extends BizView
{
    public Settings(Context context) {
        super(context);
    }

    public void initView()
    {
        super.initView();

    }

    public void OnReady()
    {
        super.OnReady();

        set("setup", "점포코드");
        set(Cmf._settings);
        // device_no accepts at most two characters.
        _controls.get("device_no").setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });

        _functions = new ArrayList<String>() {{
            add("저장");
            add("종료");
        }};

    }

    @Override
    public void OnScan(String sender)
    {
        super.OnScan(sender);
    }

    @Override
    public void OnFocus(String id)
    {
        super.OnFocus(id);
        switch(id)
        {
            case "keyboard":
                break;
            case "printer_type":
                break;
            case "reset_server":
                OnKey("서버변경");
                break;
            case "printer_search":
                OnKey("프린터 검색");
                break;
            case "printer_test":
                OnKey("프린터 테스트");
                break;
        }
    }

    @Override
    public void OnChange(String id) {
        super.OnChange(id);
        if(id.equals("keyboard"))
        {
            // Only when the user confirms and save() succeeds is the exit flag set and the
            // activity closed; the other button has no handler.
            Cmf.confirm("키보드 입력 방식을 변경하려면\r\n프로그램을 재시작해야 합니다.\r\n종료된 후 재시작해 주세요.\r\n계속하시겠습니까?", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if(save())
                            {
                                Cmf._needToExit = true;
                                _activity.finish();
                            }
                        }
                    },
                    null
                    );
        }
    }

    public void OnItemSelected(int position)
    {
        super.OnItemSelected(position);
    }

    public boolean OnKey(String keycode)
    {
        // A false from the base class stops handling and is returned; every other path returns
        // true.
        if(super.OnKey(keycode) == false) return false;
        if (keycode.equals("저장")) {
            if(save()) {
                _activity.finish();
            }
        }
        else if (keycode.equals("종료")) {
            _activity.finish();
        }
        else if(keycode.equals("서버변경"))
        {
            Cmf.confirm("서버변경을 위해 프로그램을 종료합니다.\r\n종료된 후 재시작해주세요.\r\n계속하시겠습니까?",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Clears app_name and server_address in the local store before
                            // exiting, so both are empty when next read.
                            _db.set("app_name", "");
                            _db.set("server_address", "");
                            Cmf._needToExit = true;
                            _activity.finish();
                        }
                    }, null);
        }
        else if(keycode.equals("프린터 검색"))
        {
            // On a successful connection the chosen address is saved and the settings are reloaded
            // and redisplayed, so later prints use this device.
            Printer.searchPrinter(new Printer.Listener() {
                public void onSuccess(String address) {
                    set("printer_address", address);
                    save();
                    Cmf.getSettings();
                    set(Cmf._settings);
                }
            });
        }
        else if(keycode.equals("프린터 테스트"))
        {
            try {
                // Passes this screen's controls, so layout fields whose alias matches a control
                // print its current value.
                JSONObject jsn = (JSONObject)Ajax.jsn("layout/settings/print_test.jsn", _db);
                Printer.printJSN(jsn, _controls);
            }
            catch (Exception ex) {
                Cmf.toast(ex.toString());
            }
        }
        else if(keycode.equals("ENTER"))
        {
            // ENTER moves to the next field; when next() returns false, the screen saves.
            if(!next()) OnKey("저장");
        }
        return true;
    }


    @Override
    public void OnPause()
    {
        super.OnPause();
        // Reloads Cmf._settings when the screen pauses.
        Cmf.getSettings();
    }

    @Override
    public void OnExit()
    {
        // Drops the Bluetooth connection when leaving settings.
        Printer.close();
        super.OnExit();
    }


    public void OnActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            // Bluetooth device chosen
            case 1:
                // With no result data or no active operation, the search is abandoned and the
                // loading counter reset.
                if(data == null || Printer._mhtOperation == null)
                {
                    Cmf.__loading = 0;
                    break;
                }
                Printer._mhtOperation.open(data);

                break;
            // Bluetooth enable request answered
            case 2:
                if(resultCode != Activity.RESULT_OK)
                {
                    Cmf.toast("블루투스가 비활성화 되어있습니다");
                    Cmf.__loading = 0;
                    break;
                }

                // Once Bluetooth has been enabled, the device chooser is shown again.
                if(Printer._mhtOperation != null) Printer._mhtOperation.chooseDevice();
                break;
        }

        super.OnActivityResult(requestCode, resultCode, data);
    }
}

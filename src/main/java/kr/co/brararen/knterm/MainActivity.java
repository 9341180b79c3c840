/*
 * Launch screen that asks for missing runtime permissions, then makes sure a server address is
 * stored before handing over to the login screen. onCreate sends one grouped permission request
 * and, on Android 8.0 and later, may open the settings screen for installing unknown apps.
 * onResume waits 300 ms, opens the DBManager and calls CheckServer. CheckServer loops through
 * prompt, background check and save until a valid address is stored or the user cancels, then
 * loads settings, starts Login and finishes this activity. _db and Cmf._context are set only by
 * the delayed step in onResume, so CheckServer depends on that step having run.
 */
package kr.co.brararen.knterm;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
	/**
	 * Null until the delayed step in onResume creates it; CheckServer reads it without checking.
	 */
	public DBManager _db = null;

	/**
	 * Request Permission Code 100 : CAMERA, 101 : WRITE_EXTERNAL_STORAGE,
	 * 102 : READ_EXTERNAL_STORAGE, 103 : INTERNET, 104 : BLUETOOTH_ADMIN,
	 * 105 : ACCESS_FINE_LOCATION, 106 : ACCESS_COARSE_LOCATION,
	 * 107 : the missing ones of 101 to 106 together
	 **/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launch_screen);
		
		// Stored in Cmf, where other code can reach this activity statically.
		Cmf._mainActivity =  this;
		/**
		 * Runtime permission check
		 **/
		try{
			// The missing permissions are asked for together, with code 107, and nothing waits
			// for the answers: a wait here would keep the permission dialog from being answered.
			ArrayList<String> missing = new ArrayList<>();
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	            missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	        }
			
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	            missing.add(Manifest.permission.READ_EXTERNAL_STORAGE);
	        }
			
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
	            missing.add(Manifest.permission.INTERNET);
	        }
			
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
	            missing.add(Manifest.permission.BLUETOOTH_ADMIN);
	        }
			
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	            missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
	        }
			
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	            missing.add(Manifest.permission.ACCESS_COARSE_LOCATION);
	        }
			
			if (missing.size() > 0) {
				ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 107);
			}
			
			// On API 26 and later, if the app may not install packages, the user is sent to this
			// app's unknown-sources settings. The 103 here is an activity result code, separate
			// from the permission request codes handled in onRequestPermissionsResult.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			  if (!getPackageManager().canRequestPackageInstalls()) {
			    startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())), 103);
			    return;
			  }
			}
			
		} catch (Exception e) { e.printStackTrace();}
		
	}
    
	/**
	 * The recursion ends only when server_address is non-empty or the user cancels; each empty or
	 * failed entry calls CheckServer again and reopens the prompt.
	 */
	public void CheckServer() {
		if (_db.get("server_address").length() == 0) {
			Cmf.prompt("서버 주소를 입력해주세요.", 
					"pos.server.example:9000/term",
					new Cmf.Listener() {
						@Override
						public void OnOK(String value) {
							// An empty entry reopens the prompt without any network call.
							if (value.length() == 0) {
								CheckServer();
								return;
							}
							
							Background task = new Background(new Background.Listener() {
								@Override public String onBackground(String... args) {
									String result = Cmf.ajax("http://" + args[0] + "/common/direct.jsp", "query=title");
									// Only a reply that starts with @ counts as valid; for @Shop
									// the stored app_name is Shop. A null reply or any other text
									// fails.
									if (result != null && result.indexOf('@') == 0) {
										_db.set("app_name", result.substring(1));
					    			} else {
					    				Cmf._lastMessage = "유효한 서버 주소가 아닙니다.";
										return null;
					    			}
									// Returning the address signals success; null sends onFinished
									// down the failure path.
									return args[0];
								}
								@Override public void onFinished(String obj) {
									if (obj == null) {
										Cmf.toastLastMessage();
										CheckServer();
										return;
				    				}
				    				// Saving the address makes the next CheckServer call take the
				    				// else branch.
				    				_db.set("server_address", obj);
				    				CheckServer();
								}
							});
							task.execute(value);
								
							
						}
					},
					new DialogInterface.OnClickListener() {
		
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancelling closes the activity without storing anything.
							finish();
						}
					}
					);
		} else {
			// Settings are loaded before Login starts, and finish keeps this screen from staying
			// under Login.
			Cmf.getSettings();
			Cmf.startActivity(Cmf._context, "KNTerm", "kr.co.brararen.knterm.Login", false);
			finish();
		}
	}
	

	@Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // A denied permission is requested again at once. ACCESS_COARSE_LOCATION (106) and the
        // request of onCreate (107) have no case here, so they are not requested again from this
        // method.
        switch (requestCode) {
            case 100: {
                // Only the first result is checked, and an empty grantResults array counts as a
                // denial, so the permission is asked for again.
                if (!(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                            100);
                }
                break;
            }
            case 101: {
                if (!(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            101);
                }
                break;
            }
            case 102: {
                if (!(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    	102);
                }
                break;
            }
            case 103: {
                if (!(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET},
                        103);
                }
                break;
            }
            case 104: {
                if (!(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_ADMIN},
                    104);
                }
                break;
            }
            case 105: {
                if (!(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        105);
                }
                break;
            }
        }
    }
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		final MainActivity activity = this;
		
		// The handler runs the block on this thread's looper after 300 ms. Because this is
		// onResume, it runs again each time the activity comes back, for example from the settings
		// screen, and creates a new DBManager each time.
		Handler hd = new Handler();
		hd.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				Cmf._context = activity;
				_db = new DBManager(activity);
				// IF NOT EXISTS lets this run on every resume without error; code is the primary
				// key, so each code holds one value.
				_db.execute("CREATE TABLE IF NOT EXISTS cookie ( code text PRIMARY KEY not null,  value text not null);");
				CheckServer();
			}
		}, 300); ///300ms delay
		
	}
}

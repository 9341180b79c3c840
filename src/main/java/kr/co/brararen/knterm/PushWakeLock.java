/*
 * Keeps one process-wide wake lock that wakes and brightens the screen until releaseCpuLock is
 * called. Acquiring does nothing while a lock is already held, and releasing clears the field so
 * the next acquire creates a fresh lock.
 */
package kr.co.brararen.knterm;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public class PushWakeLock {

	private static android.os.PowerManager.WakeLock sCpuWakeLock;
	private static KeyguardManager.KeyguardLock mKeyguardLock;

	private static boolean isScreenLock;
	static void acquireCpuWakeLock(Context context) {

		Log.e("PushWakeLock", "Acquiring cpu wake lock");
		if (sCpuWakeLock != null) {
			return;
		}

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		sCpuWakeLock = pm.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
						PowerManager.ACQUIRE_CAUSES_WAKEUP |
						PowerManager.ON_AFTER_RELEASE, "WSS");

		// Blocks the caller for 100 ms after acquiring, and ignores any interrupt.
		sCpuWakeLock.acquire();
		try {Thread.sleep(100);
        }catch(Exception ex){}
	}

	static void releaseCpuLock() {

		Log.e("PushWakeLock", "Releasing cpu wake lock");
		if (sCpuWakeLock != null) {
			sCpuWakeLock.release();
			sCpuWakeLock = null;
		}
	}

}

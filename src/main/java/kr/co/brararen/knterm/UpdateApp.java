/*
 * Checks for a newer app file and installs it in two Background steps. TryUpdate sends a HEAD
 * request and, when the file is newer, asks the user. download then fetches the file and opens the
 * package installer on it through a FileProvider URI. In each step the network work runs in
 * onBackground and its outcome is handled in onFinished.
 */
package kr.co.brararen.knterm;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Self-update: when the server's app file is newer than this install, it asks, downloads the file
 * into sdcard/download/ (resuming a partial one) and hands it to the package installer.
 */
public class UpdateApp {
    public static final String FILE = "KNTerm.apk";

    public static void TryUpdate(final Activity activity) {
        final String url = "http://" + Cmf.gets("server_address") + "/" + FILE;
        new Background(new Background.Listener() {
            @Override
            public String onBackground(String... args) {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // HEAD returns only the headers, which is enough to read Last-Modified without
                    // transferring the file.
                    conn.setRequestMethod("HEAD");
                    conn.setConnectTimeout(5000);
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                    // The file counts as newer only when Last-Modified, in epoch milliseconds, is
                    // after Cmf.getUpdateTime; a missing header reads as 0.
                    return conn.getLastModified() > Cmf.getUpdateTime().getTime() ? url : null;
                } catch (Exception ex) {
                    return null;
                }
            }

            @Override
            public void onFinished(String newer) {
                if (newer == null) return;
                Cmf.confirm("새 버전이 있습니다.\r\n업데이트하시겠습니까?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        download(activity, url);
                    }
                }, null);
            }
        }).execute();
    }

    static void download(final Activity activity, final String url) {
        new Background(new Background.Listener() {
            @Override
            public String onBackground(String... args) {
                // The target directory has to exist before Cmf.download writes into it; mkdirs
                // does nothing when it is already there.
                new File("sdcard/download").mkdirs();
                return Cmf.download(url, FILE) ? FILE : null;
            }

            @Override
            public void onFinished(String file) {
                if (file == null) {
                    Cmf.toast("업데이트 파일을 받지 못했습니다.");
                    return;
                }
                // The installer opens a content URI rather than the app's file path, so the file
                // is exposed under the app's FileProvider authority, the package name plus
                // .fileprovider.
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider",
                        new File("sdcard/download/" + file).getAbsoluteFile());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                // The read grant lets the installer open that URI, and NEW_TASK starts it in a
                // task of its own.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        }).execute();
    }
}

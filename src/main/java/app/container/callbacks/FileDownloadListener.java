/*
 * Turns a WebView download event into a DownloadManager request. onDownloadStart derives a file
 * name, then copies the page's cookies for that URL and the WebView's user agent onto the request.
 * It saves the file under the public Downloads folder and enqueues the request through the
 * activity's system service. The listener keeps only the activity it was built with.
 */
package app.container.callbacks;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import com.gartelio.volunteer.AppContainerActivity;

/**
 * Hands a download from the WebView to the system's DownloadManager, with the page's cookies and
 * user agent, since the portal's files sit behind its login.
 */
public class FileDownloadListener implements DownloadListener {

    public final AppContainerActivity activity;
    public FileDownloadListener(AppContainerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // guessFileName prefers the name in Content-Disposition, so attachment;
        // filename="schedule.pdf" yields schedule.pdf, which becomes both the notification title
        // and the destination name.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimetype);
        request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
        request.addRequestHeader("User-Agent", userAgent);
        request.setTitle(fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.enqueue(request);
    }
}

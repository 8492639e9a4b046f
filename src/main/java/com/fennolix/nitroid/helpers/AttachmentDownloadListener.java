/*
 * Receives WebView download-start callbacks and ignores every one, so nothing is fetched when a
 * download begins.
 */
package com.fennolix.nitroid.helpers;

import android.webkit.DownloadListener;

public class AttachmentDownloadListener implements DownloadListener {
    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype,
                                long contentLength)
    {
    }
	}

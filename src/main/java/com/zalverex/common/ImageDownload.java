/*
 * Forwards to FileUtil.download, so all instances share its three loader threads and its
 * view-to-URL map.
 */
package com.zalverex.common;

import android.widget.ImageView;

/**
 * Loads images into list rows off the UI thread, through the image cache. A recycled row shows
 * only the image last asked for it.
 */
public class ImageDownload {

	public void download(ImageView iv, String url) {
		FileUtil.download(iv, url);
	}
}

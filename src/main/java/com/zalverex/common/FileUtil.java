/*
 * Keeps the app's folders under the external storage root and loads images through a disk cache
 * keyed by URL path. image_get_cache maps a URL to a cache file, which fetch fills when it is
 * absent. The file is then decoded with power-of-two sampling and posted back to its view, where
 * the shared wanted map decides whether the result is still current. Upload copies are shrunk and
 * written as JPEG into the upload folder.
 */
package com.zalverex.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's folders on external storage, the image cache and the image helpers.
 */
public class FileUtil {

	public static String DATA_PATH;
	public static String down;
	public static String upload;
	private static String cache;

	static {
		set_paths();
	}

	private static void set_paths() {
		DATA_PATH = Environment.getExternalStorageDirectory().getPath() + "/qlv77_love/";
		down = DATA_PATH + "down/";
		upload = DATA_PATH + "upload/";
		cache = DATA_PATH + "cache/";
	}

	public static void create_dir() {
		// Paths are recomputed before creating, so the folders follow the current external storage
		// root.
		set_paths();
		for (String dir : new String[] { DATA_PATH, down, upload, cache }) {
			new File(dir).mkdirs();
		}
	}

	/** Empties the image cache. */
	public static void clear() {
		// del_files removes the cache folder itself as well, so it is made again.
		del_files(cache);
		new File(cache).mkdirs();
	}

	public static boolean del_files(String path) {
		File file = new File(path);
		// Null for a plain file or an unreadable folder. Children go first because a folder must
		// be empty to be deleted, and only the result for path itself is returned.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				del_files(child.getPath());
			}
		}
		return file.delete();
	}

	/** The cache file of an image URL, whatever its host or encoding. */
	public static String image_get_cache(String url) {
		// Drops scheme and host, so the same path from any host, or a relative URL, maps to one
		// file; a malformed escape keeps the encoded path.
		String path = url.replaceFirst("^[a-zA-Z]+://[^/]*", "");
		try {
			path = URLDecoder.decode(path, "UTF-8");
		} catch (Exception e) {
		}
		return cache + Base.MD5(path);
	}

	public static String image_get_cache_nonull(String url) {
		String path = image_get_cache(url);
		// Null when the image is not cached yet.
		return new File(path).exists() ? path : null;
	}

	public static File image_get(String url) {
		return new File(image_get_cache(url));
	}

	public static boolean is_local(String path) {
		return !Base.isEmpty(path) && !path.contains("://") && new File(path).isFile();
	}

	public static Bitmap image_bitmap(String path) {
		return image_bitmap(path, 2000, 2000);
	}

	/** Decodes the file at the largest power-of-two step that fits within max_w x max_h. */
	public static Bitmap image_bitmap(String path, int max_w, int max_h) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = 1;
			// For 4000x3000 into 2000x2000: 4000/1 exceeds 2000, so 2 is tried, 2000x1500 fits,
			// and the sample is 2. An unreadable file leaves the loop at once and decodes to null.
			while (options.outWidth / options.inSampleSize > max_w || options.outHeight / options.inSampleSize > max_h) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(path, options);
		} catch (Throwable e) {
			return null;
		}
	}

	public static Bitmap image_bitmap(int resource_id) {
		return BitmapFactory.decodeResource(MyApp.app.getResources(), resource_id);
	}

	public static Bitmap image_bitmap_thumbnail(String path) {
		return image_bitmap(path, 200, 200);
	}

	public static Bitmap image_resize(Bitmap bm, int w, int h) {
		// Each side is kept at least 1 because createScaledBitmap refuses a zero size.
		return Bitmap.createScaledBitmap(bm, Math.max(w, 1), Math.max(h, 1), true);
	}

	public static Bitmap image_rotate(Bitmap bm, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
	}

	public static boolean image_save(Bitmap bm, String path) {
		try {
			OutputStream out = new FileOutputStream(path);
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The last URL asked for each view: only its image may be shown there. */
	private static final Map<ImageView, String> wanted = new WeakHashMap<ImageView, String>();
	/**
	 * At most three loads run at once; further ones queue.
	 */
	private static final ExecutorService loaders = Executors.newFixedThreadPool(3);

	public static void image_show(ImageView iv, int resource_id) {
		synchronized (wanted) {
			// Dropping the entry stops a load still running for this view from replacing the
			// resource image.
			wanted.remove(iv);
		}
		iv.setImageResource(resource_id);
	}

	/** Loads an image URL, relative to the site or absolute, into the view through the cache. */
	public static void download(final ImageView iv, final String url) {
		if (Base.isEmpty(url)) {
			return;
		}
		synchronized (wanted) {
			// Recorded before the load starts, so a later call for the same view makes this call's
			// result be dropped.
			wanted.put(iv, url);
		}
		loaders.execute(new Runnable() {
			public void run() {
				final Bitmap bm = image_bitmap(fetch(url));
				MyApp.ui_handler.post(new Runnable() {
					public void run() {
						synchronized (wanted) {
							// A failed decode, or a view that now wants another URL, leaves the
							// view untouched.
							if (bm == null || !url.equals(wanted.get(iv))) {
								return;
							}
						}
						iv.setImageBitmap(bm);
					}
				});
			}
		});
	}

	/** The cache file of the URL, downloaded first when it is not there. */
	private static String fetch(String url) {
		if (is_local(url)) {
			return url;
		}
		String target = image_get_cache(url);
		if (new File(target).exists()) {
			return target;
		}
		new File(cache).mkdirs();
		// target is returned whether or not the file now exists; image_bitmap then yields null.
		new DataProgress().down(url, target);
		return target;
	}

	/** The size that fits max_w wide, keeping the aspect ratio. */
	public static int[] getImgWidthHeight(int w, int h, int max_w, double d) {
		// A width of 0 or less is returned unchanged, avoiding a division by zero.
		if (w <= 0) {
			return new int[] { w, h };
		}
		// 400x300 at 200 wide gives 200x150; smaller images are scaled up too.
		return new int[] { max_w, (int) (1.0 * max_w / w * h) };
	}

	public static int[] getImgWidthHeight(Bitmap bm, int max_w, double d) {
		return getImgWidthHeight(bm.getWidth(), bm.getHeight(), max_w, d);
	}

	public static String file_name(String path) {
		// A path with no slash gives the whole string, as lastIndexOf returns -1.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static long file_length(String path) {
		return new File(path).length();
	}

	public static String file_size(String path) {
		long size = file_length(path);
		if (size < 1024) {
			return size + "B";
		}
		if (size < 1024 * 1024) {
			// 1536 bytes gives 1.5KB.
			return String.format("%.1fKB", size / 1024.0);
		}
		return String.format("%.1fMB", size / 1024.0 / 1024.0);
	}

	public static String file_metadata(String path) {
		return file_size(path) + "  " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(new File(path).lastModified()));
	}

	/**
	 * A JPEG copy of the image within max_w x max_h for upload, or the file itself when it fits;
	 * "" when it cannot be read.
	 */
	public static String WriteFileEx(Context context, String src, int max_w, int max_h, int x) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return "";
		}
		if (options.outWidth <= max_w && options.outHeight <= max_h) {
			return src;
		}
		// Decoding at twice the box keeps memory low while leaving detail for the exact resize.
		// For 4000x3000 into 800x800: sample 4 gives 1000x750, then scale 0.8 gives 800x600.
		Bitmap bm = image_bitmap(src, max_w * 2, max_h * 2);
		if (bm == null) {
			return "";
		}
		double scale = Math.min(1.0 * max_w / bm.getWidth(), 1.0 * max_h / bm.getHeight());
		if (scale < 1) {
			bm = image_resize(bm, (int) (bm.getWidth() * scale), (int) (bm.getHeight() * scale));
		}
		new File(upload).mkdirs();
		// A random name keeps each upload copy apart.
		String target = upload + "up_" + Base.uuid() + ".jpg";
		return image_save(bm, target) ? target : "";
	}

	/** The power-of-two sample size that keeps the decoded image within max_pixels. */
	public static int computeSampleSize(BitmapFactory.Options options, int min_side, int max_pixels) {
		int sample = 1;
		// long keeps the pixel product from overflowing int, and a max_pixels of 0 or less leaves
		// the sample at 1. For 4000x3000 with 1000000: a sample of 2 still gives 3000000 pixels,
		// while 4 gives 750000.
		long w = options.outWidth, h = options.outHeight;
		while (max_pixels > 0 && (w / sample) * (h / sample) > max_pixels) {
			sample *= 2;
		}
		return sample;
	}
}

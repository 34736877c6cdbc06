/*
 * Provides static helpers that open the app's social page and the publisher's store listing, email
 * an app recommendation with an attached asset image, and share a composed screenshot. The sharing
 * paths put a content URI built from PrivateFileProvider.AUTHORITY and a file name into
 * ACTION_SEND intents, so the named file must already sit in the app's private files folder.
 * copyAssetToFile writes that file for TellaFriend and TakeScreenShot writes it for
 * ShareScreenShot, which calls it first. Each launcher sets FLAG_ACTIVITY_NEW_TASK so it can start
 * from a non-activity context.
 */
package com.zenlator.utility;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper methods for sharing the app and its screenshots.
 */

public final class ShareLib {

	/**
	 * The app deep link is tried first; when no installed activity handles it, the resulting
	 * ActivityNotFoundException sends the user to the web page instead.
	 */
	public static void LikeUsFacebook(Context c) {
		appInstalledOrNot(c, "com.facebook.android");
		appInstalledOrNot(c, "com.facebook.katana");

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.setData(Uri.parse("fb://page/100000000000000"));
		try {
			c.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Intent in = new Intent(Intent.ACTION_VIEW);
			in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			in.setData(Uri.parse("https://www.facebook.com/sampleapps"));
			c.startActivity(in);
		}

	}

	/**
	 * This Method is use to tell a friend about App
	 * 
	 * @param c
	 *            Application's Context.
	 */
	public static void TellaFriend(Context c, String appName) {

		PackageInfo pInfo = getPackageInfo(c);
		getApplicationInfo(c);
		// The asset name comes from the app name with spaces turned to underscores plus ".jpg",
		// e.g. "My Quiz" gives "My_Quiz.jpg"; the same string is the source asset, the private
		// file name and the last segment of the content URI, so all three must match.
		String imageName = appName.replace(" ", "_") + ".jpg";
		try {
			// A failed copy is only logged, and the email is still built with the attachment URI.
			ShareLib.copyAssetToFile(c, imageName, imageName);
		} catch (IOException e) {
			e.printStackTrace();
		}

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		emailIntent.setType("text/html");
		emailIntent.putExtra(
				android.content.Intent.EXTRA_EMAIL,
				new String[] { "" });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, appName + " for Android");
		Uri u = Uri.parse("content://" + PrivateFileProvider.AUTHORITY + "/"
				+ imageName);
		emailIntent.putExtra(Intent.EXTRA_STREAM, u);
		String appLink = "<p><a href='https://play.google.com/store/apps/details?id="
				+ pInfo.packageName + "'>" + appName + "</a> for Android</p>";
		String ImageHTML = "<p><a href='https://play.google.com/store/apps/details?id="
						+ pInfo.packageName
						+ "'><img src='http://apps.example/sites/default/files/"
						+ pInfo.packageName + ".jpg'></a></p>";
		// Html.fromHtml turns the markup into a Spanned so receiving apps can keep the links.
		emailIntent
				.putExtra(
						android.content.Intent.EXTRA_TEXT,
						Html.fromHtml("<p>Check out this application on the Google Play Store</p>"
								+ appLink + ImageHTML));

		// The chooser lets the user pick a mail app; when none can take the intent a short toast
		// is shown instead of crashing.
		try {
			c.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(c, "There are no email clients installed.",
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * This Method opens the publisher's app list in Google Play Store.
	 * 
	 * @param c
	 *            Application's Context.
	 */

	public static void ZenlatorApps(Context c) {
		Intent viewIntent = new Intent(Intent.ACTION_VIEW);
		viewIntent.setData(Uri.parse("market://search?q=pub:SampleApps"));
		viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The store app scheme is tried first; on failure the same intent is reused with a web
		// URL, so its flags carry over.
		try {
			c.startActivity(viewIntent);
		} catch (ActivityNotFoundException e) {
			viewIntent.setData(Uri
					.parse("https://play.google.com/store/apps/developer?id=SampleApps"));
			c.startActivity(viewIntent);
		}
	}

	/**
	 * Get Package information
	 * 
	 * @param c
	 *            Context
	 * @return PackageInfo
	 */
	public static PackageInfo getPackageInfo(Context c) {
		// Returns null after logging when the package manager reports NameNotFoundException;
		// callers read packageName from the result directly.
		PackageInfo pInfo = null;
		try {
			pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pInfo;
	}

	public static ApplicationInfo getApplicationInfo(Context c) {
		ApplicationInfo appInfo = null;
		try {
			appInfo = c.getPackageManager().getApplicationInfo(
					c.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appInfo;
	}

	public static void copyAssetToFile(Context c, String src,
			String dst) throws IOException {

		File file = new File(dst);

		// The copy only runs when no file with that name exists, so an earlier copy is kept.
		if (file.exists() == false) {

			AssetManager assetManager = c.getAssets();

			InputStream in;
			OutputStream out;

			try {
				assetManager.list("");
			} catch (IOException e) {
				Log.e("tag", e.getMessage() + " " + src);
			}

			// Any exception while opening or copying is logged and swallowed, so callers seldom
			// see the declared IOException.
			try {
				in = assetManager.open(src);
				out = c.openFileOutput(dst, Context.MODE_PRIVATE);
				copyFile(in, out);
				in.close();
				out.flush();
				out.close();
			} catch (Exception e) {
				Log.e("tag", e.getMessage());
			}

		}

	}

	public static void copyFile(InputStream in, OutputStream out)
			throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		// Copies in 1024-byte chunks until read returns -1, writing only the bytes actually read
		// so a short last chunk is not padded; neither stream is closed here, so the caller owns
		// them.
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * This Method use to check app exist or not on device
	 * 
	 * @param c
	 *            Application's Context.
	 */
	public static boolean appInstalledOrNot(Context c, String uri) {
		PackageManager pm = c.getPackageManager();
		boolean app_installed = false;
		try {
			// NameNotFoundException is the only signal of absence: the package counts as installed
			// exactly when the lookup returns.
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	/**
	 * This Method is use to Share Screen Shot of App
	 * 
	 * @param c
	 *            Application's Context.
	 */

	public static void ShareScreenShot(Context c, String appName,
			String title, View view, String headerColor) {

		PackageInfo pInfo = ShareLib.getPackageInfo(c);
		ShareLib.TakeScreenShot(c, view, headerColor);
		// Must be the same file TakeScreenShot writes in the files folder, and it is read only
		// after that call returns; PrivateFileProvider serves it to the receiving app.
		final Uri u = Uri.parse("content://" + PrivateFileProvider.AUTHORITY + "/ScreenShot.png");

		String appLink = "<p>Shared using " + appName
				+ " for Android.</p>";
		String ImageHTML = "<p><a href='https://play.google.com/store/apps/details?id="
				+ pInfo.packageName
				+ "'>" + appName + "</a> availalbe free from Google Play Store.</p>";
		Spanned s = Html.fromHtml(appLink + ImageHTML);

		final Intent shareIntent = new Intent(Intent.ACTION_SEND);

		// The MIME type matches the PNG that TakeScreenShot writes.
		shareIntent.setType("image/*");

		shareIntent.putExtra(Intent.EXTRA_SUBJECT, title + " - "
				+ appName);
		shareIntent.putExtra(Intent.EXTRA_TEXT, s);

		shareIntent.putExtra(Intent.EXTRA_STREAM, u);

		// When no app accepts the share, the exception is ignored and nothing is shown to the
		// user.
		try {

			c.startActivity(shareIntent);

		} catch (android.content.ActivityNotFoundException ex) {
		}
	}

	@SuppressWarnings("deprecation")
	/**
	 * This Method is use to Take Screen Shot of App
	 * 
	 * @param c
	 *            Application's Context.
	 */
	public static boolean TakeScreenShot(Context c, View view, String headerColorRGB) {
		// Builds one image: a header band at the top, the view's drawing cache below it, and a
		// 5-pixel gradient strip along the bottom edge; it is stored as ScreenShot.png and the
		// method returns false on any write failure.
		PackageInfo pInfo = ShareLib.getPackageInfo(c);
		ByteArrayOutputStream ImageStream = new ByteArrayOutputStream();

		Bitmap TakeScreenImage;
		Bitmap ComboImage;
		Bitmap HeaderImage;
		
		Resources r = c.getResources();
		// getDrawable returns 0 when no drawable has that name; decodeResource then yields null
		// and the drawn gradient header below is used.
		HeaderImage = BitmapFactory.decodeResource(r,
				getDrawable(c, "header_img"));
		
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		int width = dm.widthPixels;
		if(headerColorRGB == null)
		{
			headerColorRGB = "#B3CD4A";
		}

		// The header is 100 px high without an image, else the image's height; e.g. a 1080x1800
		// view with no header image gives a 1080x1900 bitmap.
		int HeaderHeight = 100;
		if (HeaderImage != null) {

			HeaderHeight = HeaderImage.getHeight();
		}

		// The drawing cache must be enabled before getDrawingCache returns the view's rendered
		// bitmap.
		view.setDrawingCacheEnabled(true);
		TakeScreenImage = view.getDrawingCache(true);

		ComboImage = Bitmap.createBitmap(TakeScreenImage.getWidth(),
				TakeScreenImage.getHeight() + HeaderHeight,
				Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas(ComboImage);
		canvas.drawColor(Color.WHITE);
		if (HeaderImage != null) {
			canvas.drawBitmap(HeaderImage, 0, 0, null);
		} else {

			Paint paint = new Paint();
			// A horizontal gradient runs from the header colour at x = 0 to white at screen width;
			// drawPaint fills the whole canvas, but the view drawn later covers everything below
			// the header.
			paint.setShader(new LinearGradient(0, 0, width, 0, Color
					.parseColor(headerColorRGB), Color.WHITE, Shader.TileMode.REPEAT));
			canvas.drawPaint(paint);
			// App Image
			Drawable icon = null;
			try {
				icon = c.getPackageManager().getApplicationIcon(
						pInfo.packageName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if (icon != null) {
				// Any kind of icon (bitmap, vector or adaptive) is drawn 80 px square at (10, 10).
				icon.setBounds(10, 10, 90, 90);
				icon.draw(canvas);
			}
			// Logo Text
			Paint paint2 = new Paint();
			paint2.setColor(Color.BLACK);
			paint2.setTextSize(40);
			paint2.setFlags(Paint.ANTI_ALIAS_FLAG);
			canvas.drawText("Urdu News", 100, 45, paint2);
			paint2.setTextSize(24);
			canvas.drawText("For Android by SampleApps", 100, 75, paint2);

		}

		// The view image starts at y = HeaderHeight so it sits directly beneath the header.
		canvas.drawBitmap(TakeScreenImage, 0, HeaderHeight, null);

		// thin gradient line under the screenshot
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		// The shader fades from transparent at y = 0 to the header colour at y = 10 and repeats;
		// the rectangle covers the last 5 rows, e.g. rows 1895 to 1900 for a 1800-px view under a
		// 100-px header.
		paint.setShader(new LinearGradient(width, 0, width, 10, Color.TRANSPARENT, Color.parseColor(headerColorRGB), Shader.TileMode.REPEAT));
		canvas.drawRect(0, TakeScreenImage.getHeight() + HeaderHeight - 5,
				width, TakeScreenImage.getHeight() + HeaderHeight , paint);
		
		// The bitmap is compressed into memory first, then copied into the file; PNG is lossless,
		// so the quality argument has no effect.
		ComboImage.compress(Bitmap.CompressFormat.PNG, 50, ImageStream);
		// Create a media file name

		File f = new File(c.getFilesDir(), "ScreenShot.png");

		// Any earlier screenshot is deleted so the share always sends the newest image.
		if (f.exists()) {
			f.delete();
		}

		InputStream in = new ByteArrayInputStream(ImageStream.toByteArray());

		OutputStream out = null;
		try {
			out = new FileOutputStream(f);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return false;
		}

		byte[] buffer = new byte[1024];
		int read;
		try {
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// The finally block closes both streams; a close failure also makes the method return
			// false.
			try {
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

		}

		return true;
	}

	/**
	 * Maps a drawable name to its resource id; both an unknown name, which getIdentifier reports
	 * as 0, and any exception end in 0, so callers treat 0 as "not found".
	 */
	public static int getDrawable(Context c, String resource_name) {
		try {
			Resources resources = c.getResources();
			final int resourceId = resources.getIdentifier(resource_name,
					"drawable", c.getPackageName());
			if (resourceId != 0) {
				return resourceId;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}
}

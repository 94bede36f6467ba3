package com.belverex.app.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.apache.commons.io.IOUtils;

public class BitmapHelper {

	/**
	 * Target length in pixels of the shorter side after scaleBitmapFile.
	 */
	public static final int SHORTER_SIDE = 500;

	/**
	 * Scales bitmap so that its shorter side matches the SHORTER_SIDE constant.
	 * @param file Bitmap file
	 * @return Returns true if the scaled image replaced the original file.
	 */
	public static boolean scaleBitmapFile(File file) {
		if (file.exists()) {
			String filePath = file.getAbsolutePath();
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			// Retrieve bitmap's dimensions
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
			// are decoded.
			BitmapFactory.decodeFile(filePath, options);
			int actualWidth = options.outWidth;
			int actualHeight = options.outHeight;
			
			// Compute scaled dimensions
			int inSampleSize;
			float newHeight, newWidth;
			if (actualWidth >= actualHeight) {
				// Integer division runs before Math.round, so the sample size is truncated: a
				// 1800x1200 image gives 1200 / 500 = 2. Images under 500 pixels give 0, which
				// decodes at full size.
				inSampleSize = Math.round(actualHeight / SHORTER_SIDE);
				// For 1800x1200 the ratio is 500 / 1200, about 0.417, giving 750x500.
				float ratio = (float) SHORTER_SIDE / actualHeight;
				newHeight = ratio * actualHeight;
				newWidth = ratio * actualWidth;
			} else {
				inSampleSize = Math.round(actualWidth / SHORTER_SIDE);
				float ratio = (float) SHORTER_SIDE / actualWidth;
				newHeight = ratio * actualHeight;
				newWidth = ratio * actualWidth;
			}
	        
			// Read in and create final bitmap
			options.inSampleSize = inSampleSize;
			options.inJustDecodeBounds = false;
			Bitmap fileBitmap = BitmapFactory.decodeFile(filePath, options);
			// A file that is no image decodes to null and stays as it is.
			if (fileBitmap == null) {
				return false;
			}
			// The target size comes from the original dimensions, so the output is 750x500 however
			// far the sample shrank the decode.
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(fileBitmap, (int) newWidth, (int) newHeight, true);

			// Save final bitmap
			file.delete();
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(file);
				// Always written as JPEG at quality 100, whatever the input format.
				scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			} catch(FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} finally {
				IOUtils.closeQuietly(out);
			}
			
			return true;
		}
		return false;
	}

	/**
	 * Returns a scaled bitmap.
	 * @param file
	 * @param reqWidth
	 * @param reqHeight
	 * @return Returns a scaled bitmap.
	 */
	public static Bitmap scaledBitmapFromFile(File file,int reqWidth,int reqHeight) {
		// Decodes twice: first for bounds only, then with the computed sample size.
		String filePath = file.getAbsolutePath();

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath,options);

		// Calculate inSampleSize
		options.inSampleSize = calculateSample(options,reqWidth,reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath,options);
	}

	public static int calculateSample(BitmapFactory.Options options,int reqWidth,int reqHeight) {

		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		// Stays 1 when the image already fits; otherwise a rounded ratio, e.g. height 2000 with
		// reqHeight 500 gives 4.
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			if (width > height) {

				// Calculate ratios of height and width to requested height and width
				inSampleSize = Math.round((float)height / (float)reqHeight);
			} else {
				inSampleSize = Math.round((float)width / (float)reqWidth);
			}
		}
		return inSampleSize;
	}

}

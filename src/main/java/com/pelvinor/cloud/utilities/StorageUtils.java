/*
 * Static helpers for SharedPreferences, whole-file text reads and writes, the ref_data.txt JSON,
 * and decoding and saving bitmaps. Most failures are swallowed: readFileToString yields an empty
 * or partial string, the JSON readers return null, and the image helpers print a stack trace or do
 * nothing. getMetaInfoTypes and getEventTypes parse the text that readFileToString returns.
 * compressImageFile ends in saveBitmapAsJpeg, which writes tmp_upload.jpg under the cache
 * directory.
 */
package com.pelvinor.cloud.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelvinor.cloud.base.AppPaths;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.apache.james.mime4j.util.ByteArrayBuffer;

/**
 * A class for storage utilities
 */
public class StorageUtils{
	
	/**
	 * Get the value stored in shared preferences with specified key and file name
	 */
	public static String getPreference(Context context, String key, String file_name)
	{
		// A null context returns the same empty string as a missing key, so callers cannot tell
		// the two cases apart.
		if(context != null)
		{		
			SharedPreferences sharedPreferences = context.getSharedPreferences(file_name, Context.MODE_PRIVATE);			
			return sharedPreferences.getString(key, "");
		}
		return "";
	}
	
	/**
	 * Read the file content into a string, dropping a leading UTF-8 BOM
	 */
	public static String readFileToString(String filePathName)
	{		
		File file = new File(filePathName);		
		StringBuilder retStr = new StringBuilder();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String line;
			boolean isFirstLine = true;
			
			while ((line = br.readLine()) != null) {
				// isFirstLine is cleared only when a mark is removed, so if the first line has
				// none, a later line starting with U+FEFF is trimmed too.
				if (isFirstLine && line.startsWith("\uFEFF")) {
					line = line.substring(1);
					isFirstLine = false;
				}
				// readLine drops line terminators and none are added back, so a file holding a,
				// newline, b comes back as "ab"; JSON still parses, but line breaks are lost.
				retStr.append(line);
			}

		} catch (Exception exp) {			
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (Exception exp) {				
			}
		}
		
		// A missing or unreadable file gives an empty string, or whatever was read before the
		// failure.
		return retStr.toString();
	}
	
	/**
	 * Save a string value with the specified key in the shared preferences file
	 */
	public static void putPreference(Context context, String key, String value, String file_name)
	{	
		if(context != null)
		{
			SharedPreferences sharedPreferences = context.getSharedPreferences(file_name, Context.MODE_PRIVATE);				
			
			SharedPreferences.Editor edit = sharedPreferences.edit();	
			edit.putString(key, value);
			// apply writes to disk asynchronously, but a following getPreference on the same file
			// already sees the new value.
			edit.apply();
		}
	}
	
	/**
	 * write a string into a file
	 */
	public static void writeStringToFile(String filePathName, String strContent)
	{
		FileOutputStream outputStream = null;
		OutputStreamWriter outputStreamWriter = null;
		
		try
		{
			File fileObj = new File(filePathName);
			if(fileObj.exists() == false)
			{
				fileObj.createNewFile();
			}
			
			// Opening without append mode replaces any existing content.
			outputStream = new FileOutputStream(fileObj);
			// Encodes with the platform default charset.
			outputStreamWriter = new OutputStreamWriter(outputStream);
			outputStreamWriter.append(strContent);
		}
		catch(Exception exp) {}
		finally
		{
			try
			{
				// The writer is closed first so its buffered characters are flushed into the
				// stream.
				if(outputStreamWriter != null)
					outputStreamWriter.close();
				
				if(outputStream != null)
					outputStream.close();
			}
			catch(Exception exp) {}
		}
	}
		
	/**
	 * copy a raw resource to a text file
	 */
	public static void copyRawResourceToFile(Context context, int resourceID, String dirPath, String fileName)
	{
		if(context == null)
			return;
		
		InputStream raw_inputStream = null;
		BufferedInputStream bis = null;
		try
		{
			raw_inputStream = context.getResources().openRawResource(resourceID);
			bis = new BufferedInputStream(raw_inputStream);
			
			// Copies one byte at a time into a buffer that grows from an initial capacity of 50.
			ByteArrayBuffer buf = new ByteArrayBuffer(50);
			int result = bis.read();
			while(result != -1) {
				byte b = (byte)result;
				buf.append(b);
				result = bis.read();
			}
			
			String retString = buf.toString();
			// The path is plain concatenation, so dirPath must end with a separator.
			StorageUtils.writeStringToFile(dirPath + fileName, retString);
		}
		catch(Exception exp) {
		
		}
		finally
		{
			try
			{
				if(raw_inputStream != null)
					raw_inputStream.close();
				if(bis != null)
					bis.close();
			}
			catch(Exception exp) {}
		}		
	}
	
	/**
	 * Get supported metadata filter list
	 */
	public static String[] getMetaInfoTypes()
	{
		String strJSONResponse = "";
		strJSONResponse = StorageUtils.readFileToString(AppPaths.filesDir + "ref_data.txt");
		
		String[] retValue = null;
		try
		{
			// A missing ref_data.txt gives an empty string, which fails to parse and makes the
			// result null.
			JSONObject root = new JSONObject(strJSONResponse);
			JSONArray jsonArray = root.getJSONArray("metaInfoType");
			retValue = new String[jsonArray.length()];
			for(int i = 0; i < retValue.length; ++i)
			{
				// Every element must be an object with a string code; a single bad element makes
				// the whole result null.
				retValue[i] = jsonArray.getJSONObject(i).getString("code");				
			}
		}
		catch (JSONException e) {
			retValue = null;
		}
		
		return retValue;
	}
	
	/**
	 * Downsample an image by a power-of-two factor, rotate it and save it as tmp_upload.jpg in the cache directory
	 */
	public static void compressImageFile(String imagePathName, int rotation, int overSizeMax) 
	{
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the image size and allocates no pixels.
			options.inJustDecodeBounds = true;
			FileInputStream fis = new FileInputStream(new File(imagePathName));
			BitmapFactory.decodeStream(fis, null, options);
			fis.close();
			
			int scale = 1;
			// The scale is 2 raised to the rounded log base 2 of the size ratio. A 4000-pixel side
			// with overSizeMax 1000 gives ratio 0.25, exponent 2, scale 4 and a 1000-pixel result.
			// A 1400-pixel side gives ratio 0.714 and exponent 0.49, which rounds to 0, so scale
			// is 1 and the image stays above the limit.
			if (options.outHeight > overSizeMax || options.outWidth > overSizeMax) {
				scale = (int)Math.pow(2, (int) Math.round(Math.log(overSizeMax / 
					   (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
			}
			
			options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			fis = new FileInputStream(new File(imagePathName));
			Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options);
			fis.close();

			// createBitmap returns a new bitmap, so the source is recycled and replaced; a
			// rotation of 0 or less skips this step.
			if (rotation > 0 && bitmap != null) {
				Matrix matrix = new Matrix();
				matrix.postRotate(rotation);
				Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
				bitmap.recycle();
				bitmap = rotatedBitmap;
			}			
			
			// If decoding returned null, the exception from compress is swallowed inside
			// saveBitmapAsJpeg and no file is written.
			StorageUtils.saveBitmapAsJpeg(bitmap, AppPaths.cacheDir+ "tmp_upload.jpg");

			
		} catch (IOException e) {
			e.printStackTrace();

		}
	}
	
	/**
	 * Returns the evntType array from ref_data.txt, or null after printing the stack trace when
	 * the file is missing or the key is absent.
	 */
	public static JSONArray getEventTypes()
	{
		String strJSONResponse = "";
		strJSONResponse = StorageUtils.readFileToString(AppPaths.filesDir + "ref_data.txt");
		
		JSONArray retJsonArray = null;
		try
		{
			JSONObject root = new JSONObject(strJSONResponse);
			retJsonArray = root.getJSONArray("evntType");			
		}
		catch (JSONException e) {

			e.printStackTrace();
		}
		return retJsonArray;
		
	}
	
	/**
	 * Encodes at quality 100 into memory before opening the file and recycles the bitmap once
	 * encoded, so callers must not use it afterwards; a null bitmap throws before the file is
	 * created, and all failures are swallowed.
	 */
	public static void saveBitmapAsJpeg(Bitmap bitmap, String name)
	{
		try {
			File file = new File(name);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, buffer);
			bitmap.recycle();
			byte[] b = buffer.toByteArray();
			FileOutputStream fout = new FileOutputStream(file);
			fout.write(b);
			fout.flush();
			fout.close();
			buffer.flush();
			buffer.close();
		} catch (Exception e) {
			 
		}
				
	}
	
	/**
	 * Joins imageDir and imageName with no separator and decodes with rotation 0, so the result is
	 * never rotated; it is null when the file cannot be opened.
	 */
	public static Bitmap loadBitmap(String imageName, String imageDir, int requiredSize) 
	{
        Bitmap bmp = null;    
        String filePathName = imageDir + imageName;    
        bmp = decodeSampledBitmap(filePathName, 0, requiredSize);        
        return bmp;
    }
	
	private static Bitmap decodeSampledBitmap(String imagePathName, int rotation, int requiredSize) 
	{
		Bitmap retBitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			FileInputStream fis = new FileInputStream(new File(imagePathName));
			BitmapFactory.decodeStream(fis, null, options);
			fis.close();
			
			int scale = 1;
			// Uses the same power-of-two scale as compressImageFile, with requiredSize as the
			// limit.
			if (options.outHeight > requiredSize || options.outWidth > requiredSize) {
				scale = (int)Math.pow(2, (int) Math.round(Math.log(requiredSize / 
					   (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
			}
			
			options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			fis = new FileInputStream(new File(imagePathName));
			Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options);
			fis.close();

			if (rotation > 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(rotation);
				WeakReference<Bitmap> rotatedBitmap = new WeakReference<Bitmap>(
				Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true));
				bitmap.recycle();
				retBitmap = rotatedBitmap.get();
			}
			else
				retBitmap = bitmap;
			
		} catch (IOException e) {
			e.printStackTrace();

		}
		return retBitmap;
	}
	
	/**
	 * Maps the EXIF orientation tag to 90, 180 or 270 degrees; a missing tag reads as 1 and, like
	 * flipped orientations or a read failure, gives 0.
	 */
	public static int getExifRotation(String imagePathName) {
		int ret = 0;
		try {
			File file = new File(imagePathName);
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
			
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					ret=90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					ret=180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					ret=270;
					break;
			}			
		} 
		catch (Exception e) {}
		
		return ret;
	}
	
	/**
	 * Returns the orientation column of the single row the query finds, or -1 when the query
	 * returns no cursor or a row count other than one.
	 */
	public static int getOrientationFromUri(Context context, Uri imageUri)
	{
		 String[] cols = new String[] { MediaStore.Images.Media.ORIENTATION };
		 Cursor cr = context.getContentResolver().query(imageUri,cols,null,null,null);
		 
		 if (cr == null) 
			 return -1;      
		 else if (cr.getCount() != 1) {
			 cr.close();
			 return -1;
		 }
		     
		 cr.moveToFirst();
		 // it must have the rotation data
		 int rotation = cr.getInt(0);
		 cr.close();
		 return rotation;
	}
}

/*
 * Builds storage paths under UiUtil.getCacheRootPath() for photo, log, video, thumbnail and temp
 * folders and a marker file. It names captured media by uid and a timestamp to the second, and
 * formats byte counts. It also copies, deletes and creates files, saves bitmaps, reads video
 * frames and durations, and exports copies to the shared DCIM folder. Every method is static, and
 * the class holds only constants between calls. Folder getters that call createDirIfNotExist
 * return a path ending in "/", so callers can append a file name directly.
 */
package com.view.ppcs.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

public class FileUtil {
	private static final String TAG = "FileUtil";

	/**
	 * Unit selectors for the two-argument FormetFileSize. Each step divides by a further 1024, and
	 * a value outside 1 to 4 makes that method return 0.
	 */
	public final static int SIZETYPE_B = 1;// 获取文件大小单位为B的double值
	public final static int SIZETYPE_KB = 2;// 获取文件大小单位为KB的double值
	public final static int SIZETYPE_MB = 3;// 获取文件大小单位为MB的double值
	public final static int SIZETYPE_GB = 4;// 获取文件大小单位为GB的double值
	public static String getPhotoPath(Context context) {
		// Root and folder name are joined with no separator added here. The folder is created on
		// demand, but a failed mkdirs is only logged, so the returned directory may not exist.
		String photoDir = UiUtil.getCacheRootPath() + "Photo/";
		createDirIfNotExist(photoDir);
		return photoDir;
	}

	public static String getPhotoName(String uid) {
		// The name is the uid, a dash and the local time to the second, so two photos for the same
		// uid within one second get the same name.
		return uid + "-" +
				DateUtil.parseDateToStr(new Date(System.currentTimeMillis()), "yyyyMMddHHmmss") +
				".jpg";
	}

	public static String getLogPath(Context context) {
		String logDir = UiUtil.getCacheRootPath() + "Log/";
		createDirIfNotExist(logDir);
		return logDir;
	}

	public static File getIdentifyPath(Context context) {
		String identifyPath = UiUtil.getCacheRootPath();
		// Only builds the File object; nothing is created or checked on disk here.
		return new File(identifyPath + ".donotdelete.mykj");
	}

	public static String getVideoPath(Context context) {
		String videoDir = UiUtil.getCacheRootPath() + "Video/";
		createDirIfNotExist(videoDir);
		return videoDir;
	}

	/**
	 * Same naming as getPhotoName, but with a .mov extension.
	 */
	public static String getVideoName(String uid) {
		return uid + "-" +
				DateUtil.parseDateToStr(new Date(System.currentTimeMillis()), "yyyyMMddHHmmss") +
				".mov";
	}

	public static String getThumbnailPath(Context context){
		String thumbnailDir = UiUtil.getCacheRootPath() + "thumbnail/";
		createDirIfNotExist(thumbnailDir);
		return thumbnailDir;
	}

	public static String getTemplPath(Context context) {
		// Unlike the other folder getters, this one does not create the directory, so callers must
		// create it before writing into it.
		return UiUtil.getCacheRootPath() + "Temp/";
	}


	/**
	 * Picks the largest unit the size reaches and prints two decimals with the default locale's
	 * separator. For example, 1536 gives 1536/1024 = 1.5, printed "1.50KB", and 500 gives
	 * "500.00B". Zero is special-cased as "0B" because the "#.00" pattern would print ".00" for
	 * it.
	 */
	public static String FormetFileSize(long fileS) {
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString = "";
		if (fileS == 0) {
			return "0B";
		} else if (fileS < 1024) {
			fileSizeString = df.format((double) fileS) + "B";
		} else if (fileS < 1048576) {
			fileSizeString = df.format((double) fileS / 1024) + "KB";
		} else if (fileS < 1073741824) {
			fileSizeString = df.format((double) fileS / 1048576) + "MB";
		} else {
			fileSizeString = df.format((double) fileS / 1073741824) + "GB";
		}
		return fileSizeString;
	}

	/**
	 * Returns the size as a number in the chosen unit, rounded to two decimals by formatting and
	 * then parsing. For example, 1536 with SIZETYPE_KB formats "1.50" and yields 1.5. An unknown
	 * sizeType leaves the result at 0.
	 */
	public static double FormetFileSize(long fileS, int sizeType) {
		// A '.' separator whatever the locale, so Double.valueOf can read the text back.
		DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
		double fileSizeLong = 0;
		switch (sizeType) {
			case SIZETYPE_B:
				fileSizeLong = Double.valueOf(df.format((double) fileS));
				break;
			case SIZETYPE_KB:
				fileSizeLong = Double.valueOf(df.format((double) fileS / 1024));
				break;
			case SIZETYPE_MB:
				fileSizeLong = Double.valueOf(df.format((double) fileS / 1048576));
				break;
			case SIZETYPE_GB:
				fileSizeLong = Double.valueOf(df.format((double) fileS / 1073741824));
				break;
		}
		return fileSizeLong;
	}

	/**
	 * The no-argument getFrameAtTime lets the retriever choose which frame to return. Any failure,
	 * such as an unreadable path, yields null instead of throwing.
	 */
	public static Bitmap getMp4Bitmap(String filePath) {
		Bitmap thumbnail = null;
		try {
			MediaMetadataRetriever media = new MediaMetadataRetriever();
			media.setDataSource(filePath);
			thumbnail = media.getFrameAtTime();
			media.release();
		}catch (Exception e){
			e.printStackTrace();
			thumbnail = null;
		}

		return thumbnail;
	}

	/**
	 * Copies the file into DCIM/Camera, or into DCIM itself when the Camera subfolder is missing.
	 * It then asks the media scanner to index the copy so that it appears in the gallery. A file
	 * with the same name there is overwritten, and copy errors propagate as IOException.
	 */
	public static void saveFileToDCIMCamera(Context context, File file) throws IOException {
		String path = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM).getAbsolutePath();
		Log.d(TAG, path);
		// Only DCIM is created here; Camera never is, which is why the existence check below may
		// fall back to DCIM.
		createDirIfNotExist(path);
		path += "/Camera";
		Log.d(TAG, path);

		File dir = new File(path);
		if(!dir.exists()){
			path = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DCIM).getAbsolutePath();
		}
		File target = new File(path + "/" + file.getName());
		copyFile(file,target);
		// 通知图库更新
		MediaScannerConnection.scanFile(context, new String[] {
				target.getPath()}, null, null);
	}

	/**
	 * mkdirs also creates any missing parent folders. Its false result is ignored, so callers
	 * cannot tell whether the directory now exists.
	 */
	public static void createDirIfNotExist(String dir) {
		File dirFile = new File(dir);
		if (!dirFile.exists()) {
			try {
				//按照指定的路径创建文件夹
				dirFile.mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
// 复制文件
	public static void copyFile(File sourceFile, File targetFile) throws IOException {

		// Copying a file onto its own path would truncate it when the output stream opens, before
		// anything is read, so that case does nothing.
		if(!sourceFile.getAbsolutePath().equals(targetFile.getAbsolutePath())){
			try (// 新建文件输入流
				FileInputStream input = new FileInputStream(sourceFile);

				// 新建文件输出流
				FileOutputStream output = new FileOutputStream(targetFile)) {

				// 缓冲数组
				byte[] b = new byte[1024];
				int len;
				// read returns -1 at end of stream. Only the len bytes just read are written,
				// because the last chunk is usually shorter than the 1024-byte buffer.
				while ((len =input.read(b)) != -1) {
					output.write(b, 0, len);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// The error is logged and rethrown so callers such as saveFileToDCIMCamera still
				// see it. Try-with-resources has already closed both streams by this point.
				throw e;
			}
		}

	}

	/**根据文件后缀判断是不是视频
	 * 
	 * @param filePath
	 * @return
	 */
	public static boolean isVideo(String filePath) {
		// Matches only all-lowercase or all-uppercase extensions, so "clip.Mp4" is not a video.
		// filePath must not be null.
		return filePath.endsWith(".mp4") || filePath.endsWith(".MP4") || filePath.endsWith(".mov") || filePath.endsWith(".MOV") || filePath.endsWith(".avi")
				|| filePath.endsWith(".AVI") || filePath.endsWith(".ts") || filePath.endsWith(".TS");
	}

	public static boolean isImage(String filePath) {
		// Same case rule as isVideo: "a.JPG" matches but "a.Jpg" does not.
		return filePath.endsWith(".jpg") || filePath.endsWith(".JPG") || filePath.endsWith(".jpeg") || filePath.endsWith(".JPEG") || filePath.endsWith(".png") || filePath.endsWith(".PNG");
	}

	/**删除文件
	 * 
	 * @param filePath
	 * @return
	 */
	public static boolean deleteFile(String filePath) {
		if(TextUtils.isEmpty(filePath)) return false;
		try {
			File file = new File(filePath);
			// True only when the path names an existing regular file that was actually deleted;
			// directories and missing files give false.
			return file.isFile() && file.exists() && file.delete();
		}catch (Exception e){
			e.printStackTrace();
			return false;
		}
	}

	/**路径拼接
	 * 
	 * @param root
	 * @param path
	 * @return
	 */
	public static String appendingPathComponent(String root, String path) {
		if (root == null || root.length() < 1) {
			return null;
		}
		// A "/" is added only when root does not already end with one, so "a" with "b" and "a/"
		// with "b" both give "a/b". A null or empty root gives null.
		String lastChar = root.substring(root.length() - 1, root.length());
		String fullPath = root + "/" + path;
		if (lastChar.equals("/")) {
			fullPath = root + path;
		}
		return fullPath;
	}
	/**获取路径中的最后一部分（文件名）
	 * 
	 * @param path
	 * @return
	 */
	public static String lastPathComponent(String path) {
		if (path == null) {
			return null;
		}
		// Trailing slashes are removed first, so "/a/b/" yields "b". A path made only of slashes
		// becomes "", which splits to a single empty element and returns "".
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		String[] components = path.split("/");
		if (components.length > 0) {
			return components[components.length - 1];
		} else {
			return null;
		}
	}

	/**
	 * Opens the file as a stream and hands its descriptor to the retriever. Any failure returns 0,
	 * including missing duration metadata, which makes parseInt throw.
	 */
	public static int getLocalVideoDuration(String videoPath) {
		int duration = 0;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		FileInputStream input = null;

		try {
			Log.d(TAG, "videoPath: " + videoPath);
			File file = new File(videoPath);
			input = new FileInputStream(file.getAbsolutePath());
			retriever.setDataSource(input.getFD());
			duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));//时长(毫秒)
			// The metadata is in milliseconds and integer division truncates it to whole seconds,
			// so 61999 ms gives 61.
			duration /= 1000;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The retriever is released and the stream closed on every path, whether reading
			// succeeded or not.
			try {
				retriever.release();
				if (input != null) input.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return duration;
	}

	/** 保存Bitmap图片
	 * 
	 * @param mBitmap
	 * @param fileName
	 * @return
	 */
	public static boolean saveBitmap(Bitmap mBitmap, String fileName) {
		// Always writes JPEG at quality 100, whatever the file name's extension. An existing file
		// is deleted first, the parent folder must already exist, and any failure returns false.
		if (mBitmap == null || fileName == null) {
			return false;
		}
		try {
			File f = new File(fileName);
			if (f.exists()) {
				f.delete();
			}
			FileOutputStream fOut = new FileOutputStream(f);
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
			fOut.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/** 创建文件
	 * 
	 * @param filePath
	 * @return
	 */
	public static boolean createFile(String filePath) {
		File file = new File(filePath);
		// Returns false when anything already exists at the path, file or directory, so false does
		// not mean nothing is there.
		if (file.exists()) {
			Log.i(TAG, "目标文件已存在" + filePath);
			return false;
		}
		if (file.isDirectory()) {
			Log.i(TAG, "目标文件不能为目录！");
			return false;
		}
		// 创建目标文件所在目录
		if (!file.getParentFile().exists()) {
			Log.i(TAG, "目标文件所在目录不存在，准备创建它！");
			if (!file.getParentFile().mkdirs()) {// 判断创建目录是否成功
				Log.i(TAG, "创建目标文件所在的目录失败！");
				return false;
			}
		}
		// 创建目标文件
		try {
			// createNewFile also returns false if the file appeared between the checks above and
			// this call.
			if (file.createNewFile()) {// 创建目标文件
				Log.i(TAG, "创建文件成功:" + filePath);
				return true;
			} else {
				Log.i(TAG, "创建文件失败！");
				return false;
			}
		} catch (IOException e) {// 捕获异常
			e.printStackTrace();
			Log.i(TAG, "创建文件失败！" + e.getMessage());
			return false;
		}
	}

	/** 创建目录
	 * 
	 * @param dirPath
	 * @return
	 */
	public static boolean createDirectory(String dirPath) {
		// A trailing separator is added so "a/b" and "a/b/" are handled the same way. The result
		// is false both when the directory already exists and when mkdirs fails.
		String str = dirPath.endsWith(File.separator) ? dirPath : dirPath
				+ File.separator;
		File dir = new File(str);
		if (dir.exists()) {
			return false;
		}
		boolean result = dir.mkdirs();
		Log.d(TAG,
				"createDir: " + (result ? "成功" : "失败") + " " + str);
		return result;
	}



	/**
	 * 获取指定文件大小
	 * @param filePath
	 * @return 大于0,则等于文件的大小,否则是出错了
	 */
	public static long getFileSize(String filePath) {
		// An empty file also returns 0, so 0 does not distinguish an empty file from a missing
		// path, a directory or an error.
		try {
			File file = new File(filePath);
			if (file.exists() && file.isFile()) {
				return file.length();
			}
		}catch (Exception e){
		}
		return 0;
	}
}

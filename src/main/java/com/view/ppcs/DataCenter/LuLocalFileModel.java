/*
 * Describes one locally saved photo or video: its device ID, file ID, file and thumbnail paths,
 * timestamp text, duration text, size and type. One constructor builds the model from a file on
 * disk: it writes a JPEG thumbnail and derives the time, duration and, if none is given, an ID.
 * The other constructor takes stored values as they are, and both fill the fields through
 * initFileModel. The dateTime text, in yyyy-MM-dd HH:mm:ss form, drives the date, time and
 * header-ID accessors and the newest-first ordering.
 */
package com.view.ppcs.DataCenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.view.ppcs.util.FileUtil;
import com.view.ppcs.util.MD5Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Ordering is by dateTime, newest first (see compareTo).
 */
public class LuLocalFileModel implements Comparable<LuLocalFileModel> {
    public String devid = null;
    public String fileID = null;
    public String fileName = null;
    public String filePath = null;
    public String previewPath = null;
    public String dateTime = null;
    public String videoDuration = null;
    public long fileSize = 0;
    public boolean isVideo = false;
    public boolean isSelected = false;
    public int filetype = 0;

    public static final int LuLocalFileType_photo = 0;
    public static final int LuLocalFileType_video = 1;



    /**
     * Which thumbnail and duration branch runs depends on the file name's extension via
     * FileUtil.isVideo. isVideo, however, is set only from the fileType argument, so the two can
     * disagree.
     */
    public LuLocalFileModel(Context context, String filefullname, String newDevID, int fileType, String fileID) {
        String fileName = FileUtil.lastPathComponent(filefullname);
        // The thumbnail name is hashed from the fileID argument, or from the file's path when there
        // is none, so each file has its own thumbnail.
        String previewPath = FileUtil.getThumbnailPath(context) + MD5Util.MD5(fileID == null ? filefullname : fileID);
        File file =  new File(filefullname);
        // File.lastModified returns 0 for a missing file, which then formats as the epoch in the
        // default time zone.
        long fileLastModifed = file.lastModified();
        java.text.SimpleDateFormat formatter    =   new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate    =   new    Date(fileLastModifed);
        String fileTime = formatter.format(curDate);
        String videoDuration = "00:00";
        if (FileUtil.isVideo(fileName)) {
            int duration = FileUtil.getLocalVideoDuration(filefullname);
            // The value is split into minutes and seconds with two-digit padding, e.g. 125 gives
            // "02:05"; non-video files keep "00:00".
            String durationText = String.format("%02d:%02d", duration / 60, duration % 60);
            videoDuration = durationText;

            Bitmap bitmap = FileUtil.getMp4Bitmap(filefullname);
            if (bitmap != null) {
                try {
                    // previewPath is stored in the model even when no bitmap could be produced and
                    // no thumbnail file was written.
                    FileOutputStream out = new FileOutputStream(previewPath);
                    // The quality is low because the output is only a preview thumbnail.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 10, out);
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            Bitmap bitmap = BitmapFactory.decodeFile(filefullname);
            if (bitmap != null) {
                try {
                    FileOutputStream out = new FileOutputStream(previewPath);
                    // Photos are compressed at quality 20, video frames at 10.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 20, out);
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        long fileSize = file.length();
        // Without a given ID, the name plus the byte size becomes the ID, e.g. "a.jpg" of 2048
        // bytes gives "a.jpg2048". Two files with the same name and size therefore get the same
        // ID.
        String _fileID = fileID == null ? fileName + Long.valueOf(fileSize).toString() : fileID;
        initFileModel(_fileID, newDevID, fileName, filefullname, previewPath, fileTime, videoDuration, fileSize, fileType);
    }

    public LuLocalFileModel(String fileID, String devid, String fileName, String filePath, String previewPath, String dateTime, String videoDuration, long fileSize, int fileType) {
        initFileModel(fileID, devid, fileName, filePath, previewPath, dateTime, videoDuration, fileSize, fileType);
    }

    public void initFileModel(String fileID, String devid, String fileName, String filePath, String previewPath, String dateTime, String videoDuration, long fileSize, int fileType)
    {
        this.fileID = fileID;
        this.devid = devid;
        this.fileName = fileName;
        this.filePath = filePath;
        this.previewPath = previewPath;
        this.dateTime = dateTime;
        this.videoDuration = videoDuration;
        this.fileSize = fileSize;
        this.filetype = fileType;
        // isVideo is derived here from the type code, not from the file extension.
        this.isVideo = fileType == LuLocalFileType_video;
    }

    public String descryption() {
        return String.format("fileid = %s, devid = %s filename = %s previewPath = %s", fileID, devid, fileName, previewPath);
    }

    public String getFileDate() {
        // Takes the first 10 characters, the yyyy-MM-dd part; a dateTime shorter than that throws
        // StringIndexOutOfBoundsException.
        return dateTime.substring(0, "yyyy-MM-dd".length());
    }

    public String getFileTime() {
        // Skips the date and the separating space (index 11), leaving the HH:mm:ss part.
        return dateTime.substring("yyyy-MM-dd".length() + 1, dateTime.length());
    }

    public long getHeaderID() {
        // Removes the dashes and parses yyyyMMdd as a number, so all files from the same day share
        // one ID, and later days give larger IDs.
        return Long.parseLong(getFileDate().replace("-", ""));
    }

    @Override
    public int compareTo(LuLocalFileModel o) {
        // Compares the other object to this one, reversing natural order so that sorting puts the
        // newest first. Plain string comparison works because every field is fixed-width and
        // zero-padded.
        return o.dateTime.compareTo(dateTime);
    }
}

/*
 * Keeps the list of recorded video files on one camera and downloads them one at a time through
 * LuPPCSDataCenter. updateFileListInfo fills videoFileList page by page from the device's JSON
 * reply; startDownload starts a file at once or queues it; handleDownloadData appends incoming
 * chunks to a temp file and, on completion, renames it, records it in the local file database and
 * starts the next queued file. downloadModel, the queue, the output stream and the user ids are
 * shared state guarded by globalLock, and the callback reports each state change with the file's
 * adapter position.
 */
package com.view.ppcs.DataCenter;

import android.content.Context;
import android.util.Log;

import com.view.ppcs.util.DateUtil;
import com.view.ppcs.util.FileUtil;
import com.view.ppcs.util.LuUtils;
import com.view.ppcs.util.MD5Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/// 管理云视机器录像文件
public class LuDevFileManager {
    private static final String TAG = "LuDevFileManager";

    public static final int LuDevFileType_picture = 0;
    public static final int LuDevFileType_video = 1;

    //下载状态
    public static final int LuDownloadState_none               = 0;    //未下载
    public static final int LuDownloadState_failed             = 1;    //下载失败
    public static final int LuDownloadState_downloading        = 2;    //下载中
    public static final int LuDownloadState_wait               = 3;    //等待下载
    public static final int LuDownloadState_succeed            = 4;    //下载完成

    /**
     * Page size used to work out page counts and whether more pages may follow.
     */
    public static final int g_devfile_max_number_page = 30; //每页最多显示的文件数，超过后需要进行分页

    /**
     * Receives the new state, progress as a fraction (1 on completion), the file ID and the
     * adapter position stored on the model.
     */
    public interface LuDevFileManagerCallback {
        public void updateDownloadState(int state,float progress,String fileID, int pos);
    }

    public class LuDevFileModel {
        public String devAbsolutPath = null;
        public String targetPath = null;
        public String tempPath = null;
        public String previewPath = null;
        public String name = null;
        public String displayName = null;
        public String time = null;
        public String date = null;
        public int fileType = LuDevFileType_video;      //1 视频，0 图片
        public long filesize = 0;
        public long timecode = 0;
        public long downloadedSize = 0;
        public String strFileSize = "0 MB";
        public String fileID = null;       //唯一标识，由文件类型、文件大小和文件名组成
        public int downloadState = LuDownloadState_none;
        public boolean isSelected = false;
        public int positionInAdapter = -1;

        /**
         * Reads size, name, patch and time from one list entry; a missing key throws and
         * updateFileListInfo skips the entry. time is in seconds and is multiplied by 1000 for the
         * date formatter.
         */
        public LuDevFileModel(Context context, JSONObject jsData, String devId) throws JSONException {
            this.filesize = jsData.getLong("size");
            this.strFileSize = LuUtils.stringFromBytes(this.filesize);

            this.name = jsData.getString("name");
            this.devAbsolutPath = jsData.getString("patch");
            this.displayName = this.name;
            this.timecode = jsData.getLong("time");
            this.time = DateUtil.getDateToString(this.timecode * 1000, "yyyy-MM-dd HH:mm:ss");
            this.fileType = LuDevFileType_video;
            // A video of 529405 bytes named xxxx.mp4 gets the ID 1_529405_xxxx.mp4; the same ID
            // keys the local file database and, hashed, the thumbnail name.
            this.fileID = String.format("%d_%d_%s", this.fileType, this.filesize, this.name);
            // The device id prefixes the base name, so same-named files from different cameras
            // land on different paths.
            String filename = devId + "-" + new File(this.name).getName();
            this.targetPath = FileUtil.getVideoPath(context) + filename;
            this.tempPath = FileUtil.getTemplPath(context) + filename + ".temp";
            // Bytes already in a leftover temp file become downloadedSize, which startDownload
            // sends along with the request so the transfer can continue from there.
            File temp = new File(this.tempPath);
            if (temp.exists()) {
                this.downloadedSize = temp.length();
                Log.d(TAG, displayName + " downloadedSize = " + this.downloadedSize);
            }
            this.previewPath = FileUtil.getThumbnailPath(context) + MD5Util.MD5(this.fileID);

            // A record under this fileID in the local file database marks the file as already
            // downloaded.
            if (LuLocalFileSQLiteOpenHelper.getInstance(context).queryFileByFileID(this.fileID) != null) {
                this.downloadState = LuDownloadState_succeed;
            }
            Log.d(TAG, "downloadstate " + this.downloadState);
        }

        /**
         * Fraction of the file received; 264702 of 529405 bytes gives 0.5.
         */
        public float downloadProgress() {
            return (float)downloadedSize / (float)filesize;
        }
    }

    public List<LuDevFileModel> videoFileList = null;
    public List<LuDevFileModel> pictureFileList = null;
    /**
     * Keyed by file type; updateFileListInfo fills in only the video type.
     */
    private Map<Integer, Integer> totalPageDict = null;
    private Map<Integer, Integer> curPageDict = null;

    public String downloadingFileID = null;
    /**
     * Files waiting behind downloadModel; index 0 starts next.
     */
    private List<LuDevFileModel> willDownloadFileArrM = null;
    private Object globalLock = new Object();
    /**
     * Tags the running transfer, and incoming data with any other id is dropped. It is set to 0
     * after a transfer ends, a value the random ids (1 to 100) never take.
     */
    private int m_curUserid = -1;
    private int m_lastUserid = -1; // the session that ended last; a new one must not reuse it

	public LuDevFileModel downloadModel;
    public LuCameraModel camModel = null;
    private Context m_context = null;
    private LuDevFileManagerCallback mInterface = null;
    private FileOutputStream mOutputStream = null;
    private File mTempRecordFile = null;

    public LuDevFileManager(Context context, LuCameraModel camera) {
		m_context = context;
		camModel = camera;
        videoFileList = new ArrayList<LuDevFileModel>();
        pictureFileList = new ArrayList<LuDevFileModel>();
        totalPageDict = new HashMap<Integer, Integer>();
        curPageDict = new HashMap<Integer, Integer>();
        willDownloadFileArrM = new ArrayList<LuDevFileModel>();
	}

	public void setInterface(LuDevFileManagerCallback interface_) {
		mInterface = interface_;
	}


    /**
     * 列表信息
     * @param dict {
     *             "allCount":135,
     *              "count":30,
     *              "page":1,
     *              "result":0,
     *              "value":[{"name":"xxxx.mp4","size":529405,"patch":"/sd/record/xxxx.mp4" },...]
     *      }
     */
    public boolean updateFileListInfo(JSONObject dict) {
        boolean hasmore = false;
        int count = 0;
        try {
            int allCount = dict.getInt("allCount");
            count = dict.getInt("count");
            int page = dict.getInt("page");
            // Ceiling of allCount over the page size: 135 files gives 4 full pages plus 1 for the
            // remaining 15, so 5.
            int totalPage = allCount / g_devfile_max_number_page +
                    (allCount % g_devfile_max_number_page == 0 ? 0 : 1);
            JSONArray dataarr = dict.getJSONArray("value");
            int result = dict.getInt("result");
            List<LuDevFileModel> list = videoFileList;
            // Page 1 starts a fresh listing, so earlier entries are dropped before it is added;
            // later pages append.
            if (page == 1) {
                Log.d(TAG, "加载的是第一页的数据，先清除旧的缓存");
                list.clear();
            }
            // A non-zero result adds no entries but still records the page numbers.
            if (result == 0) {
                for (int i = 0; i < dataarr.length(); i++) {
                    // an entry the model cannot read is skipped; the rest of the page stays
                    try {
                        JSONObject jsdata = dataarr.getJSONObject(i);
                        LuDevFileModel fileModel = new LuDevFileModel(m_context, jsdata, this.camModel.devId);
                        list.add(fileModel);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            int fileType = LuDevFileType_video;
            totalPageDict.put(fileType, totalPage);
            curPageDict.put(fileType, page);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A full page means more may follow: 30 entries gives true, 15 gives false. If a top-level
        // key is missing, count stays 0 and the result is false.
        if (count >= g_devfile_max_number_page) {
            hasmore = true;
        }
        return hasmore;
    }


    /**
     * Page last recorded by updateFileListInfo for this type.
     */
    public int curPageWithType(int fileType) {
        return curPageDict.get(fileType);
    }


    /**
     * Never returns less than 1, so a type with no listing yet, or with zero files, counts as one
     * page.
     */
    public int totalPageWithType(int fileType) {
        int totalpage = totalPageDict.containsKey(fileType) ?
                totalPageDict.get(fileType) : 0;
        return totalpage == 0 ? 1 : totalpage;
    }


    /**
     * A download is running while downloadModel is set; the completion and cancel paths clear it.
     */
    public boolean isDownloading() {
        return this.downloadModel != null;
    }


    /**
     * LuDevFileModel keeps Object.equals, so only this same instance is matched, not another model
     * with the same fileID; startDownload's queue check works the same way.
     */
    public void deleteFileModel(LuDevFileModel fileModel) {
        List<LuDevFileModel> list = null;
        if (fileModel.fileType == LuDevFileType_video) {
            list = videoFileList;
        } else if (fileModel.fileType == LuDevFileType_picture){
            list = pictureFileList;
        }
        if (list.contains(fileModel))
            list.remove(fileModel);
    }


    /**
     * Removes every given instance from the list chosen by fileType; files not in that list are
     * ignored.
     */
    public void deleteFiles(List<LuDevFileModel> files, int fileType) {
        List<LuDevFileModel> list = null;
        if (fileType == LuDevFileType_video) {
            list = videoFileList;
        } else if (fileType == LuDevFileType_picture){
            list = pictureFileList;
        }
        list.removeAll(files);
    }


    public int startDownload(Context context, LuDevFileModel fileModel) {
        return startDownload(context, fileModel, false);
    }

    /**
     * 开始下载
     * @return 0: 正常开始下载, -1: 文件已下载, -2: 文件已在等待队列中, -3: 文件正在下载, -4: 已加入等待队列
     */
    public int startDownload(Context context, LuDevFileModel model, boolean toSuperior) {
        // Checks run in this order, so a file that is both recorded as downloaded and queued
        // reports -1.
        synchronized (globalLock) {
            if (LuLocalFileSQLiteOpenHelper.getInstance(context).queryFileByFileID(model.fileID) != null) {
                Log.d(TAG, model.displayName + " did downloaded, donot download it again...");
                return -1;
            }
            if (willDownloadFileArrM.contains(model)) {
                Log.d(TAG, model.displayName + " did wait download, donot download it again...");
                return -2;
            }
            if (downloadModel == model) {
                Log.d(TAG, model.displayName + " is downloading, donot download it again...");
                return -3;
            }
            // Another file is running: this one goes to the head of the queue when toSuperior is
            // set, otherwise to the tail, and is reported as waiting.
            if (downloadModel != null) {
                if (toSuperior) {
                    willDownloadFileArrM.add(0, model);
                } else {
                    willDownloadFileArrM.add(model);
                }
                model.downloadState = LuDownloadState_wait;
                Log.d(TAG, String.format("%s is downloading, so %s will wait download, current wait count is %d", downloadModel.displayName, model.displayName, willDownloadFileArrM.size()));
                if (mInterface != null) mInterface.updateDownloadState(model.downloadState, model.downloadProgress(), model.fileID, model.positionInAdapter);
                return -4;
            } else {
                downloadModel = model;
            }

            // Picks an id from 1 to 100 that differs from both the current and the previous
            // transfer, so late chunks from either are not taken for the new one.
            int userID = (int)(Math.random() * 100 + 1);
            while (userID == m_curUserid || userID == m_lastUserid) {
                userID = (int)(Math.random() * 100 + 1);
            }
            // downloadedSize goes with the request, and the temp file is then opened for
            // appending, so new bytes follow those already there.
            LuPPCSDataCenter.getInstance().startDownload(this.camModel.devId, userID, downloadModel.devAbsolutPath, downloadModel.downloadedSize);
            m_curUserid = userID;

            mTempRecordFile = new File(downloadModel.tempPath);
            try {
                if (!mTempRecordFile.exists()) {
                    FileUtil.createFile(downloadModel.tempPath);
                }
                mOutputStream = new FileOutputStream(mTempRecordFile, true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // The started file is reported as waiting; handleDownloadData moves it to downloading
            // on its first accepted chunk.
            model.downloadState = LuDownloadState_wait;
            if (mInterface != null) mInterface.updateDownloadState(downloadModel.downloadState, downloadModel.downloadProgress(), downloadModel.fileID, downloadModel.positionInAdapter);
        }

        return 0;
    }


    /**
     * Starts the head of the queue the same way startDownload does, except that the temp file is
     * not created first; FileOutputStream creates a missing file when its folder exists. Does
     * nothing on an empty queue. Both callers shown here run it while holding globalLock.
     */
    public void audoDownloadNextFile() {
        if (willDownloadFileArrM.size() > 0) {
            downloadModel = willDownloadFileArrM.get(0);
            willDownloadFileArrM.remove(0);
            int userID = (int)(Math.random() * 100 + 1);
            while (userID == m_curUserid || userID == m_lastUserid) {
                userID = (int)(Math.random() * 100 + 1);
            }
            LuPPCSDataCenter.getInstance().startDownload(this.camModel.devId, userID, downloadModel.devAbsolutPath, downloadModel.downloadedSize);
            m_curUserid = userID;

            mTempRecordFile = new File(downloadModel.tempPath);
            try {
                mOutputStream = new FileOutputStream(mTempRecordFile, true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            downloadModel.downloadState = LuDownloadState_wait;
            if (mInterface != null) mInterface.updateDownloadState(downloadModel.downloadState, downloadModel.downloadProgress(), downloadModel.fileID, downloadModel.positionInAdapter);
        }
    }


    /**
     * Cancelling the running file stops the transfer, closes the stream but keeps the temp file on
     * disk, and starts the next queued file; a queued file is simply removed. A file in neither
     * place returns without a callback.
     */
    public void cancelDownload(LuDevFileModel model) {
        synchronized (globalLock) {
            if (downloadModel == model) {
                LuPPCSDataCenter.getInstance().stopDownload(this.camModel.devId);
                model.downloadState = LuDownloadState_none;
                if (mTempRecordFile != null) {
                    try {
                        if (mOutputStream != null) mOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mOutputStream = null;
                    mTempRecordFile = null;
                }
                // Moving the id to m_lastUserid and setting the current id to 0 makes chunks still
                // arriving for the stopped transfer get dropped, and keeps the next transfer from
                // reusing that id.
                m_lastUserid = m_curUserid;
                m_curUserid = 0;
                downloadModel = null;
                audoDownloadNextFile();
            } else if (willDownloadFileArrM.contains(model)) {
                willDownloadFileArrM.remove(model);
                model.downloadState = LuDownloadState_none;
            } else {
                return;
            }
            if (mInterface != null) mInterface.updateDownloadState(LuDownloadState_none, 0.f, model.fileID, model.positionInAdapter);
        }
    }


    /**
     * Stops the running file and empties the whole queue, reporting each affected file as not
     * downloaded; no new transfer is started.
     */
    public void cancelAllDownload() {
        synchronized (globalLock) {
            if (downloadModel != null) {
                LuPPCSDataCenter.getInstance().stopDownload(this.camModel.devId);
                downloadModel.downloadState = LuDownloadState_none;
                if (mTempRecordFile != null) {
                    try {
                        if (mOutputStream != null) mOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mOutputStream = null;
                    mTempRecordFile = null;
                }
                if (mInterface != null) mInterface.updateDownloadState(LuDownloadState_none, 0.f, downloadModel.fileID, downloadModel.positionInAdapter);
                m_lastUserid = m_curUserid;
                m_curUserid = 0;
                downloadModel = null;
            }
            for (LuDevFileModel willDLModel : willDownloadFileArrM) {
                willDLModel.downloadState = LuDownloadState_none;
                if (mInterface != null) mInterface.updateDownloadState(LuDownloadState_none, 0.f, willDLModel.fileID, willDLModel.positionInAdapter);
            }
            willDownloadFileArrM.clear();
        }
    }


    /// 接收下载数据
    public void handleDownloadData(String p2pId, byte[] data, int length, int totalPack,int userID) {
        Log.d(TAG, "handleDownloadData length " + length + " paknum " + totalPack + " userid " + userID);
        synchronized (globalLock) {
            // Chunks from a stopped, finished or older transfer carry a different id and are
            // ignored; after a transfer ends the current id is 0, which no transfer uses.
            if (userID != m_curUserid) return;

            downloadModel.downloadedSize += length;

            if (length > 0 && mOutputStream != null) {
                try {
                    mOutputStream.write(data);
                    mOutputStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Ends on a totalPack of -1000 or when downloadedSize hits filesize exactly; for a
            // 529405-byte file, the chunk that brings the count to 529405 ends it.
            if (totalPack == -1000 || downloadModel.downloadedSize == downloadModel.filesize) {
                Log.i(TAG, "下戴完成");

                m_lastUserid = m_curUserid;
                m_curUserid = 0;

                try {
                    if (mOutputStream != null) mOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                mTempRecordFile.renameTo(new File(downloadModel.targetPath));
                mOutputStream = null;
                mTempRecordFile = null;

                downloadModel.downloadState = LuDownloadState_succeed;

                /* 下载完成 插入到数据库 */
                LuLocalFileModel fileModel = new LuLocalFileModel(m_context, downloadModel.targetPath, camModel.devId, LuDevFileType_video, downloadModel.fileID);
                // This record is what later makes startDownload return -1 for this fileID and
                // makes new models for it start as succeeded.
                LuLocalFileSQLiteOpenHelper.getInstance(m_context).insertModel(fileModel);

                if (mInterface != null) mInterface.updateDownloadState(downloadModel.downloadState, 1.f, downloadModel.fileID, downloadModel.positionInAdapter);
                // Cleared first so the manager is idle when the queue is empty; otherwise
                // audoDownloadNextFile sets the next file.
                downloadModel = null;
                audoDownloadNextFile();
            } else {
                // A progress callback fires after each accepted chunk that does not finish the
                // file.
                downloadModel.downloadState = LuDownloadState_downloading;
                if (mInterface != null) mInterface.updateDownloadState(downloadModel.downloadState, downloadModel.downloadProgress(), downloadModel.fileID, downloadModel.positionInAdapter);
            }
        }
    }


}

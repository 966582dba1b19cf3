/*
 * Shows the locally stored photos and videos for one chosen camera, or for the user's own album,
 * as a full-size pager with a horizontal thumbnail strip below it. getFileList loads the files
 * from LuLocalFileSQLiteOpenHelper.queryAll by the selected device id and hands the same list to
 * both adapters. It runs on start, after a device is picked from the filter bubble, and after a
 * delete. currIndex is the shared cursor: the pager, the thumbnails, the name label and the
 * long-press menu (delete, share, save to album) all use it to pick the file. The chosen device id
 * is saved through SharedPreferencesManager, and onCreateView uses it to pick mDevice again.
 */
package com.view.ppcs.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.view.ppcs.AppApplication;
import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuLocalFileModel;
import com.view.ppcs.DataCenter.LuLocalFileSQLiteOpenHelper;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.fragment.base.BaseFragment;
import com.view.ppcs.util.FileUtil;
import com.view.ppcs.util.LuUtils;
import com.view.ppcs.util.SharedPreferencesManager;
import com.view.ppcs.util.UiUtil;
import com.view.ppcs.widget.DeviceSelAdapter;
import com.view.ppcs.widget.PhotoListAdapter;
import com.view.ppcs.widget.gallery.ImageAdapter;
import com.view.ppcs.widget.gallery.PhotoViewPager;
import com.xujiaji.happybubble.BubbleDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class PhotoFragment extends BaseFragment implements View.OnClickListener, PhotoListAdapter.OnRecyclerViewListener{
    public Context m_context = null;

    private String TAG = "guo..PhotoFragment";

    private TextView noFileTv,fileNameTv;

    private View rootView;
    private PhotoViewPager mViewPager;
    private ImageAdapter viewPagerAdapter;
    /**
     * Replaced by every getFileList call; the pager adapter and the thumbnail adapter receive this
     * same list instance.
     */
    private List<LuLocalFileModel> fileNameList;
    private AlertDialog.Builder builder;
    private AlertDialog alertDialog;
    /**
     * Index into fileNameList of the file on screen; the menu actions and the video click all act
     * on fileNameList.get(currIndex).
     */
    private int currIndex;
    private PhotoListAdapter adapter;
    private RecyclerView recyView;

    private BubbleDialog bubbleDialog;

    /**
     * Null selects the "my album" entry, which queries with a null devid; otherwise it is the
     * camera whose files are listed.
     */
    private LuCameraModel mDevice;

    /**
     * rootView is inflated only once and kept, so the init steps run once per fragment instance,
     * not once per view recreation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        m_context = getContext();

        // A kept view still attached to its old container must be detached, because a View with a
        // parent cannot be added to a new one.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_file, null);

            // initView must run first, since initData sets the adapter on mViewPager, and
            // initDialog creates the alertDialog that the pager's long-click shows.
            initView();

            initData();

            initDialog();
        }

        // mDevice is chosen again on every view creation. A stored id picks the matching camera in
        // DeviceFragment.mDevList, or else the first camera. If that list is empty, the stored id
        // is cleared, so later runs open on "my album". With no stored id, mDevice stays null.
        mDevice = null;
        String lastDevid = SharedPreferencesManager.getLastAlbumOperateDevid(AppApplication.appContext);
        if (lastDevid != null) {
            for (LuCameraModel dev : DeviceFragment.mDevList) {
                if (dev.devId.equals(lastDevid)) {
                    mDevice = dev;
                    break;
                }
            }
            if (mDevice == null && DeviceFragment.mDevList.size() > 0) {
                mDevice = DeviceFragment.mDevList.get(0);
            }

            if (mDevice == null) {
                SharedPreferencesManager.setLastAlbumOperateDevid(AppApplication.appContext, null);
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * onStart runs on the main thread, so runOnUiThread calls getFileList at once; the list is
     * reloaded before the pager is moved to currIndex. isBackgroundRun is reset here after being
     * set true before the video player or the share chooser opens.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG,"hello.....start");
        AppApplication.isBackgroundRun = false;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getFileList();
            }
        });


        mViewPager.setCurrentItem(currIndex,false);
    }

    /**
     * Long-press on a page opens the action menu. A tap takes the page's index from its view tag
     * and makes it current. A video then opens in an external viewer with read permission on its
     * content URI; a tap on a photo does nothing further.
     */
    private void initData() {
        //Photo显示
        viewPagerAdapter = new ImageAdapter(getActivity(), new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                alertDialog.show();
                return false;
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = (int) view.getTag();
                currIndex = index;
                LuLocalFileModel file = fileNameList.get(index);
                if (file.isVideo) {
                    AppApplication.isBackgroundRun = true;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    Uri uri = LuUtils.getFileUriForPath(m_context, file.filePath);
                    intent.setDataAndType(uri, "video/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                }
            }
        });
        mViewPager.setAdapter(viewPagerAdapter);
        // Swiping keeps currIndex and the name label in step with the page shown, so the menu acts
        // on the visible file.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int i) {
                super.onPageSelected(i);
                currIndex = i;
                showFileName(fileNameList.get(currIndex));
            }
        });

    }

    /**
     * The thumbnail strip uses a horizontal LinearLayoutManager, and its taps come back to
     * onItemClick through this fragment as listener.
     */
    private void initView() {
        mViewPager = rootView.findViewById(R.id.view_pager_photo);
        fileNameTv = rootView.findViewById(R.id.filename_tv);
        noFileTv = rootView.findViewById(R.id.no_file_tv);
        mViewPager.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return false;
            }
        });

        Log.d(TAG,"...33.");

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        adapter = new PhotoListAdapter(getActivity());
        adapter.setOnRecyclerViewListener(this);
        recyView = rootView.findViewById(R.id.rey_view);
        recyView.setLayoutManager(layoutManager);
        recyView.setAdapter(adapter);

        setTitle(PhotoFragment.this.getString(R.string.tabbar_photos), rootView);
        hiddenLeftIcon(rootView);
        // The bubble is rebuilt on each tap, so its list reflects the current contents of
        // DeviceFragment.mDevList.
        showRightIcon(rootView, R.mipmap.image_nav_filter, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initBubbleDialog();
                bubbleDialog.show();
            };
        }, getResources().getColor(R.color.title_blue));
    }

    /**
     * Builds the device filter as a list with a fixed "my album" model at position 0, followed by
     * every camera, anchored below the title's right icon.
     */
    private void initBubbleDialog() {
        ImageView anchorView = rootView.findViewById(R.id.right_image);
        View bubbleView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_device_sel, null);
        ListView devSelListView = bubbleView.findViewById(R.id.device_sel_lv);
        final DeviceSelAdapter devSelAdapter = new DeviceSelAdapter(getActivity());
        devSelListView.setAdapter(devSelAdapter);

        LuCameraModel myalbum = new LuCameraModel(m_context, "B000000AAAAA");
        final List<LuCameraModel> list = new ArrayList();
        list.add(myalbum);
        list.addAll(DeviceFragment.mDevList);

        devSelAdapter.setData(list, true);

        devSelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Because of the extra first entry, position p > 0 is mDevList.get(p - 1); with
                // two cameras, position 2 picks the second camera, and position 0 clears the
                // selection.
                if (position == 0) {//me
                    mDevice = null;
                    SharedPreferencesManager.setLastAlbumOperateDevid(AppApplication.appContext, null);
                }
                else {
                    mDevice = list.get(position);
                    SharedPreferencesManager.setLastAlbumOperateDevid(AppApplication.appContext, mDevice.devId);
                }

                // The new device's list starts at its first file, so an index from the old list is
                // never carried over.
                currIndex = 0;
                getFileList();

                bubbleDialog.dismiss();
            }
        });

        bubbleDialog = new BubbleDialog(getActivity())
                .setBubbleContentView(bubbleView)
                .setClickedView(anchorView)
                .setPosition(BubbleDialog.Position.BOTTOM)
                .setTransParentBackground()
                .calBar(true);
    }

    /**
     * Builds the long-press menu once; each button acts on fileNameList.get(currIndex) at click
     * time and then dismisses the dialog.
     */
    private void initDialog() {
        builder = new AlertDialog.Builder(getActivity());
        View dialogLayout = View.inflate(getActivity(), R.layout.dialog_photo_menu, null);

        TextView cancelBtn = dialogLayout.findViewById(R.id.cancel_btn);
        TextView deleteBtn = dialogLayout.findViewById(R.id.delete_btn);
        TextView shareBtn = dialogLayout.findViewById(R.id.share_btn);
        TextView albumBtn = dialogLayout.findViewById(R.id.album_btn);

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteImage(fileNameList.get(currIndex));
                alertDialog.dismiss();
            }
        });

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareImage(fileNameList.get(currIndex));
                alertDialog.dismiss();
            }
        });

        albumBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any exception while copying the file into the camera album is caught, and
                    // its text is appended to the failure message.
                    FileUtil.saveFileToDCIMCamera(getContext(), new File(fileNameList.get(currIndex).filePath));
                    UiUtil.showMsg(getContext(), getString(R.string.photos_save_to_album_ok));
                }
                catch (Exception e) {
                    UiUtil.showMsg(getContext(), getString(R.string.photos_save_to_album_failed) + e.toString());
                }

                alertDialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        builder.setView(dialogLayout);

        alertDialog = builder.create();

    }

    /**
     * currIndex is moved before the row is removed so that it still points at a file afterwards.
     * With 5 files, deleting index 4 gives 3 and deleting index 2 gives 1. Deleting index 0 keeps
     * 0, so the next file takes its place. Deleting the only file keeps 0 and clears the label.
     */
    private  void deleteImage(LuLocalFileModel file){

        //记录操作的位置
        if (currIndex == 0 && fileNameList.size() == 1){
            //只剩一张
            Log.d(TAG,"只剩一张："+currIndex);
            currIndex = 0;
            fileNameTv.setText("");
        }else if (currIndex+1 == fileNameList.size()){
            //最后一张
            Log.d(TAG,"最后一张:"+currIndex);
            currIndex = currIndex - 1;
        }else if (currIndex+1 < fileNameList.size() && currIndex > 0){
            //中间
            Log.d(TAG,"中间:"+currIndex);
            currIndex = currIndex - 1;
        }else if (currIndex == 0){
            //第一张
            Log.d(TAG,"第一张:"+currIndex);
        }

        // The database call takes a list, so the single file is wrapped; the reload then rebuilds
        // both adapters from the new query.
        List<LuLocalFileModel> files = new ArrayList<LuLocalFileModel>();
        files.add(file);
        LuLocalFileSQLiteOpenHelper db = LuLocalFileSQLiteOpenHelper.getInstance(m_context);
        db.deleteFiles(files);

        getFileList();
    }

    /**
     * Queries files for the selected device, or with a null devid when "my album" (mDevice null)
     * is selected. currIndex goes back to 0 when it is past the new list's end, because
     * fileNameList.get(currIndex) is called whenever the list is non-empty.
     */
    private void getFileList() {
        LuLocalFileSQLiteOpenHelper db = LuLocalFileSQLiteOpenHelper.getInstance(m_context);
        // A null devid is passed straight to queryAll for the "my album" view.
        String devid = (mDevice == null ? null: mDevice.devId);
        fileNameList = db.queryAll(devid);
        // the list can be shorter than before, e.g. for another camera
        if (currIndex >= fileNameList.size()) currIndex = 0;
        if (fileNameList.size() > 0) {
            noFileTv.setVisibility(View.GONE);
            showBigImage();
            showFileName(fileNameList.get(currIndex));

        } else {
            // An empty result shows the no-file view only for "my album"; for a camera, that view
            // stays hidden and the name label shows the no-file text instead.
            if (mDevice == null) {
                noFileTv.setVisibility(View.VISIBLE);
                fileNameTv.setText("");
            }
            else {
                noFileTv.setVisibility(View.GONE);
                fileNameTv.setText(getString(R.string.global_nofile));
            }
        }
        // Both adapters get the list even when it is empty, so stale pages and thumbnails are
        // dropped.
        viewPagerAdapter.setData(fileNameList);
        adapter.setData(fileNameList);
    }



    /**
     * Sends the file's content URI through a chooser with read permission granted; isBackgroundRun
     * is set as for video playback and reset in onStart.
     */
    private void shareImage(LuLocalFileModel file){
        AppApplication.isBackgroundRun = true;
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, LuUtils.getFileUriForPath(m_context, file.filePath));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The MIME type follows isVideo: every non-video file is shared as a JPEG.
        if (file.isVideo) {
            shareIntent.setType("video/*");
        }
        else {
            shareIntent.setType("image/jpeg");
        }

        getActivity().startActivity(Intent.createChooser(shareIntent, getString(R.string.global_share)));
    }

    /**
     * Builds the label shown under the pager. A name containing '-' loses its first 13 characters,
     * the length of the id literal plus one, so "XXXXXXXXXXXX-pic.jpg" becomes "pic.jpg".
     */
    private void showFileName(LuLocalFileModel file) {
        String filename = file.fileName;
        if (filename.contains("-")) {
            filename = filename.substring("B123456ABCDE".length() + 1);
        }

        // Files tied to a device get a prefix: the camera's alias when LuPPCSDataCenter knows the
        // id, else the raw devid, giving for example "alias-pic.jpg".
        if (file.devid != null) {
            LuCameraModel model = LuPPCSDataCenter.getInstance().camModelForDevID(file.devid);
            if (model != null) {
                filename = model.camAlias + "-" + filename;
            }
            else {
                filename = file.devid + "-" + filename;
            }
        }

        fileNameTv.setText(filename);
    }


    //显示大图
    private void showBigImage() {
        // Jumps straight to currIndex without the page-slide animation.
        mViewPager.setCurrentItem(currIndex,false);

    }
    private void showBigImage(int i){
        mViewPager.setCurrentItem(i,false);
    }
    @Override
    public void onClick(View v) {
        v.getId();
    }

    /**
     * A thumbnail tap moves the pager to that position, which also fires onPageSelected to update
     * currIndex when the page changes; the label is set here too.
     */
    @Override
    public void onItemClick(int position) {
        Log.d(TAG,"onItemClick:"+position);
        showBigImage(position);
        showFileName(fileNameList.get(position));
    }

    @Override
    public boolean onItemLongClick(int position) {
        Log.d(TAG,"onItemLongClick:"+position);
        return false;
    }

    //最新修改排序
    class FileComparator implements Comparator<File> {
        /**
         * Orders files newest first by lastModified: a file modified at 100 compared with one at
         * 200 returns 1, so the newer one sorts ahead.
         */
        @Override
        public int compare(File file, File newFile) {
            if (file.lastModified() < newFile.lastModified()) {
                return 1;
            } else {
                return -1;
            }
        }
    }
}

/*
 * Shows the video files on the chosen camera's card as a paged list, with pull-to-refresh, an edit
 * mode for deleting several files, and a per-file menu to play, download or delete. onCreateView
 * picks the camera: the saved device id if it is still in DeviceFragment.mDevList, otherwise the
 * first device. loadDeviceFiles then makes a LuDevFileManager and asks the device for the first
 * page from a worker thread. The reply comes back as a "g_controlResultNotification" broadcast,
 * and LuDeviceParamReceiver forwards it to mUIHandler, which feeds the manager and copies its
 * video list into mDataSource before rebuilding the rows. Download chunks and progress arrive
 * through the data-center and manager callbacks; progress is repainted on the main thread.
 * mDataSource is shared by the adapter, the handler and the delete worker, and each row position
 * indexes it.
 */
package com.view.ppcs.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.view.ppcs.Adapter.LuDevFileListItemViewHolde;
import com.view.ppcs.Adapter.LuSettingAdapter;
import com.view.ppcs.Adapter.LuSettingItem;
import com.view.ppcs.AppApplication;
import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuDevFileManager;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.DataCenter.LuPPCSDataCenterInterface;
import com.view.ppcs.R;
import com.view.ppcs.View.LuEmptyView;
import com.view.ppcs.activity.LuDeviceFilePlayActivity;
import com.view.ppcs.fragment.base.BaseFragment;
import com.view.ppcs.util.LuUtils;
import com.view.ppcs.util.SharedPreferencesManager;
import com.view.ppcs.util.UiUtil;
import com.view.ppcs.widget.DeviceSelAdapter;
import com.xujiaji.happybubble.BubbleDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves three roles: row factory and binder for LuSettingAdapter, data-center sink (only download
 * data is used; audio and video are ignored), and receiver of download-state callbacks from
 * LuDevFileManager.
 */
public class DevFileFragment extends BaseFragment implements LuSettingAdapter.LuSettingAdapterCallback, LuPPCSDataCenterInterface, LuDevFileManager.LuDevFileManagerCallback {

    /**
     * Set in onCreate to the hosting activity, before onCreateView uses it to register the
     * broadcast receiver; onDestroy unregisters the receiver on the same context.
     */
    private Context m_context = null;
    private String TAG = "DevFileFragment";
    private TextView fileNameTv;
    private View rootView;
    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;
    /**
     * One row item per mDataSource entry. Each item carries only its index as text, so the binder
     * has to look the file up in mDataSource.
     */
    private List<LuSettingItem> mItemList = new ArrayList<>();
    private LuEmptyView mEmptyView = null;
    private RefreshLayout mRefreshLayout = null;
    /**
     * The files currently shown. The list handler replaces it from the manager on each reply, and
     * a confirmed delete removes entries. updateHolder and item clicks index it by row position.
     */
    private ArrayList<LuDevFileManager.LuDevFileModel> mDataSource = new ArrayList<>();
    /**
     * The selected camera, or null when the device list is empty; several actions check it before
     * touching fileManager.
     */
    public LuCameraModel mCamModel = null;
    /**
     * Holds paging and download state for mCamModel. loadDeviceFiles creates a new one for each
     * camera change, and it is null when there is no camera.
     */
    public LuDevFileManager fileManager = null;
    private LuDeviceParamReceiver mParamReceiver = null;
    private boolean mIsLoading = false;
    /**
     * While true, rows show selection state, taps toggle selection instead of opening the menu,
     * and refresh and load-more are disabled.
     */
    public boolean mIsEdit = false;
    private BubbleDialog bubbleDialog;
    /**
     * Message codes for mUIHandler: a download-progress update, a file-list reply, and the result
     * of a delete.
     */
    private static final int g_message_what_downloadstate = 10010;
    private static final int g_did_load_flielist = 10011;
    private static final int g_delete_files_succeed = 10012;
    private static final int g_delete_files_failed = 10013;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_context = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView survives view recreation. On reuse it is detached from its old parent, since a
        // view that has a parent cannot be added to a new container. The layout is inflated and
        // the receiver registered only on the first pass.
        if (rootView != null) {
            ViewGroup viewGroup = (ViewGroup) rootView.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_device_files, null);
            initView(rootView);
            mParamReceiver = new LuDeviceParamReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("g_controlResultNotification");
            // From Android 13 the export flag can be given. Not exported keeps the receiver from
            // taking broadcasts sent by other apps.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                m_context.registerReceiver(mParamReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                m_context.registerReceiver(mParamReceiver, filter);
            }
        }
        // select device
        String devid = SharedPreferencesManager.getLastDevFileOperateDevid(AppApplication.appContext);
        // Choice order: the saved device id if it is still in the list, then the first device,
        // then none.
        mCamModel = null;
        if (devid != null) {
            for (LuCameraModel camModel : DeviceFragment.mDevList) {
                if (camModel.devId.equals(devid)) {
                    mCamModel = camModel;
                    break;
                }
            }
        }
        if (mCamModel == null) {
            if (DeviceFragment.mDevList.size() > 0) {
                mCamModel = DeviceFragment.mDevList.get(0);
            }
        }
        if (mCamModel == null) {
            // With no device, the saved choice is cleared and the camera label is hidden.
            SharedPreferencesManager.setLastDevFileOperateDevid(AppApplication.appContext, null);
            fileNameTv.setVisibility(View.GONE);
        } else {
            fileNameTv.setVisibility(View.VISIBLE);
            fileNameTv.setText(String.format("%s(%s)", mCamModel.camAlias, mCamModel.devId));
        }
        // Files are reloaded only when there is no manager or the camera changed. Returning to the
        // tab with the same camera keeps the loaded pages and downloads. With no camera and no
        // manager, loadDeviceFiles just empties the list.
        if (fileManager == null || fileManager.camModel != mCamModel) {
            loadDeviceFiles();
        }
        // Takes the data-center callback so that download chunks reach handleDownloadData.
        LuPPCSDataCenter.getInstance().setInterface(this);
        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen cancels every pending download and leaves edit mode, so no selection
        // or delete button is left behind.
        if (fileManager != null && fileManager.isDownloading()) {
            fileManager.cancelAllDownload();
        }
        willEnterEditMode(false);
    }

    @Override
    public void onDestroy() {
        // registered once with the view, so it goes with the fragment
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example if no view was ever created; that case is ignored.
            m_context.unregisterReceiver(mParamReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Live view and playback take the data callback while they show; downloads need it back.
        LuPPCSDataCenter.getInstance().setInterface(this);
    }

    private void initView(View v) {
        // Runs once per inflated rootView. It wires the title bar, the list and the refresh
        // layout, then builds rows from the still-empty mDataSource.
        setTitle(getString(R.string.tabbar_message), rootView);
        hiddenLeftIcon(rootView);
        fileNameTv = v.findViewById(R.id.filename_tv);
        // The filter icon opens the device chooser. It refuses while there is no camera or a
        // download is running, because switching cameras replaces fileManager.
        showRightIcon(rootView, R.mipmap.image_nav_filter, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCamModel == null) {
                    UiUtil.showMsg(m_context, getString(R.string.file_device_nodevice));
                } else if (fileManager.isDownloading()) {
                    UiUtil.showMsg(m_context, getString(R.string.lu_download_wait_by_download));
                } else {
                    initBubbleDialog();
                    bubbleDialog.show();
                }
            }
        }, getResources().getColor(R.color.title_blue));

        // The left title toggles edit mode and uses the same guards as the filter icon.
        showLeftTitle(rootView, m_context.getString(R.string.global_edit), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCamModel == null) {
                    UiUtil.showMsg(m_context, getString(R.string.file_device_nodevice));
                } else if (fileManager.isDownloading()) {
                    UiUtil.showMsg(m_context, getString(R.string.lu_download_wait_by_download));
                } else {
                    willEnterEditMode(!mIsEdit);
                }
            }
        }, m_context.getColor(R.color.theamColor));

        mEmptyView = v.findViewById(R.id.emptyview);
        mEmptyView.setEmptyInfo(R.string.global_nofile, R.mipmap.blank_new_bg);

        mListView = v.findViewById(R.id.listview);
        mListAdapter = new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);
        // The ListView shows mEmptyView by itself whenever the adapter has no rows.
        mListView.setEmptyView(mEmptyView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClickedAction(position);
            }
        });
        mRefreshLayout = v.findViewById(R.id.refreshLayout);
        mRefreshLayout.setEnableAutoLoadMore(false);
        ClassicsHeader classicsHeader = new ClassicsHeader(m_context);
        classicsHeader.setEnableLastTime(false);
        classicsHeader.setFinishDuration(0);
        mRefreshLayout.setRefreshHeader(classicsHeader);
        // These refresh texts are assigned on the ClassicsHeader and ClassicsFooter classes, not
        // on the instances created here.
        ClassicsHeader.REFRESH_HEADER_PULLING = getString(R.string.global_refresh_pulldown_to_refresh);
        ClassicsHeader.REFRESH_HEADER_REFRESHING = getString(R.string.global_refresh_loading);
        ClassicsHeader.REFRESH_HEADER_RELEASE = getString(R.string.global_refresh_release_to_refresh);
        //底部Footer
        ClassicsFooter.REFRESH_FOOTER_PULLING = getString(R.string.global_refresh_pull_up);
        ClassicsFooter.REFRESH_FOOTER_RELEASE = getString(R.string.global_refresh_loading_to_refresh);
        ClassicsFooter.REFRESH_FOOTER_LOADING = getString(R.string.global_refresh_loading);
        ClassicsFooter classicsFooter = new ClassicsFooter(m_context);
        classicsFooter.setFinishDuration(0);
        mRefreshLayout.setRefreshFooter(classicsFooter);
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // The pull-down indicator is closed at once. Progress is shown instead by the wait
                // dialog that refreshAction opens, and it stays until the list reply is handled.
                refreshLayout.finishRefresh();
                refreshAction();
            }
        });
        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Pull-up asks for the page after the manager's current one; if none is left,
                // loadMoreDevFile closes and disables the footer.
                pullupAction();
            }
        });
        // The first build usually yields no rows, so the empty view shows until a reply arrives.
        reloadData();
    }


    /**
     * A new dialog is built on each open, anchored to the filter icon and listing
     * DeviceFragment.mDevList. Because the tapped position indexes mDevList directly, the
     * adapter's order must match that list. A pick saves the id for the next onCreateView, updates
     * the label and reloads the files.
     */
    private void initBubbleDialog() {
        ImageView ivRight = rootView.findViewById(R.id.right_image);
        // 设置内容view
        View deviceChooseView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_device_sel, null);
        ListView lv = deviceChooseView.findViewById(R.id.device_sel_lv);
        DeviceSelAdapter deviceSelAdapter = new DeviceSelAdapter(getActivity());
        lv.setAdapter(deviceSelAdapter);
        deviceSelAdapter.setData(DeviceFragment.mDevList, false);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mCamModel = DeviceFragment.mDevList.get(position);
                SharedPreferencesManager.setLastDevFileOperateDevid(AppApplication.appContext, mCamModel.devId);
                fileNameTv.setVisibility(View.VISIBLE);
                fileNameTv.setText(String.format("%s(%s)", mCamModel.camAlias, mCamModel.devId));
                bubbleDialog.dismiss();
                loadDeviceFiles();
            }
        });

        bubbleDialog = new BubbleDialog(getActivity())
                .setBubbleContentView(deviceChooseView)
                .setClickedView(ivRight)
                .setPosition(BubbleDialog.Position.BOTTOM)
                .setTransParentBackground()
                .calBar(true);

    }

    /**
     * Rebuilds all rows from mDataSource. The third argument is true for every row but the last:
     * with 3 files it is true, true, false. setDataList hands the adapter the same mItemList
     * instance each time.
     */
    public void reloadData() {
        mItemList.clear();
        for (int i = 0; i < mDataSource.size(); ++i) {
            mItemList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_devfile, String.valueOf(i), (i < mDataSource.size() - 1)));
        }
        mListAdapter.setDataList(mItemList);
    }

    /**
     * Each call discards the previous manager with its paging and download state. The visible list
     * is emptied before the new first-page request, so files from the old camera never stay on
     * screen.
     */
    public void loadDeviceFiles() {
        if (mCamModel == null) {
            fileManager = null;
            mDataSource.clear();
            reloadData();
        } else {
            fileManager = new LuDevFileManager(m_context, mCamModel);
            fileManager.setInterface(this);
            mDataSource.clear();
            reloadData();
            refreshAction();
        }
    }

    /**
     * page is the zero-based number of pages already loaded, and the request asks for page + 1.
     * For example, page 0 with 3 total pages sends
     * {"cmd":"GetTfVideoList","page":1,"count":g_devfile_max_number_page}. It returns true only
     * when a request was sent; the reply arrives later through LuDeviceParamReceiver.
     */
    public boolean loadMoreDevFile(int page) {
        mIsLoading = true;
        if (page < fileManager.totalPageWithType(1)) {
            JSONObject userInfo = new JSONObject();
            try {
                userInfo.put("cmd", "GetTfVideoList");
                userInfo.put("page", page + 1);
                userInfo.put("count", LuDevFileManager.g_devfile_max_number_page);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The return value is not used here. The page data comes back as a broadcast handled
            // by LuDeviceParamReceiver.
            LuPPCSDataCenter.getInstance().sendUserData(userInfo, mCamModel.devId);
            return true;
        } else {
            Log.d(TAG, "已经是最后一页了");
            // No page left: the load-more footer is closed and disabled, on the main thread, as
            // this can run on a worker thread.
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    mRefreshLayout.finishLoadMore();
                    mRefreshLayout.setEnableLoadMore(false);
                }
            });
            return false;
        }
    }

    /**
     * Asks for the first page. With no camera it does nothing; with an offline camera it shows a
     * message and does nothing else. Otherwise the wait dialog opens on the calling thread and the
     * request is sent from a new thread. The list handler dismisses the dialog.
     */
    public void refreshAction() {
        if (mCamModel == null) {
            return;
        }
        if (!mCamModel.isOnline()) {
            UiUtil.showMsg(m_context, getString(R.string.global_offline));
            return;
        }
        UiUtil.showWaitDialog(m_context, m_context.getString(R.string.wait));
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadMoreDevFile(0);
            }
        }).start();
    }

    public boolean pullupAction() {
        // Continues from the manager's current page, so the next request asks for the following
        // device page. With no camera there is no manager and nothing to load.
        if (fileManager == null) {
            mRefreshLayout.finishLoadMore();
            return false;
        }
        // Uses the same type 1 as totalPageWithType, so the current page and the page count refer
        // to the same list.
        int page = fileManager.curPageWithType(1);
        return loadMoreDevFile(page);
    }

    /**
     * Switches the title bar and list between browse and edit. Entering edit clears every
     * selection, swaps the filter icon for a Delete title, and turns the left title into Cancel.
     * Leaving restores the icon and the Edit title.
     */
    public void setEdit(boolean edit) {
        mIsEdit = edit;
        mListAdapter.notifyDataSetChanged();
        mRefreshLayout.setEnableRefresh(!mIsEdit);
        mRefreshLayout.setEnableLoadMore(!mIsEdit);
        if (mIsEdit) {
            selectAll(false);
            hiddenRightIcon(rootView);
            showRightTitle(rootView, m_context.getString(R.string.global_delete), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With nothing selected, Delete only shows a hint and no confirmation dialog
                    // opens.
                    if (getSelectCount() == 0) {
                        UiUtil.showMsg(m_context, m_context.getString(R.string.lu_download_need_select_file));
                        return;
                    }
                    UiUtil.showConfirmDialog(m_context, null, m_context.getString(R.string.lu_download_delete_all_confirm), new UiUtil.LuConfirmDialogInterface() {
                        @Override
                        public void didClickedOK() {
                            UiUtil.showWaitDialog(m_context, m_context.getString(R.string.wait));
                            // doDeleteFiles blocks for up to 20 seconds waiting for the device, so
                            // it runs on its own thread; the selection is read there from
                            // mDataSource.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    List<LuDevFileManager.LuDevFileModel> list = getSelectFiles();
                                    doDeleteFiles(list);
                                }
                            }).start();
                        }
                    });
                }
            }, m_context.getColor(R.color.theamColor));
            setLeftTitle(m_context.getString(R.string.global_cancel), rootView);
        } else {
            showRightIcon(rootView);
            hiddenRightTitle(rootView);
            setLeftTitle(m_context.getString(R.string.global_edit), rootView);
        }
    }

    /**
     * Counts the models flagged isSelected. That flag lives on the file models themselves, so it
     * persists across row rebinding.
     */
    public int getSelectCount() {
        int count = 0;
        for (LuDevFileManager.LuDevFileModel model : mDataSource) {
            if (model.isSelected) {
                count++;
            }
        }
        return count;
    }

    public List<LuDevFileManager.LuDevFileModel> getSelectFiles() {
        List<LuDevFileManager.LuDevFileModel> list = new ArrayList<>();
        for (LuDevFileManager.LuDevFileModel model : mDataSource) {
            if (model.isSelected) {
                list.add(model);
            }
        }
        return list;
    }

    /**
     * Sets every model's flag and repaints the rows; setEdit calls it with false so edit mode
     * starts with nothing selected.
     */
    public void selectAll(boolean selected) {
        for (LuDevFileManager.LuDevFileModel model : mDataSource) {
            model.isSelected = selected;
        }
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the per-file menu. The download button reads Cancel while the file is downloading or
     * waiting in the queue, and Download otherwise; its click uses the same test to choose between
     * cancel and start.
     */
    private void showOperateMenu(LuDevFileManager.LuDevFileModel model) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = View.inflate(getActivity(), R.layout.dialog_file_menu, null);
        TextView name_tv = v.findViewById(R.id.name_tv);
        TextView play_btn = v.findViewById(R.id.play_btn);
        TextView cancel_btn = v.findViewById(R.id.cancel_btn);
        TextView delete_btn = v.findViewById(R.id.delete_btn);
        TextView download_btn = v.findViewById(R.id.download_btn);
        name_tv.setText(model.displayName);
        if (model.downloadState == LuDevFileManager.LuDownloadState_downloading || model.downloadState == LuDevFileManager.LuDownloadState_wait) {
            download_btn.setText(R.string.liveview_cancel_download);
        } else {
            download_btn.setText(R.string.liveview_download);
        }
        builder.setView(v);
        final AlertDialog dialog = builder.create();
        dialog.show();
        play_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Playback is refused while any download runs, and the menu closes in every case.
                if (fileManager.isDownloading()) {
                    UiUtil.showMsg(m_context, getString(R.string.lu_download_wait_by_download));
                } else {
                    // A finished download whose local file still exists opens in an external video
                    // player. Any other case streams the device file in LuDeviceFilePlayActivity,
                    // which receives the model through a static field and the device id through
                    // the bundle.
                    if (model.downloadState == LuDevFileManager.LuDownloadState_succeed && new File(model.targetPath).exists()) {
                        File file = new File(model.targetPath);
                        if (file.exists()) {
                            AppApplication.isBackgroundRun = true;
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // a content URI: from API 24 a file URI handed to another app throws
                            Uri uri = LuUtils.getFileUriForPath(m_context, file.getAbsolutePath());
                            intent.setDataAndType(uri, "video/*");
                            // Without the read grant, the receiving player could not open the
                            // content URI.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            DevFileFragment.this.startActivity(intent);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("devid", mCamModel.devId);
                            LuDeviceFilePlayActivity.fileModel = model;
                            LuUtils.gotoActivity(m_context, LuDeviceFilePlayActivity.class, bundle);
                        }
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("devid", mCamModel.devId);
                        LuDeviceFilePlayActivity.fileModel = model;
                        LuUtils.gotoActivity(m_context, LuDeviceFilePlayActivity.class, bundle);
                    }
                }
                dialog.dismiss();
            }
        });
        download_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (model.downloadState == LuDevFileManager.LuDownloadState_downloading || model.downloadState == LuDevFileManager.LuDownloadState_wait) {
                    fileManager.cancelDownload(model);
                } else {
                    fileManager.startDownload(m_context, model);
                }
                dialog.dismiss();
            }
        });

        delete_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The single-file delete reuses doDeleteFiles with a one-element list on a worker
                // thread, after a confirmation titled with the file name.
                UiUtil.showConfirmDialog(m_context, model.displayName, getString(R.string.lu_download_delete_confirm), new UiUtil.LuConfirmDialogInterface() {
                    @Override
                    public void didClickedOK() {
                        dialog.dismiss();
                        List<LuDevFileManager.LuDevFileModel> list = new ArrayList<>();
                        list.add(model);
                        UiUtil.showWaitDialog(m_context, m_context.getString(R.string.wait));
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                doDeleteFiles(list);
                            }
                        }).start();
                    }
                });
            }
        });
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Runs on a worker thread and blocks until the device answers or 20000 ms pass. It first
     * cancels any download of the doomed files, then sends
     * {"cmd":"DeleteTfFile","count":n,"value":[{"patch":path},...]}. Only a reply with state 0
     * counts as success; a null reply or a missing field keeps state at -1 and takes the failure
     * path.
     */
    public void doDeleteFiles(final List<LuDevFileManager.LuDevFileModel> list) {
        JSONArray array = new JSONArray();
        for (LuDevFileManager.LuDevFileModel model : list) {
            if (model.downloadState == LuDevFileManager.LuDownloadState_downloading || model.downloadState == LuDevFileManager.LuDownloadState_wait) {
                fileManager.cancelDownload(model);
            }
            JSONObject userInfo = new JSONObject();
            try {
                userInfo.put("patch", model.devAbsolutPath);
                array.put(userInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONObject userInfo = new JSONObject();
        try {
            userInfo.put("cmd", "DeleteTfFile");
            userInfo.put("count", array.length());
            userInfo.put("value", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject result = LuPPCSDataCenter.getInstance().sendUserData(userInfo, mCamModel.devId, true, 20 * 1000);
        int state = -1;
        if (result != null && result.has("state")) {
            try {
                state = result.getInt("state");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (state == 0) {
            // Removed locally only after the device confirms the deletion. The shown list changes
            // on the main thread, where the adapter reads it, and the rows are rebuilt with it.
            final int left = mDataSource.size() - list.size();
            for (LuDevFileManager.LuDevFileModel model : list) {
                fileManager.deleteFileModel(model);
            }
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDataSource.removeAll(list);
                    reloadData();
                }
            });

            // left is the number of rows that will remain. For example, 20 shown minus 6 deleted
            // gives 14, which is below 15, so the next page is requested. When that request goes
            // out, the list reply later dismisses the wait dialog and, in edit mode, ends edit and
            // reports success. Otherwise the delete-succeeded message does that now.
            if (left < 15 && pullupAction()) {
                // do nothing
            } else {
                mUIHandler.sendEmptyMessage(g_delete_files_succeed);
            }
        } else {
            // On failure nothing is removed and edit mode stays, so the user can retry with the
            // same selection.
            mUIHandler.sendEmptyMessage(g_delete_files_failed);
        }
    }

    @Override
    public Object createHolder(int viewType, View v) {
        // Every row uses the same holder type, whatever viewType is.
        return new LuDevFileListItemViewHolde(m_context, v);
    }

    @Override
    public void updateHolder(int position, Object holder) {
        // position indexes mDataSource. It is stored on the model as positionInAdapter so that
        // later download-state callbacks can name the row to repaint.
        if (holder == null) return;
        LuDevFileManager.LuDevFileModel model = mDataSource.get(position);
        model.positionInAdapter = position;
        LuDevFileListItemViewHolde _holder = (LuDevFileListItemViewHolde) holder;
        _holder.updateModel(m_context, model, mIsEdit);
    }

    public void itemClickedAction(int position) {
        LuDevFileManager.LuDevFileModel model = mDataSource.get(position);
        if (mIsEdit) {
            // In edit mode a tap only flips the selection and repaints; outside edit mode it opens
            // the file menu.
            model.isSelected = !model.isSelected;
            mListAdapter.notifyDataSetChanged();
            getSelectCount();
        } else {
            showOperateMenu(model);
        }
    }

    public void willEnterEditMode(boolean enable) {
        // Only forwards to setEdit; onStop and the handlers call it with false to leave edit mode.
        setEdit(enable);
    }

    @Override
    public void handleDownloadData(String filepath, byte[] data, int offset, int length, int finished) {
        // Download chunks go straight to the manager, which owns the file being written.
        fileManager.handleDownloadData(filepath, data, offset, length, finished);
    }

    @Override
    public void updateDownloadState(int state, float downloadSize, String targetPath, int positionInAdapter) {
        Message msg = new Message();
        msg.what = g_message_what_downloadstate;
        Bundle bundle = new Bundle();
        bundle.putInt("state", state);
        bundle.putFloat("progress", downloadSize);
        bundle.putInt("position", positionInAdapter);
        bundle.putString("fileid", targetPath);
        msg.setData(bundle);
        mUIHandler.sendMessage(msg);
    }

    @Override
    public void handleAudioData(String dataRes, byte[] pcm, int len, int num) {

    }

    @Override
    public void handleVideoData(String dataResource, int trackno, byte[] framedata, int framelen, int framecount, int frametag, long timestamp, int channel, long pts, long dts, int[] reference) {

    }

    /**
     * Created without a Looper argument, so it runs on the looper of the thread that constructs
     * the fragment. It handles progress, list replies and delete results. Returning false lets
     * Handler also call its own handleMessage.
     */
    final Handler mUIHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == g_message_what_downloadstate) {
                Bundle dic = msg.getData();
                if (dic != null) {
                    int state = dic.getInt("state");
                    float progress = dic.getFloat("progress");
                    int pos = dic.getInt("position");
                    String fileId = dic.getString("fileid");
                    // Only on-screen rows are repainted, by converting the adapter position to a
                    // child index. For example, with first visible 10 and pos 12, child 2 is used.
                    // Rows off screen are skipped here.
                    if (pos >= mListView.getFirstVisiblePosition()
                            && pos <= mListView.getLastVisiblePosition()) {
                        int itemVisibalePos = pos - mListView.getFirstVisiblePosition();
                        View itemView = (View) mListView.getChildAt(itemVisibalePos);
                        if (itemView != null) {
                            Object itemObj = itemView.getTag();
                            if (itemObj instanceof LuDevFileListItemViewHolde) {
                                LuDevFileListItemViewHolde devFileListItemViewHolde = (LuDevFileListItemViewHolde) itemObj;
                                devFileListItemViewHolde.updateDownloadState(m_context, state, progress, fileId);
                            }
                        }
                    }
                }
            } else if (msg.what == g_did_load_flielist) {
                mIsLoading = false;
                JSONObject jobj = (JSONObject) msg.obj;
                // The reply reports its status under "result" if present, otherwise under "state".
                // If neither key holds a number, state stays -1 and is treated like 0. -2 and -3
                // show the no-card and card-error messages.
                boolean isLastPage = fileManager.updateFileListInfo(jobj);
                int state = -1;
                try {
                    String key = "state";
                    if (jobj.has("result")) {
                        key = "result";
                    }
                    state = jobj.getInt(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The shown list is replaced by the manager's whole video list rather than
                // appended to, then the footer closes and rows rebuild.
                mDataSource.clear();
                mDataSource.addAll(fileManager.videoFileList);
                mRefreshLayout.finishLoadMore();
                mRefreshLayout.setEnableLoadMore(isLastPage);
                reloadData();
                // A reply that lands in edit mode, as after a delete that fetched the next page,
                // ends edit mode and reports the operation as done.
                if (mIsEdit) {
                    willEnterEditMode(false);
                    UiUtil.showMsg(m_context, getString(R.string.global_operation_succeed));
                }
                UiUtil.dismissWaitDialog();
                if (state == 0 || state == -1) {
                    // OK
                } else if (state == -2 || state == -3) {
                    String errMsg = (state == -2) ? getString(R.string.dev_setting_sd_nocard) : getString(R.string.dev_setting_sd_card_error);
                    UiUtil.showMsg(m_context, errMsg);
                }

            } else if (msg.what == g_delete_files_succeed) {
                // Rows are rebuilt again and edit mode ends before the wait dialog closes and the
                // success message shows.
                reloadData();
                willEnterEditMode(false);
                UiUtil.dismissWaitDialog();
                UiUtil.showMsg(m_context, getString(R.string.lu_album_delete_file_succeed));
            } else if (msg.what == g_delete_files_failed) {
                UiUtil.dismissWaitDialog();
                UiUtil.showMsg(m_context, getString(R.string.lu_download_delete_failed));
            }
            return false;
        }
    });

    /**
     * Filters control-result broadcasts and passes only GetTfVideoList replies for the current
     * camera to mUIHandler as JSON.
     */
    class LuDeviceParamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("g_controlResultNotification")) {
                String devid = intent.getExtras().getString("devid");
                // Replies without a device id, for another device, or arriving when no camera is
                // selected are dropped.
                if (devid == null) return;
                if (mCamModel == null || !devid.equals(mCamModel.devId)) return;
                String jsonstring = intent.getExtras().getString("userinfo");
                try {
                    JSONObject jobj = new JSONObject(jsonstring);
                    // A missing "cmd" or an unparsable payload throws and is only logged, so that
                    // reply is ignored.
                    String cmd = jobj.getString("cmd");
                    if (cmd.equals("GetTfVideoList")) {
                        Message msg = new Message();
                        msg.what = g_did_load_flielist;
                        msg.obj = jobj;
                        mUIHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


}

/*
 * Shows the message list for one selected camera device, backed by a local SQLite store that is
 * filled from the server. Each load runs on a new worker thread: it queries the server, reads a
 * page from the local database, and posts the list change and then refreshMessageData to the main
 * handler, which rebuilds the rows and decides whether load more is allowed. mDataSource holds the
 * models, and mItemList holds one LuSettingItem per model, carrying its index. Edit mode adds
 * selection and deletion through the tool view. When the static didDeleteMsg flag is set, onResume
 * reloads the list from the database.
 */
package com.view.ppcs.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.view.ppcs.Adapter.LuMessageListItemViewHolde;
import com.view.ppcs.Adapter.LuMessageModel;
import com.view.ppcs.Adapter.LuMessageSQLiteOpenHelper;
import com.view.ppcs.Adapter.LuSettingAdapter;
import com.view.ppcs.Adapter.LuSettingItem;
import com.view.ppcs.AppApplication;
import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.R;
import com.view.ppcs.View.LuAlbumToolView;
import com.view.ppcs.View.LuEmptyView;
import com.view.ppcs.activity.LuLocalImagePreviewActivity;
import com.view.ppcs.fragment.base.BaseFragment;
import com.view.ppcs.util.LuHttpUtil;
import com.view.ppcs.util.SharedPreferencesManager;
import com.view.ppcs.util.LuUtils;
import com.view.ppcs.util.UiUtil;
import com.view.ppcs.widget.DeviceSelAdapter;
import com.xujiaji.happybubble.BubbleDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

public class MessageFragment extends BaseFragment implements LuAlbumToolView.LuAlbumToolViewCallback, LuSettingAdapter.LuSettingAdapterCallback {

    /**
     * Set from getActivity() in onCreate; used for resources, the database helper and the
     * adapters.
     */
    private Context m_context = null;

    private  String TAG = "MessageFragment";

    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;
    private LuAlbumToolView mToolView = null;

    private List<LuSettingItem> mItemList = new ArrayList<LuSettingItem>();

    private LuEmptyView mEmptyView = null;
    private RefreshLayout mRefreshLayout = null;


    /**
     * Message models in display order; entry i backs list row i because reloadData builds exactly
     * one row per entry.
     */
    private ArrayList<LuMessageModel> mDataSource = new ArrayList<>();
    // Worker threads post their list and view changes here; unlike getActivity(), it is still
    // there after the fragment is detached.
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Whether the server may still hold older messages. It is set from the page size of the last
     * server query and read by initTableRefreshFooter and pullupAction.
     */
    private boolean hasOldOnServer = true;

    private View rootView;
    /**
     * Device whose messages are shown. It is null only when the device list is empty; then loads
     * skip the database and server and just refresh the UI.
     */
    public  LuCameraModel mDevice = null;
    private boolean             mIsLoading          = false;
    /**
     * In edit mode, row clicks toggle selection, and pull-to-refresh and load more are off.
     */
    public  boolean mIsEdit = false;
    /**
     * Last select-all state; the right title button toggles it through selectAll(!mSelectAll).
     */
    private boolean             mSelectAll          = false;

    /**
     * Rebuilt by initBubbleDialog on every tap of the right icon.
     */
    private BubbleDialog bubbleDialog;
    private TextView fileNameTv;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_context=getActivity();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is kept across view recreation. When reused it is detached from its old
        // parent so the container can add it again, and initView runs only on the first inflate.
        if (rootView!=null){
            ViewGroup parent=(ViewGroup)rootView.getParent();
            if (parent!=null){
                parent.removeView(rootView);
            }
        }else {
            rootView =inflater.inflate(R.layout.fragment_message,null);
            initView(rootView);
        }
        // restore the last operated device, falling back to the first one
        String uid=SharedPreferencesManager.getLastDevFileOperateDevid(AppApplication.appContext);
        mDevice =null;
        // If the saved id matches no device, mDevice stays null here and the first device is used
        // below.
        if (uid!=null){
            for (LuCameraModel model:DeviceFragment.mDevList){
                if (model.devId.equals(uid)){
                    mDevice=model;
                    break;
                }

            }
        }
        if (mDevice==null&& DeviceFragment.mDevList.size()>0){
            mDevice=DeviceFragment.mDevList.get(0);
        }
        // With no device at all, the saved id is cleared and the device label is hidden.
        if (mDevice==null){
            SharedPreferencesManager.setLastDevFileOperateDevid(AppApplication.appContext,null);
            fileNameTv.setVisibility(View.GONE);
        }else {
            fileNameTv.setVisibility(View.VISIBLE);
            fileNameTv.setText(String.format("%s(%s)",mDevice.camAlias,mDevice.devId));
        }
        // This wait dialog is dismissed by refreshMessageData once loadLatestMessage posts its
        // result.
        UiUtil.showWaitDialog(getActivity(),getString(R.string.wait));
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"load message 3333");
                loadLatestMessage();
            }
        }).start();
        return rootView;
    }


    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen always drops edit mode, which also clears the selection.
        willEnterEditMode(false);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Reloads from the database only, with no server query.
        if(didDeleteMsg){
            didDeleteMsg = false;
            loadLocalMessages();
        }
    }

    private void initView(View view) {
        // Uses rootView, which onCreateView assigns before calling initView.
        setTitle(getString(R.string.tabbar_message),rootView);
        hiddenLeftIcon(rootView);
        fileNameTv = view.findViewById(R.id.filename_tv);
        // The right icon opens the device picker; a new bubble dialog is built on each tap.
        showRightIcon(rootView, R.mipmap.image_nav_filter, (v -> {
            initBubbleDialog();
            bubbleDialog.show();
        }),getResources().getColor(R.color.title_blue));
        showLeftTitle(rootView,m_context.getString(R.string.global_edit),(v -> {
            willEnterEditMode(!mIsEdit);
        }),m_context.getColor(R.color.theamColor));
        mEmptyView = view.findViewById(R.id.emptyview);
        mEmptyView.setEmptyInfo(R.string.global_no_message,R.mipmap.blank_new_bg);
        mListView = view.findViewById(R.id.listview);

        mToolView = view.findViewById(R.id.toolview);
        mToolView.setVisibility(View.GONE);
        mToolView.setToolViewType(LuAlbumToolView.LuToolViewType_message);
        mToolView.setInterface(this);
        mListAdapter = new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);
        // The empty view is shown whenever the adapter has no rows.
        mListView.setEmptyView(mEmptyView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClickedAction(position);
            }
        });
        // pull-to-refresh header and load-more footer
        mRefreshLayout = view.findViewById(R.id.refreshLayout);
        mRefreshLayout.setEnableAutoLoadMore(false);
        ClassicsHeader header = new ClassicsHeader(m_context);
        header.setEnableLastTime(false);
        header.setFinishDuration(0);
        mRefreshLayout.setRefreshHeader(header);
        // These are static fields, so the texts apply to every ClassicsHeader and ClassicsFooter
        // created afterwards, not only to this list.
        ClassicsHeader.REFRESH_HEADER_PULLING = getString(R.string.global_refresh_pulldown_to_refresh);
        ClassicsHeader.REFRESH_HEADER_REFRESHING = getString(R.string.global_refresh_loading);
        ClassicsHeader.REFRESH_HEADER_RELEASE = getString(R.string.global_refresh_release_to_refresh);
        ClassicsFooter.REFRESH_FOOTER_PULLING = getString(R.string.global_refresh_pull_up);
        ClassicsFooter.REFRESH_FOOTER_RELEASE = getString(R.string.global_refresh_loading_to_refresh);
        ClassicsFooter.REFRESH_FOOTER_LOADING = getString(R.string.global_refresh_loading);

        ClassicsFooter footer = new ClassicsFooter(m_context);
        footer.setFinishDuration(0);
        mRefreshLayout.setRefreshFooter(footer);
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                refreshAction();
            }
        });
        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                pullupAction();
            }
        });

        // mDataSource is still empty here, so the list starts with no rows until the first load
        // finishes.
        reloadData();

    }

    private void initBubbleDialog() {
        // The title bar's right icon, used as the anchor the bubble points at.
        ImageView imageView = rootView.findViewById(R.id.right_image);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogview = inflater.inflate(R.layout.dialog_device_sel, null);

        ListView deviceSelListView = dialogview.findViewById(R.id.device_sel_lv);
        DeviceSelAdapter adapter = new DeviceSelAdapter(getActivity());
        deviceSelListView.setAdapter(adapter);
        adapter.setData(DeviceFragment.mDevList,false);
        deviceSelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes DeviceFragment.mDevList directly because the adapter was given
                // that same list.
                mDevice = DeviceFragment.mDevList.get(position);
                // Saved so that onCreateView restores this device the next time the view is
                // created.
                SharedPreferencesManager.setLastDevFileOperateDevid(AppApplication.appContext,mDevice.devId);
                fileNameTv.setVisibility(View.VISIBLE);
                fileNameTv.setText(String.format("%s(%s)", mDevice.camAlias,mDevice.devId));
                UiUtil.showWaitDialog(getActivity(),getString(R.string.wait));
                bubbleDialog.dismiss();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG,"load message 11111");
                        loadLatestMessage();
                    }
                }).start();
            }
        });
        // device picker bubble anchored below the right title icon
        bubbleDialog = new BubbleDialog(getActivity())
                .setBubbleContentView(dialogview)
                .setClickedView(imageView)
                .setPosition(BubbleDialog.Position.BOTTOM)
                .setTransParentBackground()
                .calBar(true);
    }

    /**
     * Rebuilds mItemList with one message-type item per model. The third argument is true for all
     * but the last; for example, 3 messages give true, true, false. It hands the list to the
     * adapter, so it must run on the UI thread.
     */
    public void reloadData()
    {
        mItemList.clear();

        for (int i=0; i< mDataSource.size(); i++) {

            mItemList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_message, String.valueOf(i), i < mDataSource.size()-1));
        }
        mListAdapter.setDataList(mItemList);
    }

    /**
     * Runs on the calling thread, the UI thread when called from onResume. It replaces mDataSource
     * with up to g_server_msg_query_max_count stored messages, leaves hasOldOnServer unchanged,
     * then updates the footer and the rows.
     */
    public void loadLocalMessages(){
        if( mDevice != null) {
            List<LuMessageModel> messageList = LuMessageSQLiteOpenHelper.getInstance(m_context).queryMessageForDevid(mDevice.p2pId(), LuMessageModel.g_server_msg_query_max_count);
            mDataSource.clear();
            if (messageList != null && messageList.size() > 0) {
                mDataSource.addAll(messageList);
            }
        }
        initTableRefreshFooter();
        reloadData();
    }
    /**
     * Meant for a worker thread, since it makes a blocking server query before reading the
     * database. The handler runs posts in order, so the list replacement posted here runs before
     * the refreshMessageData runnable that rebuilds the rows.
     */
    public void loadLatestMessage(){
        if(mDevice != null) {
            LuMessageSQLiteOpenHelper.getInstance(m_context).queryMessageForDevid(mDevice.p2pId(), 0);

            // fetch the newest messages from the server into the local database
            LuHttpUtil.queryMsgFromMsgid(0L, 3, "123456", mDevice.p2pId(), mDevice.serverAddr());

            List<LuMessageModel> messageList = LuMessageSQLiteOpenHelper.getInstance(m_context).queryMessageForDevid(mDevice.p2pId(), LuMessageModel.g_server_msg_query_max_count);
            // This runs on a worker thread; mDataSource is replaced on the UI thread, where the
            // adapter reads it.
            mMainHandler.post(() -> {
                mDataSource.clear();
                if (messageList != null && messageList.size() > 0) {
                    mDataSource.addAll(messageList);
                }
            });

            // fewer than a full page means nothing older remains on the server
            if (messageList == null || messageList.size() < LuMessageModel.g_server_msg_query_max_count){
                hasOldOnServer = false;
            }else {
                hasOldOnServer = true;
            }
        }
        // Runs even without a device, so the wait dialog and the refresh indicators are cleared in
        // every case.
        refreshMessageData();
    }
    /**
     * Pages further into the history. The msgid of the last shown message is the reference for the
     * database query. The server is asked first only while hasOldOnServer is true. The new page is
     * appended on the UI thread before the rows are rebuilt.
     */
    public void loadMoreOldMessage() {
        if(mDevice != null) {
            // Reads the last element, so mDataSource is expected to hold at least one message
            // here.
            long oldestMessageIdInShowArea = mDataSource.get(mDataSource.size()-1).msgid;

            boolean needQueryFromServer = hasOldOnServer;
            if (needQueryFromServer){
                long maxMsgIdInSQLite = LuMessageSQLiteOpenHelper.getInstance(m_context).lastMessageForDevid(mDevice.p2pId());
                JSONArray arr = LuHttpUtil.queryMsgFromMsgid(maxMsgIdInSQLite, 1, "123456", mDevice.p2pId(), mDevice.serverAddr());

                // The same full-page rule as in loadLatestMessage, applied to the length of the
                // returned JSON array.
                if (arr == null|| arr.length()<LuMessageModel.g_server_msg_query_max_count){
                    hasOldOnServer = false;
                }else {
                    hasOldOnServer = true;
                }
            }
            List<LuMessageModel> messageList = LuMessageSQLiteOpenHelper.getInstance(m_context).queryMsgForDevid(mDevice.p2pId(),LuMessageModel.g_server_msg_query_max_count,oldestMessageIdInShowArea);

            if (messageList != null){
                // Appended, not replaced, so the new page follows the messages already shown.
                mMainHandler.post(() -> mDataSource.addAll(messageList));
            }
        }
        refreshMessageData();
    }
    /**
     * Can be called from a worker thread or the UI thread; the work is posted to the main thread.
     */
    public void refreshMessageData(){
        // The steps run in this order on the main thread: close both indicators, set load more by
        // the footer rule, rebuild the rows, then dismiss the wait dialog.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mRefreshLayout.finishRefresh();
                mRefreshLayout.finishLoadMore();
                initTableRefreshFooter();
                reloadData();
                UiUtil.dismissWaitDialog();
            }
        });
    }

    // load more stays enabled while older messages exist on the server or locally
    public void initTableRefreshFooter(){
        // With an empty list, 0 is used as the reference msgid.
        long refMsgId = 0;
        if (mDataSource.size() > 0) {
            refMsgId = mDataSource.get(mDataSource.size() - 1).msgid;
        }
        // Load more needs a device, plus either possible older messages on the server or a
        // positive local count past refMsgId. For example, with hasOldOnServer false and a count
        // of 0, it is disabled. When hasOldOnServer is true, the database is not queried because
        // of short-circuit evaluation.
        boolean canLoadMore = !(mDevice == null || !hasOldOnServer && LuMessageSQLiteOpenHelper.getInstance(m_context).msgCountForDevid(mDevice.p2pId(), refMsgId) <= 0);
        mRefreshLayout.setEnableLoadMore(canLoadMore);
    }
    public void refreshAction() {
        // The pull indicator closes at once; the wait dialog shows progress instead.
        mRefreshLayout.finishRefresh();
        UiUtil.showWaitDialog(getActivity(),getString(R.string.wait));
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"load message 22222");
                loadLatestMessage();
            }
        }).start();
    }

    public  boolean pullupAction(){
        mRefreshLayout.finishLoadMore();
        // The wait dialog appears only when a server query will follow, but refreshMessageData
        // dismisses it in either case.
        if (hasOldOnServer)
            UiUtil.showWaitDialog(getActivity(), getString(R.string.wait));
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadMoreOldMessage();
            }
        }).start();
        return true;
    }
    /**
     * Marks every model and updates the right title. Passing true for bAll gives the un-select-all
     * title and an enabled tool view; false disables the tool view.
     */
    public void selectAll(boolean bAll)
    {
        mSelectAll = bAll ;
        updateSelectCount(mSelectAll, !mSelectAll);

        Iterator iter = mDataSource.iterator();
        while(iter.hasNext()) {
            LuMessageModel model = (LuMessageModel) iter.next();
            model.isSelected = bAll;
        }

        mListAdapter.notifyDataSetChanged();
    }

    public void setEdit(boolean bEdit)
    {
        // Entering and leaving edit mode both clear the selection through selectAll(false).
        mIsEdit = bEdit ;

        selectAll(false);
        mListAdapter.notifyDataSetChanged();

        mRefreshLayout.setEnableRefresh(!mIsEdit);
        // Pull-to-refresh and load more are blocked in edit mode so the list cannot be replaced
        // while items are selected. Leaving edit mode sets load more by the usual rule.
        if (mIsEdit) {
            mRefreshLayout.setEnableLoadMore(false);
        } else {
            initTableRefreshFooter();
        }

        if (mIsEdit) {
           hiddenRightIcon(rootView);
            showRightTitle(rootView,m_context.getString( R.string.lu_album_select_all),(view -> {
                selectAll(!mSelectAll);
            }),m_context.getColor(R.color.theamColor));
            setLeftTitle(m_context.getString( R.string.global_cancel),rootView);
        }
        else {
            showRightIcon(rootView);
            hiddenRightTitle(rootView);
            setLeftTitle(m_context.getString( R.string.global_edit),rootView);

        }
    }

    /**
     * Counts selected models by a full scan of mDataSource, done again on each click in edit mode.
     */
    public int getSelectCount()
    {
        int retValue = 0;
        Iterator iter = mDataSource.iterator();
        while(iter.hasNext()){
            LuMessageModel model = (LuMessageModel)iter.next();
            if (model.isSelected)
                retValue ++;
        }
        return retValue;
    }

    /**
     * Returns the model objects themselves, in display order; deletion later removes these same
     * objects from mDataSource.
     */
    public List<LuMessageModel> getSelectFiles()
    {
        List<LuMessageModel> selFileModels = new ArrayList<>();
        Iterator iter = mDataSource.iterator();
        while(iter.hasNext()){
            LuMessageModel model = (LuMessageModel)iter.next();
            if (model.isSelected)
                selFileModels.add(model );
        }
        return selFileModels;
    }

    /**
     * Sets mSelectAll and the right title text. The tool view is enabled only when disableToolView
     * is false.
     */
    public void updateSelectCount(boolean bAll,boolean disableToolView)
    {
        mSelectAll = bAll ;
        setRightTitle(bAll ? m_context.getString( R.string.lu_album_un_select_all) : m_context.getString( R.string.lu_album_select_all),rootView);
        mToolView.setEnabled(!disableToolView);
    }
    /**
     * Static, so shared by every instance. onResume reloads from the database while it is true,
     * and itemClickedAction clears it before opening a preview.
     */
    public static boolean didDeleteMsg = false;
    @Override
    public Object createHolder(int nPosition,View nSubView) {
        // Called by the adapter to create the holder for a row view.
        return new LuMessageListItemViewHolde(m_context, nSubView);
    }

    @Override
    public void updateHolder(int nPosition,Object nHodle) {

        if(nHodle == null)
            return;

        // The adapter position indexes mDataSource directly, which relies on reloadData's
        // one-row-per-model layout; the position is also stored on the model.
        LuMessageModel model = mDataSource.get(nPosition);
        model.positionInAdapter = nPosition;
        ((LuMessageListItemViewHolde)nHodle).updateModel(m_context,  mDevice.camAlias, model, mIsEdit);
    }

    // in edit mode toggles selection, otherwise previews the message picture
    public void itemClickedAction(int nPostion)
    {
        // In edit mode this toggles selection; otherwise it previews the message's picture.
        LuMessageModel model = mDataSource.get(nPostion);

        if (mIsEdit)
        {
            model.isSelected = !model.isSelected;
            mListAdapter.notifyDataSetChanged();
            int selCount = getSelectCount();
            // For example, with 5 messages all 5 selected, the title switches to un-select all;
            // with 0 selected, the tool view is disabled.
            updateSelectCount(selCount == mDataSource.size(), selCount == 0);
        }
        else {
            // Only the first picture is passed, at index 0, with the message id as its file id.
            if( model.picArr.size()>0){
                ArrayList<String> dataArr = new ArrayList<>();
                dataArr.add(model.picArr.get(0));
                ArrayList<String> msgIdArr = new ArrayList<>();
                msgIdArr.add(Long.valueOf(model.msgid).toString());

                // Cleared so a later onResume reloads only if the flag is set again before then.
                didDeleteMsg = false;

                Bundle bundle = new Bundle();
                bundle.putInt("index",0);
                bundle.putStringArrayList("dataArray",dataArr);
                bundle.putStringArrayList("fileidArray",msgIdArr);
                LuUtils.gotoActivity(m_context, LuLocalImagePreviewActivity.class,bundle);
            }
            else{
                UiUtil.showMsg(m_context,getString(R.string.lu_message_no_files));
            }
        }
    }

    /**
     * The tool view starts disabled because setEdit has just cleared the selection.
     */
    public void willEnterEditMode(boolean bNewMode) {
        setEdit(bNewMode);
        mToolView.setVisibility(bNewMode ? View.VISIBLE : View.GONE);
        mToolView.setEnabled(false);
    }

    @Override
    public void willDownloadFiles() {

    }

    @Override
    public void willShareFiles() {

    }

    /**
     * After confirmation, a worker thread takes the selection, deletes it from the database, then
     * either reloads the list or removes the deleted models locally.
     */
    @Override
    public void willDeleteFiles() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(m_context.getString(R.string.global_tip));
        builder.setMessage(R.string.lu_message_delete_confirm);
        builder.setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                UiUtil.showWaitDialog(getActivity(),getString(R.string.wait));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<LuMessageModel> messages = getSelectFiles();
                        LuMessageSQLiteOpenHelper.getInstance(m_context).deleteMessages(messages);

                        // too few messages left on screen: reload instead of just removing
                        if ((mDataSource.size() - messages.size()) < 10){
                            // For example, 12 shown with 3 deleted leaves 9, which is under 10, so
                            // the list is reloaded. 20 shown with 5 deleted leaves 15, so the
                            // models are just removed.
                            loadMoreOldMessage();
                            loadLatestMessage();

                        }else {
                            mMainHandler.post(() -> mDataSource.removeAll(messages));
                            refreshMessageData();
                        }

                        // Posted after the list updates, so edit mode ends after the list changes;
                        // willEnterEditMode touches views and therefore runs on the main thread.
                        mMainHandler.post((Runnable) () -> {
                            UiUtil.dismissWaitDialog();
                            willEnterEditMode(false);
                        });
                    }
                }).start();
            }
        });
        builder.setNegativeButton(R.string.global_cancel, null);
        builder.create();
        builder.show();
    }

}

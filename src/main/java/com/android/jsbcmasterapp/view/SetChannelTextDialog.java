/*
 * Shows a full-height, top-anchored channel settings dialog with two grids: the user's channels in
 * a DragGridView and the remaining channels in a plain GridView, both loaded from ChannelManage.
 * Outside edit mode, tapping a user channel broadcasts its index and closes the dialog. In edit
 * mode, taps move channels between the two lists and drags reorder the user list, and these
 * changes set isModify. Leaving edit mode calls saveChannel, which writes both adapters' lists on
 * a background thread and then broadcasts an update action.
 */
package com.android.jsbcmasterapp.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.jsbcmasterapp.Res;
import com.android.jsbcmasterapp.application.MyApplication;
import com.android.jsbcmasterapp.model.ChannelItem;
import com.android.jsbcmasterapp.sort.ChannelManage;
import com.android.jsbcmasterapp.utils.ToastUtils;
import com.android.jsbcmasterapp.view.channel.DragChannelAdapter;
import com.android.jsbcmasterapp.view.channel.DragGridView;
import com.android.jsbcmasterapp.view.channel.TagAdapter;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

import ren.solid.skinloader.base.SkinBaseDialog;

/**
 * 栏目设置界面
 */
@Instrumented
public class SetChannelTextDialog extends SkinBaseDialog implements View.OnClickListener {
    public ImageView image_back;
    private Context context;
    private DragChannelAdapter mAdapter = null;
    private TagAdapter mAdapterMore = null;
    private List<ChannelItem> list = new ArrayList<ChannelItem>();
    private List<ChannelItem> listMore = new ArrayList<ChannelItem>();
    /**
     * Edit mode flag. edit() copies it into both adapters, and the click handlers check it to
     * choose between opening a channel and moving it.
     */
    public boolean edit_flag = false;
    /**
     * Set when a channel is moved between lists, added from the more grid or reordered;
     * saveChannel writes to storage only while it is true.
     */
    private boolean isModify;
    private DragGridView mDragGridView = null;
    private GridView mGridViewMore = null;
    private TextView edit;
    private ImageView finish_button;

    public SetChannelTextDialog(Context context) {
        super(context, Res.getStyleID("MyDialogStyleBottom"));
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout addressDialog = (LinearLayout) inflater.inflate(Res.getLayoutID("activity_setchannel"), null);
        addressDialog.setMinimumWidth(10000);
        Window window = this.getWindow();
        Rect dm = new Rect();
        // The visible display frame is the screen area not covered by system decorations, so its
        // height makes the dialog fill the usable height from the top.
        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(dm);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.x = 0;
        layoutParams.gravity = Gravity.TOP;
        layoutParams.height = dm.height();
        this.onWindowAttributesChanged(layoutParams);
        setContentView(addressDialog);
        finish_button = (ImageView) findViewById(Res.getWidgetID("finish_button"));
        finish_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view, SetChannelTextDialog.class);
                dismiss();
            }
        });
        // initView must run first, because initData dereferences mDragGridView and mGridViewMore,
        // which are only assigned there.
        initView();
        initData();
    }

    private void initData() {
        list = ChannelManage.getManage(MyApplication.helper).getUserChannel();
        listMore = ChannelManage.getManage(MyApplication.helper).getOtherChannel();
        // The other-channel result is null-checked so the adapter and the later add and remove
        // calls always have a list to work on.
        if (listMore == null)
            listMore = new ArrayList<ChannelItem>();
        mAdapter = new DragChannelAdapter(context, list);
        mAdapterMore = new TagAdapter(context, listMore);
        mDragGridView.setAdapter(mAdapter);
        mGridViewMore.setAdapter(mAdapterMore);
        mDragGridView.setOnItemClickedListener(onItemClickedListener);
        // Position 0 is pinned, and the click handler likewise never moves position 0 out of the
        // user list.
        mDragGridView.setNotMovePosition(0);
        // 编辑状态下点击更多栏目，将其加入用户栏目
        mGridViewMore.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                CrashTrail.getInstance().onItemClickEnter(view, position, SetChannelTextDialog.class);

                if (!edit_flag) {
                    return;
                }
                // The tapped channel is appended to the end of the user list and removed from the
                // more list, and isModify makes the next saveChannel persist it.
                isModify = true;
                list.add(listMore.get(position));
                listMore.remove(position);
                mAdapter.notifyDataSetChanged();
                mAdapterMore.notifyDataSetChanged();
            }
        });
        // Gives the drag grid a reference back to this dialog, whose public checkNum and
        // changeData operate on the user list.
        mDragGridView.setSetChannel(this);
    }

    /**
     * item点击处理
     */
    public DragGridView.OnItemClickedListener onItemClickedListener = new DragGridView.OnItemClickedListener() {
        @Override
        public void onItemClick(int position) {
            // Outside edit mode a tap selects the channel: a local broadcast carries action 100
            // and the tapped index, then the dialog closes.
            if (!edit_flag) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.android.jsbcmasterapp.localbroadcast_action").putExtra("action", 100).putExtra("index", position));
                dismiss();
                return;
            }
            // Position 0 never leaves the user list, and a channel moves to the more list only
            // while more than five remain, so at least five stay; e.g. with six channels one tap
            // succeeds and leaves five, and the next tap only shows the toast.
            if (position != 0) {
                if (list.size() > 5) {
                    isModify = true;
                    listMore.add(list.get(position));
                    list.remove(position);
                    mAdapter.notifyDataSetChanged();
                    mAdapterMore.notifyDataSetChanged();
                } else {
                    ToastUtils.showShort(context, "至少保留5个栏目哦");
                }
            }
        }
    };

    /**
     * 切换编辑/完成状态，完成时保存
     */
    private void edit() {
        // Leaving edit mode saves, while entering it only switches the button label. Either way
        // the new flag is copied into both adapters and they are refreshed so their items redraw
        // for the current mode.
        if (edit_flag) {
            edit_flag = false;
            edit.setText(Res.getStringID("edit"));
            saveChannel();
        } else {
            edit_flag = true;
            edit.setText(Res.getStringID("complete"));
        }
        mAdapter.edit_flag = edit_flag;
        mAdapterMore.edit_flag = edit_flag;
        mAdapter.notifyDataSetChanged();
        mAdapterMore.notifyDataSetChanged();
    }

    /**
     * 拖拽松手后的处理
     */
    private DragGridView.DropListener onDropListener = new DragGridView.DropListener() {
        @Override
        public void refreashUI() {
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void drop(int from, int to) {
            // The dragged item is taken out of its from slot and re-added at the to slot, and the
            // adapter is set on the grid again.
            isModify = true;
            ChannelItem item = (ChannelItem) mAdapter.getItem(from);
            mAdapter.remove(item);
            mAdapter.addData(to, item);
            mAdapter.notifyDataSetChanged();
            mDragGridView.setAdapter(mAdapter);
        }

    };

    /**
     * Does nothing unless a change was recorded. The write runs in an AsyncTask off the UI thread
     * and only when the user list is non-empty; onPostExecute runs on the UI thread and sends the
     * update broadcast even when nothing was written.
     */
    public void saveChannel() {
        if (isModify) {
            AsyncTask<String, Integer, String> asyncTask = new AsyncTask<String, Integer, String>() {
                @Override
                protected String doInBackground(String... params) {
                    if (mAdapter.list != null && mAdapter.list.size() > 0) {
                        ChannelManage.getManage(MyApplication.helper).deleteAllChannel(mAdapter.list, mAdapterMore.list);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String s) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.android.jsbcmasterapp.fragment.update_channel_action"));
                    super.onPostExecute(s);
                }
            };
            asyncTask.execute("");
        }
    }

    private void initView() {
        image_back = (ImageView) findViewById(Res.getWidgetID("image_back"));
        edit = (TextView) findViewById(Res.getWidgetID("edit"));
        mDragGridView = (DragGridView) findViewById(Res.getWidgetID("m_gridchannel"));
        mGridViewMore = (GridView) findViewById(Res.getWidgetID("gridViewMore"));
        mDragGridView.setDropListener(onDropListener);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view, SetChannelTextDialog.class);
                edit();
            }
        });
        image_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view, SetChannelTextDialog.class);
                dismiss();
            }
        });
    }


    /**
     * Applies the same five-channel minimum as the item click handler: it returns true only when
     * more than five user channels exist.
     */
    public boolean checkNum() {
        if (list.size() > 5)
            return true;
        return false;
    }


    /**
     * Moves the channel at position from the user list to the end of the more list. Unlike the
     * click handler, it neither checks the five-channel minimum nor sets isModify.
     */
    public void changeData(int position) {
        listMore.add(list.get(position));
        list.remove(position);
        mAdapter.notifyDataSetChanged();
        mAdapterMore.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, SetChannelTextDialog.class);
        // No id has a case here, so a click is only reported to CrashTrail.
        switch (v.getId()) {
            default:
                break;
        }
    }

    public AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            CrashTrail.getInstance().onItemClickEnter(view, position, SetChannelTextDialog.class);
            // Only marks the dialog as modified so that a later saveChannel writes the lists.
            isModify = true;
        }
    };

    @Override
    public void dismiss() {
        super.dismiss();
    }
}

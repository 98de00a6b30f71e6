/*
 * Shows the caller's chosen image paths in a RecyclerView grid with one add cell after them until
 * maxNum are chosen, and reports taps on that cell to addOnclickListener. getItemCount and
 * getItemViewType together put the add cell at position size. onBindViewHolder loads each photo
 * from its file with ImageLoader and turns the add cell into a button. Holders are reused between
 * the two kinds of cell, so each bind resets both the image and the click listener.
 */
package com.android.jsbcmasterapp.policy.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.jsbcmasterapp.Res;
import com.android.jsbcmasterapp.application.BaseApplication;
import com.android.jsbcmasterapp.application.MyApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.ArrayList;

/**
 * Grid of the chosen images (paths of local files) followed by an "add" cell while fewer than
 * maxNum are chosen. The list is the caller's own; it changes it and calls notifyDataSetChanged.
 */
public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoHolder> {
    /**
     * View types returned by getItemViewType; all rows use the same layout, and these values only
     * steer binding.
     */
    private static final int TYPE_PHOTO = 0;
    private static final int TYPE_ADD = 1;

    private final Context context;
    private final ArrayList<String> selectedPaths;
    private final int maxNum;
    /**
     * Set by the caller; while null, taps on the add cell do nothing.
     */
    public AddOnclickListener addOnclickListener;

    public PhotoAdapter(Context context, ArrayList<String> selectedPaths, int maxNum) {
        this.context = context;
        this.selectedPaths = selectedPaths;
        this.maxNum = maxNum;
    }

    @Override
    public int getItemCount() {
        // With maxNum 3, two chosen give 3 items (2 photos and add), and three chosen give 3
        // photos with no add cell.
        return selectedPaths.size() < maxNum ? selectedPaths.size() + 1 : selectedPaths.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position just past the last path, which exists only below maxNum, is the add
        // cell.
        return position < selectedPaths.size() ? TYPE_PHOTO : TYPE_ADD;
    }

    @Override
    public PhotoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent, with attach false, gives the view the LayoutParams the next line sets.
        // Width 1080 and maxNum 3 give 1080*2/3/3 = 240 px.
        View view = LayoutInflater.from(context).inflate(Res.getLayoutID("item_submit_photo"), parent, false);
        // square cells: the grid is two thirds of the screen, one column per image
        view.getLayoutParams().height = BaseApplication.width * 2 / 3 / maxNum;
        return new PhotoHolder(view);
    }

    @Override
    public void onBindViewHolder(PhotoHolder holder, int position) {
        if (getItemViewType(position) == TYPE_PHOTO) {
            ImageLoader.getInstance().displayImage("file://" + selectedPaths.get(position), holder.iv_photo,
                    MyApplication.initDisplayImageOptions(context));
            // The holder may last have been the add cell, so its click listener is cleared.
            holder.itemView.setOnClickListener(null);
        } else {
            // A photo load still running on a reused holder is cancelled, so a late image cannot
            // replace the add icon.
            ImageLoader.getInstance().cancelDisplayTask(holder.iv_photo);
            holder.iv_photo.setImageResource(Res.getMipMapID("icon_add_photo"));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, PhotoAdapter.class);
                    if (addOnclickListener != null) {
                        addOnclickListener.addImage();
                    }
                }
            });
        }
    }

    static class PhotoHolder extends RecyclerView.ViewHolder {
        final ImageView iv_photo;

        PhotoHolder(View itemView) {
            super(itemView);
            iv_photo = (ImageView) itemView.findViewById(Res.getWidgetID("iv_photo"));
        }
    }

    /**
     * Called on the main thread when the add cell is tapped.
     */
    public interface AddOnclickListener {
        void addImage();
    }
}

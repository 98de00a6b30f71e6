/*
 * Shows a bottom popup menu with take-photo, pick-from-album and cancel buttons. The constructor
 * inflates the menu layout, wires each button, and makes the window full-width, as tall as its
 * content, focusable, animated and backed by a translucent dark drawable. showPopupWindow then
 * anchors it to the bottom of the parent's window. The two photo buttons pass the choice to the
 * PhotoChooseListener given to setPhotoChooseListener without closing the popup, while cancel and
 * taps above the menu panel dismiss it.
 */
package com.android.jsbcmasterapp.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.android.jsbcmasterapp.Res;
import com.welvilio.agent.android.harvest.crash.CrashTrail;

public class SelectPicPopupWindow extends PopupWindow {
	private Button btn_take_photo, btn_pick_photo, btn_cancel;

	private View mMenuView;
	/**
	 * Must be set before the popup is shown, because the photo button handlers call it with no
	 * null check.
	 */
	public PhotoChooseListener photoChooseListener;

	public SelectPicPopupWindow(Activity activity) {
		super(activity);
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(Res.getLayoutID("mmalert_dialog"), null);
		btn_take_photo = (Button) mMenuView
				.findViewById(Res.getWidgetID("btn_take_photo"));
		btn_pick_photo = (Button) mMenuView
				.findViewById(Res.getWidgetID("btn_pick_photo"));
		btn_cancel = (Button) mMenuView
				.findViewById(Res.getWidgetID("btn_cancel"));
		// 取消按钮
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, SelectPicPopupWindow.class);
				dismiss();
			}
		});
		//从相册选取照片
		btn_pick_photo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, SelectPicPopupWindow.class);
				// The popup is not dismissed here, so the listener decides whether to close it.
				photoChooseListener.pickPhoto();
			}
		});
		//拍照
		btn_take_photo.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, SelectPicPopupWindow.class);
				photoChooseListener.takePhoto();
			}
		});
		// 设置SelectPicPopupWindow的View
		this.setContentView(mMenuView);
		// 设置SelectPicPopupWindow弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置SelectPicPopupWindow弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置SelectPicPopupWindow弹出窗体可点击
		this.setFocusable(true);
		// 设置SelectPicPopupWindow弹出窗体动画效果
		this.setAnimationStyle(Res.getStyleID("AnimBottom"));
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		// 0xb0000000 is black at alpha 0xb0 (176 of 255), which dims whatever lies behind the
		// menu.
		this.setBackgroundDrawable(dw);
		// Treats a touch that lifts above the top of the pop_layout panel as a tap on the dimmed
		// area.
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// getTop is measured within mMenuView, the same coordinate space as event.getY, so
				// the two can be compared directly.
				int height = mMenuView.findViewById(
						Res.getWidgetID("pop_layout")).getTop();
				int y = (int) event.getY();
				// For example, if the panel top is 800, lifting at y = 300 dismisses the popup,
				// while lifting at y = 900 inside the panel leaves it open.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Every touch is consumed, including those that do not dismiss.
				return true;
			}
		});
	}

	/**
	 * 显示popupWindow
	 */
	public void showPopupWindow(View parent) {
		// Offsets of 0 place the popup flush against the bottom edge of the window that holds
		// parent, centered horizontally.
		showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	public interface PhotoChooseListener{
		void pickPhoto();
		void takePhoto();
	}
	
	public void setPhotoChooseListener(PhotoChooseListener photoChooseListener){
		this.photoChooseListener = photoChooseListener;
	}

}

/*
 * A question-submission screen: the user enters a title and content, may pick up to three images,
 * and sends the question. On submit, check validates the text and shows a progress dialog, and
 * compressImags compresses every selected image with Luban. uploadImage then uploads the
 * compressed files one at a time through MeBiz, passing each upload's token and domain name to the
 * next call. When every URL is collected, submit sends the text, URLs, user info and visibility
 * flag through HomBiz. Images are picked with MultiImageSelector after a storage-permission check,
 * and the picks replace mSelectPath, the list PhotoAdapter also displays.
 */
package com.android.jsbcmasterapp.policy;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.jsbcmasterapp.Res;
import com.android.jsbcmasterapp.application.BaseApplication;
import com.android.jsbcmasterapp.application.MyApplication;
import com.android.jsbcmasterapp.base.BaseCompatActivity;
import com.android.jsbcmasterapp.listener.OnHttpRequestListener;
import com.android.jsbcmasterapp.listener.OnHttpUpLoadQiNiuListener;
import com.android.jsbcmasterapp.model.BaseBean;
import com.android.jsbcmasterapp.model.home.HomBiz;
import com.android.jsbcmasterapp.model.me.MeBiz;
import com.android.jsbcmasterapp.policy.adapter.PhotoAdapter;
import com.android.jsbcmasterapp.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;

import me.nereo.multi_image_selector.MultiImageSelector;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class SubmitQuestionActivity extends BaseCompatActivity implements PhotoAdapter.AddOnclickListener {
    private ImageView iv_back;
    private EditText et_title;
    private EditText et_content;
    private TextView tv_submit;
    private RecyclerView images_recycle;
    /**
     * Shared with PhotoAdapter and replaced in onActivityResult. Its size is the number of
     * compressions and uploads the submit flow waits for.
     */
    private ArrayList<String> mSelectPath = new ArrayList<>();
    private PhotoAdapter photoAdapter;
    private LinearLayout ll_tips;
    private String title;//标题
    private String content;//内容
    private ImageView image_state;
    private static final int REQUEST_IMAGE = 2;//选择图片请求码
    private int maxNum = 3;//最大选择张数
    private ProgressDialog progressDialog;
    /**
     * URLs returned by successful uploads. Its size is compared with mSelectPath to decide when
     * all images are uploaded.
     */
    private ArrayList<String> urlArrayList = new ArrayList<>();
    /**
     * Starts at 1 and is toggled between 1 and 0 by image_state: 1 shows the "off" icon, 0 the
     * "on" icon. The value is sent unchanged to submitQuestion.
     */
    private int isShow = 1;
    /**
     * Paths of compressed files in the order their compressions finish. uploadImage reads it by
     * the index held in count.
     */
    private ArrayList<String> compressUrlList = new ArrayList<>();
    /**
     * Empty for the first upload, then overwritten with the token returned by each upload so the
     * next upload reuses it; mdomainName works the same way.
     */
    private String mtoken = "";
    private String mdomainName = "";
    protected static final int REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101;
    /**
     * Index in compressUrlList of the next file to upload. It is reset to 0 once compression
     * completes and is raised by one after each successful upload.
     */
    private int count = 0;

    @Override
    protected int getContentViews() {
        return Res.getLayoutID("activity_submit_question");
    }

    @Override
    protected void initViews() {
        iv_back = findViewById(Res.getWidgetID("iv_back"));
        et_title = findViewById(Res.getWidgetID("et_title"));
        et_content = findViewById(Res.getWidgetID("et_content"));
        tv_submit = findViewById(Res.getWidgetID("tv_submit"));
        images_recycle = findViewById(Res.getWidgetID("images_recycle"));
        ll_tips = findViewById(Res.getWidgetID("ll_tips"));
        image_state = findViewById(Res.getWidgetID("image_state"));
        ViewGroup.LayoutParams layoutParams = images_recycle.getLayoutParams();
        // The list takes two thirds of the stored width, e.g. 1080 gives 720.
        layoutParams.width = BaseApplication.width * 2 / 3;
        images_recycle.setLayoutParams(layoutParams);
    }

    @Override
    protected void initListener() {
        iv_back.setOnClickListener(v -> { finish(); });
        tv_submit.setOnClickListener(v -> { check(); });//提交问题
        image_state.setOnClickListener(v -> {
            if (isShow == 1){
                image_state.setImageResource(Res.getMipMapID("on"));
                isShow = 0;
            }else {
                image_state.setImageResource(Res.getMipMapID("off"));
                isShow = 1;
            }
        });
    }

    /**
     * An empty title stops before the content is checked, so only one toast shows. The progress
     * dialog opened here is dismissed by a compression or upload error, by the last upload, or by
     * the submit result.
     */
    private void check(){
        title = et_title.getText().toString().trim();
        content = et_content.getText().toString().trim();
        if (TextUtils.isEmpty(title)){
            ToastUtils.showLong(this,"请输入标题");
            return;
        }
        if (TextUtils.isEmpty(content)){
            ToastUtils.showLong(this,"请输入内容");
            return;
        }
        // 检测成功，上传
        // 上传图片
        progressDialog = ProgressDialog.show(SubmitQuestionActivity.this, null,
                getString(Res.getStringID("on_upload")));//正在上传
        // 压缩图片
        compressImags();
    }

    private void compressImags(){
        // Both lists are cleared so a repeated submit does not count URLs or files from an earlier
        // attempt.
        urlArrayList.clear();
        compressUrlList.clear();
        // With no images the question is submitted at once, with an empty URL list, while the
        // dialog is still showing.
        if (mSelectPath == null || mSelectPath.isEmpty()){
            submit();
            return;
        }
        for (int i = 0; i < mSelectPath.size(); i++) {
            File file = new File(mSelectPath.get(i));
            Luban.with(this)
                    .load(file)
                    .setCompressListener(new OnCompressListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(File file) {
                            String path = file.getAbsolutePath();
                            compressUrlList.add(path);
                            // Uploading starts only when the last compression finishes, e.g. with
                            // 3 images the third onSuccess uploads index 0.
                            if (compressUrlList.size() == mSelectPath.size()){
                                count = 0;//计数
                                uploadImage(compressUrlList.get(0));// 上传序号为0的图片
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A failed compression only dismisses the dialog and shows a toast; no
                            // retry follows.
                            progressDialog.dismiss();
                            ToastUtils.showToast(SubmitQuestionActivity.this,getString(Res.getStringID("imgs_uoload_error")));
                        }
                    }).launch();
        }
    }

    /**
     * Uploads run in sequence: each result either starts the next upload or, after the last one,
     * calls submit.
     */
    private void uploadImage(String path){
        MeBiz.getInstance().upLoadImageQiNiu(this,
                1,
                path,
                mtoken,
                mdomainName,
                "",
                new OnHttpUpLoadQiNiuListener<String>() {
                    @Override
                    public void onResult(int type, String key, String token, String domainName, String hash, String url) {
                        // A failed upload (no URL) ends the attempt as a failed compression does.
                        if (url == null) {
                            progressDialog.dismiss();
                            ToastUtils.showToast(SubmitQuestionActivity.this,getString(Res.getStringID("imgs_uoload_error")));
                            return;
                        }
                        // Trace with 3 images: the first result makes count 1 and size 1, so index
                        // 1 is uploaded; the second uploads index 2; the third reaches size 3 and
                        // submits.
                        count++;
                        urlArrayList.add(url);
                        if (urlArrayList.size() == mSelectPath.size()){
                            progressDialog.dismiss();
                            submit();
                        }else if (urlArrayList.size() < mSelectPath.size()){
                            // The token and domain from this upload are stored for the next
                            // uploadImage call.
                            mtoken = token;
                            mdomainName = domainName;
                            // 上传下一张图片
                            uploadImage(compressUrlList.get(count));
                        }
                    }

                    @Override
                    public void onProgress(double percent) {

                    }
                });
    }

    /**
     * User name and phone stay empty strings when no user info is stored.
     */
    private void submit(){
        String userName = "";
        String phone = "";
        if (MyApplication.userInfoBean != null){
            userName = MyApplication.userInfoBean.userName;
            phone = MyApplication.userInfoBean.phone;
        }
        HomBiz.getInstance().submitQuestion(this,
                title,
                content,
                urlArrayList,
                userName,
                phone,
                isShow,
                new OnHttpRequestListener<BaseBean>() {
                    @Override
                    public void onResult(int code, String msg, BaseBean bean) {
                        // The dialog is dismissed for every result code. A code other than 200
                        // leaves the form open so the user can submit again.
                        progressDialog.dismiss();
                        if (code == 200){
                            // Sends a local broadcast with extra "action" 109 before closing, so
                            // listeners in the app learn a question was added.
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.android.jsbcmasterapp.localbroadcast_action").putExtra("action", 109));
                            finish();
                        }
                    }
                });
    }

    @Override
    protected void initData() {
        // The adapter holds the same mSelectPath list, so new picks show after
        // notifyDataSetChanged without passing a new list.
        photoAdapter = new PhotoAdapter(this,mSelectPath,maxNum);
        photoAdapter.addOnclickListener = this;
        // The grid has maxNum columns and cannot scroll vertically, so all thumbnails are laid out
        // at once.
        images_recycle.setLayoutManager(new StaggeredGridLayoutManager(maxNum, StaggeredGridLayoutManager.VERTICAL) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        images_recycle.setAdapter(photoAdapter);
    }


    @Override
    public void addImage() {
        pickImage();
    }

    private void pickImage(){
        // The permission is checked only on API 16 and above. If it is missing, it is requested,
        // and onRequestPermissionsResult calls pickImage again once it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getString(Res.getStringID("mis_permission_rationale")), REQUEST_STORAGE_READ_ACCESS_PERMISSION);
        }else {
            MultiImageSelector selector = MultiImageSelector.create(this);// 单例方式 调用，弹出式
            selector.count(maxNum);    //图片选择张数
            selector.multi();   //多选
            // The current selection is passed in so the picker opens with those images already
            // chosen and keeps within maxNum.
            selector.origin(mSelectPath);
            selector.start(this, REQUEST_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for REQUEST_IMAGE is handled. Null data or a missing extra clears the
        // selection, and the tips row is hidden after any OK result.
        if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
            ArrayList<String> selected = null;
            if(data != null){
                selected = data.getStringArrayListExtra("select_result");
            }
            mSelectPath.clear();
            if (selected != null) {
                mSelectPath.addAll(selected);
            }
            photoAdapter.notifyDataSetChanged();
            ll_tips.setVisibility(View.GONE);
        }
    }

    /**
     * The system decides whether a rationale is due. If so, the dialog's OK button requests the
     * permission and cancel does nothing; otherwise the permission is requested directly.
     */
    private void requestPermission(final String permission, String rationale, final int requestCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            new AlertDialog.Builder(this)
                    .setTitle(Res.getStringID("mis_permission_dialog_title"))
                    .setMessage(rationale)
                    .setPositiveButton(Res.getStringID("mis_permission_dialog_ok"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(SubmitQuestionActivity.this, new String[]{permission}, requestCode);
                        }
                    })
                    .setNegativeButton(Res.getStringID("mis_permission_dialog_cancel"), null)
                    .create()
                    .show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_STORAGE_READ_ACCESS_PERMISSION) {
            // Only the first grant result is checked, because pickImage requests a single
            // permission. A denial just returns without opening the picker.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}

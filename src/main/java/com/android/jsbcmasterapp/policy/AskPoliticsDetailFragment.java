/*
 * Shows one question's details, loaded by the globalId argument: its text fields, photos, review
 * progress, status panels, like count and a comment preview, and it lets the owner submit a
 * one-to-five star score. onViewCreated reads the arguments, binds the views and wires the
 * listeners in initListener, then calls refreshData. The refreshData callback stores
 * politicsDetailBean and commentId, fills the screen through setData and, when comments are
 * allowed, calls getComment. The like, reply and comment handlers read that shared bean and
 * commentId, so most of them act only after the detail has loaded. When the status argument is 1,
 * leaving the screen or scoring successfully sends a local broadcast with action 109.
 */
package com.android.jsbcmasterapp.policy;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.jsbcmasterapp.Res;
import com.android.jsbcmasterapp.activity.common.CommentListActivity;
import com.android.jsbcmasterapp.adapter.CommentAdpater;
import com.android.jsbcmasterapp.application.BaseApplication;
import com.android.jsbcmasterapp.application.MyApplication;
import com.android.jsbcmasterapp.base.BaseFragment;
import com.android.jsbcmasterapp.listener.OnHttpRequestListener;
import com.android.jsbcmasterapp.model.BaseBean;
import com.android.jsbcmasterapp.model.home.HomBiz;
import com.android.jsbcmasterapp.policy.adapter.ProgressAdapter;
import com.android.jsbcmasterapp.policy.bean.PhotoBean;
import com.android.jsbcmasterapp.policy.bean.PoliticsDetailBean;
import com.android.jsbcmasterapp.policy.bean.ProgressBean;
import com.android.jsbcmasterapp.utils.Configs;
import com.android.jsbcmasterapp.utils.JsonUtils;
import com.android.jsbcmasterapp.utils.KeyboardWatcher;
import com.android.jsbcmasterapp.utils.ToastUtils;
import com.android.jsbcmasterapp.utils.Utils;
import com.android.jsbcmasterapp.view.ReplyDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import demo.android.com.devlib.NoScrollListView;

import java.util.ArrayList;

/**
 * 我要问详情
 */

@SuppressLint("ValidFragment")
public class AskPoliticsDetailFragment extends BaseFragment {
    public static final String TAG = "policy";

    /**
     * Null until the refreshData callback assigns it. Handlers that test it do nothing before
     * then, or start the question list without extras.
     */
    private PoliticsDetailBean politicsDetailBean;

    private ImageView iv_back;
    private TextView tv_title; //标题
    private TextView tv_userName; //用户名
    private TextView tv_time;  //发布时间
    private TextView tv_category;  //分类
    private TextView tv_type;   //问题类型
    private TextView tv_content;  //问题内容
    private RecyclerView recyclerView;
    private LinearLayout ll_score;
    private RelativeLayout rl_score_title;
    private TextView tv_userScore;
    private TextView tv_score;
    private RatingBar ratingBar;
    private TextView tv_submit;

    private LinearLayout ll_images;
    private ArrayList<String> photoList = new ArrayList<>();

    private LinearLayout ll_progress;  //审核进度
    /**
     * Backing list passed by reference to ProgressAdapter. setData clears and refills this same
     * instance, so the adapter only needs notifyDataSetChanged.
     */
    private ArrayList<ProgressBean> progressList = new ArrayList<>();
    private ProgressAdapter adapter;
    private View divider;
    private LinearLayout ll_checking;  //待审核
    private LinearLayout ll_reject ;  //驳回

    //评论
    private ImageView prisedbtn;//点赞
    private TextView prisednum_tv;//点赞数
    private TextView replynum_tv;//回复数

    //评论
    private ImageView allreply_btn;
    //回复输入框
    private TextView reply_edittext;
    private ReplyDialog replyDialog;
    private TextView morereply_tv;//更多回复
    private NoScrollListView list_comment;
    private LinearLayout ll_comment_title;//评论条数、更多回复
    private View comment_topline;
    private CommentAdpater commentAdpater;


    private String globalId;
    private KeyboardWatcher keyboardWatcher;

    /**
     * Current rating, 0 to 5, where 0 means not rated yet. setData sets it from the bean, setScore
     * sets it from the rating bar, and submit refuses to send 0.
     */
    private int score = 0;  //分数
    /**
     * Read from the arguments. Only the value 1 makes checkStatus and onBackPress send the refresh
     * broadcast.
     */
    private int status = 0; //为1时返回或评分后广播通知刷新

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is found by name through Res rather than through a generated R constant.
        return inflater.inflate(Res.getLayoutID("activity_ask_politics_detail"), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The arguments must carry globalId and status. A missing status reads as 0, so no
        // broadcast is ever sent.
        Bundle bundle = getArguments();
        globalId = bundle.getString("globalId");
        status = bundle.getInt("status");
        iv_back = (ImageView) view.findViewById(Res.getWidgetID("iv_back"));
        tv_title = (TextView) view.findViewById(Res.getWidgetID("tv_title"));
        tv_userName = (TextView) view.findViewById(Res.getWidgetID("tv_userName"));
        tv_time = (TextView) view.findViewById(Res.getWidgetID("tv_time"));
        tv_category = (TextView) view.findViewById(Res.getWidgetID("tv_category"));
        tv_type = (TextView) view.findViewById(Res.getWidgetID("tv_type"));
        tv_content = (TextView) view.findViewById(Res.getWidgetID("tv_content"));
        recyclerView = (RecyclerView) view.findViewById(Res.getWidgetID("recyclerView"));

        ll_score = (LinearLayout) view.findViewById(Res.getWidgetID("ll_score"));
        rl_score_title = (RelativeLayout) view.findViewById(Res.getWidgetID("rl_score_title"));
        tv_userScore = (TextView) view.findViewById(Res.getWidgetID("tv_userScore"));
        tv_score = (TextView) view.findViewById(Res.getWidgetID("tv_score"));
        ratingBar = (RatingBar) view.findViewById(Res.getWidgetID("ratingBar"));
        tv_submit = (TextView) view.findViewById(Res.getWidgetID("tv_submit"));

        ll_images = (LinearLayout) view.findViewById(Res.getWidgetID("ll_images"));
        ll_progress = (LinearLayout) view.findViewById(Res.getWidgetID("ll_progress"));
        divider = view.findViewById(Res.getWidgetID("divider"));

        ll_checking = (LinearLayout) view.findViewById(Res.getWidgetID("ll_checking"));
        ll_reject = (LinearLayout) view.findViewById(Res.getWidgetID("ll_reject"));

        //评论
        prisedbtn = view.findViewById(Res.getWidgetID("prisedbtn"));
        prisednum_tv = view.findViewById(Res.getWidgetID("prisednum_tv"));
        replynum_tv = view.findViewById(Res.getWidgetID("replynum_tv"));

        allreply_btn = view.findViewById(Res.getWidgetID("allreply_btn"));
        reply_edittext = view.findViewById(Res.getWidgetID("reply_edittext"));
        //更多回复
        morereply_tv = view.findViewById(Res.getWidgetID("morereply_tv"));
        //评论列表
        list_comment = view.findViewById(Res.getWidgetID("list_comment"));
        ll_comment_title = view.findViewById(Res.getWidgetID("ll_comment_title"));
        comment_topline = view.findViewById(Res.getWidgetID("comment_topline"));

        // The adapter starts with the empty progressList and shows rows once setData fills it.
        adapter = new ProgressAdapter(getActivity(), progressList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);


        // Starts empty; getComment sets its globalId and list before attaching it to list_comment.
        commentAdpater = new CommentAdpater(getActivity());
        // Listeners are attached before the request starts. Until its callback sets
        // politicsDetailBean, the null-checked handlers do nothing.
        initListener();
        refreshData();

    }


    private void initListener() {
        tv_submit.setOnClickListener(v -> {
            submit();
        });

        // Every rating change goes through setScore, which updates both the score field that
        // submit reads and the text label.
        ratingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> setScore(ratingBar, rating));

        // The broadcast check must run before finish, while getActivity still returns the hosting
        // activity.
        iv_back.setOnClickListener(v -> {
            checkStatus();
            getActivity().finish();
        });

        // Opens the question list filtered by category. setData makes this view visible only when
        // categoryName has text.
        tv_category.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), QuestionDetailActivity.class);
            if (politicsDetailBean != null) {
                intent.putExtra("title", politicsDetailBean.categoryName);
                intent.putExtra("category", politicsDetailBean.category);
            }
            startActivity(intent);
            redirectTransition();
        });

        // Same as the category link, but filtered by type using typeName and type.
        tv_type.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), QuestionDetailActivity.class);
            if (politicsDetailBean != null) {
                intent.putExtra("title", politicsDetailBean.typeName);
                intent.putExtra("type", politicsDetailBean.type);
            }
            startActivity(intent);
            redirectTransition();
        });

        // Replying needs a loaded bean with allowComment not 0, and Configs.isLogin(…, 0) must
        // return true; only then is the dialog built.
        reply_edittext.setOnClickListener(v -> {
            if (politicsDetailBean != null) {
                if (politicsDetailBean.allowComment == 0) {
                    ToastUtils.showToast(getActivity(), Res.getString("notopen"));
                    return;
                }
                if (Configs.isLogin(getActivity(), 0)) {
                    showReplyDialog();
                }
            }
        });

        // When the keyboard hides, any reply dialog is dismissed, so closing the keyboard also
        // closes the input.
        keyboardWatcher = KeyboardWatcher.get()
                .init(getActivity(), getActivity().getWindow().getDecorView(),
                        (isVisibility, keyboardHeight) -> {
                            if (isVisibility == false && replyDialog != null) {
                                replyDialog.dismiss();
                            }
                        });
        // Opens the full comment list for commentId, which refreshData copies from the bean's
        // globalId.
        allreply_btn.setOnClickListener(v -> {
            if (politicsDetailBean != null) {
                if (politicsDetailBean.allowComment == 0) {
                    ToastUtils.showToast(getActivity(), Res.getString("notopen"));
                    return;
                }
                startActivity(new Intent(getActivity(), CommentListActivity.class).putExtra("globalId", commentId));
                redirectTransition();
            }
        });
        prisedbtn.setOnClickListener(v -> {
            if (politicsDetailBean != null) {
                if (politicsDetailBean.allowLike == 0) {
                    ToastUtils.showToast(getActivity(), Res.getString("notopen1"));
                    return;
                }
                // Repeat likes are blocked from isLiked, loaded or set by a like.
                if (politicsDetailBean.isLiked == 1) {
                    ToastUtils.showToast(getActivity(), Res.getString("hase_prised"));
                    return;
                }
                prise();
            }
        });
        // No bean check here. getComment makes this link visible only when more than three
        // comments came back.
        morereply_tv.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), CommentListActivity.class).putExtra("globalId", commentId));
            redirectTransition();
        });

    }

    /**
     * Shares its condition and broadcast with onBackPress; action 109 goes out only when status is
     * 1.
     */
    private void checkStatus() {
        //状态为1时广播通知刷新
        if (status == 1) {
            LocalBroadcastManager.getInstance(getActivity())
                    .sendBroadcast(new Intent("com.android.jsbcmasterapp.localbroadcast_action")
                            .putExtra("action", 109));
        }
    }

    /**
     * Empty until refreshData sets it from the bean. It is the id used for likes, the comment list
     * and the reply dialog, while scoring uses the globalId argument.
     */
    private String commentId = "";
    /**
     * 刷新数据
     */
    private void refreshData() {
        // A null result leaves the screen and all shared state unchanged.
        PolicyBiz.getInstance().politicsDetail(getActivity(), globalId,
                (code, message, result) -> {
                    if (result != null) {
                        politicsDetailBean = result;
                        // The like icon mirrors isLiked: 1 shows the "on" icon, and any other
                        // value shows the plain one.
                        if (politicsDetailBean.isLiked == 1) {
                            prisedbtn.setImageResource(Res.getMipMapID("icon_like_on"));
                        } else {
                            prisedbtn.setImageResource(Res.getMipMapID("icon_praise"));
                        }
                        commentId = politicsDetailBean.globalId;
                        setData(result);
                        // Comments are fetched only when allowComment is exactly 1.
                        if (result.allowComment == 1) {
                            getComment();
                        }
                    }
                });
    }

    private void showReplyDialog() {
        // A new dialog is built on each tap. Its finish callback fetches the comments again, so a
        // posted reply appears in the preview.
        replyDialog = new ReplyDialog(getActivity(), new ReplyDialog.OnFinshListener() {
            @Override
            public void finish() {
                getComment();
                commentAdpater.notifyDataSetChanged();
            }
        });
        // The target id is set after construction and before show.
        replyDialog.globalId = commentId;
        replyDialog.show();
    }

    /**
     * 主贴点赞
     */
    private void prise() {
        // Sends the like for commentId. The server message is shown as a toast whether or not the
        // call succeeded.
        HomBiz.getInstance().prise(getActivity(), commentId, "", 0,
                new OnHttpRequestListener<BaseBean>() {
                    @Override
                    public void onResult(int code, String message, BaseBean result) {
                        ToastUtils.showToast(getActivity(), message);
                        if (code == 200) {
                            // The icon only changes if the bean was loaded as not liked. The
                            // bean is marked liked and its likeCount raised by one, which is shown.
                            if (politicsDetailBean!=null&&politicsDetailBean.isLiked==0){
                                prisedbtn.setImageResource(Res.getMipMapID("icon_like_on"));
                            }
                            politicsDetailBean.isLiked = 1;
                            // Pre-increment writes the new count back into the bean before
                            // display, so 4 becomes 5. Making the view visible covers a count of
                            // 0, which setData left in its layout state.
                            prisednum_tv.setText("" + (++politicsDetailBean.likeCount));
                            prisednum_tv.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * 设置数据
     */
    private void setData(PoliticsDetailBean bean) {
        // A field is overwritten only when JsonUtils.checkStringIsNull returns true for it.
        // Otherwise the layout's own text stays.
        if (JsonUtils.checkStringIsNull(bean.title)) {
            tv_title.setText(bean.title);
        }
        if (JsonUtils.checkStringIsNull(bean.nickName)) {
            tv_userName.setText(bean.nickName);
        }
        if (JsonUtils.checkStringIsNull(bean.createTime)) {
            tv_time.setText(bean.createTime);
        }
        if (JsonUtils.checkStringIsNull(bean.content)) {
            tv_content.setText(bean.content);
        }
        // Category and type stay in their layout visibility unless a name is present, and their
        // click handlers rely on that.
        if (JsonUtils.checkStringIsNull(bean.categoryName)) {
            tv_category.setText(bean.categoryName);
            tv_category.setVisibility(View.VISIBLE);
        }
        if (JsonUtils.checkStringIsNull(bean.typeName)) {
            tv_type.setText(bean.typeName);
            tv_type.setVisibility(View.VISIBLE);
        }
        // A count of 0 leaves the reply and like count views untouched.
        if (bean.commentCount!=0){
            replynum_tv.setText(""+bean.commentCount);
            replynum_tv.setVisibility(View.VISIBLE);
        }

        if (bean.likeCount!=0){
            prisednum_tv.setVisibility(View.VISIBLE);
            prisednum_tv.setText(""+bean.likeCount);
        }

        //图片
        if (bean.photos != null && bean.photos.size() > 0) {
            // Old images are removed first, so a second setData does not duplicate them.
            ll_images.removeAllViews();
            for (int i = 0; i < bean.photos.size(); i++) {
                PhotoBean photoBean = bean.photos.get(i);
                View view = LayoutInflater.from(getActivity()).inflate(Res.getLayoutID("image"), null);
                ImageView imageView = view.findViewById(Res.getWidgetID("iv_image"));
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                // Each image is the screen width minus 30dp.
                params.width = BaseApplication.width - Utils.dip2px(getActivity(), 30);
                if (photoBean.width > 0 && photoBean.height > 0) {
                    //适配图片高度
                    params.height = (BaseApplication.width - Utils.dip2px(getActivity(), 30)) * photoBean.height / photoBean.width;
                } else {
                    // With unknown dimensions the height is 70% of the width; 1050 gives 735.
                    params.height = (int) ((BaseApplication.width - Utils.dip2px(getActivity(), 30)) * 0.7);
                }
                ImageLoader.getInstance().displayImage(photoBean.url, imageView,
                        MyApplication.initDisplayImageOptions(getActivity()), new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {

                            }
                        });
                // Images are appended in the order of bean.photos.
                ll_images.addView(view);
            }
        }

        //审核进度
        if (bean.progressList != null && bean.progressList.size() > 0) {
            // A non-empty progress list replaces the contents in place.
            progressList.clear();
            progressList.addAll(bean.progressList);
            adapter.notifyDataSetChanged();
        } else {
            // With no progress entries the progress block is hidden. The divider stays only for
            // status 0 or 2; for example, status 6 hides both.
            if (bean.status != 0 && bean.status != 2) {
                divider.setVisibility(View.GONE);
                ll_progress.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
                ll_progress.setVisibility(View.GONE);
            }
        }

        // The server score seeds both the field and the bar, so a rated question opens showing its
        // stars.
        score = bean.score;
        ratingBar.setRating(score);

        // Status 0 shows the pending panel and 2 the rejected panel; these skip the scoring logic
        // entirely.
        if (bean.status == 0) {  //待审核
            ll_checking.setVisibility(View.VISIBLE);
        } else if (bean.status == 2) { //驳回
            ll_reject.setVisibility(View.VISIBLE);
        } else {
            // Only status 6 can show the score area. It is hidden when the viewer does not own the
            // question and no score exists, so others see it only once a score is given.
            if (bean.status == 6) {
                if (bean.isOwn == 0 && score == 0) {
                    ll_score.setVisibility(View.GONE);
                } else {
                    ll_score.setVisibility(View.VISIBLE);
                }
            } else {
                ll_score.setVisibility(View.GONE);
            }
            // A nonzero score switches to read-only display; setIsIndicator stops the bar taking
            // new input.
            if (score != 0) { //已经打分
                tv_submit.setVisibility(View.GONE);
                rl_score_title.setVisibility(View.GONE);
                tv_score.setVisibility(View.VISIBLE);
                tv_userScore.setVisibility(View.VISIBLE);
                ratingBar.setIsIndicator(true);
            } else {
                // For an unrated question, only the owner (isOwn 1) gets the submit button.
                if (bean.isOwn == 1) {
                    tv_submit.setVisibility(View.VISIBLE);
                }
                tv_score.setVisibility(View.GONE);
                tv_userScore.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 设置分数
     */
    private void setScore(RatingBar ratingBar, float rating) {
        // The cast truncates, so 3.5 becomes 3. Values 1 to 5 get a label, 0 hides it, and any
        // other value leaves the label as it was.
        score = (int) rating;
        if (score == 1) { //非常不满意
            tv_score.setText("非常不满意");
            tv_score.setVisibility(View.VISIBLE);
        } else if (score == 2) { //不满意
            tv_score.setText("不满意");
            tv_score.setVisibility(View.VISIBLE);
        } else if (score == 3) { //一般
            tv_score.setText("一般");
            tv_score.setVisibility(View.VISIBLE);
        } else if (score == 4) { //满意
            tv_score.setText("满意");
            tv_score.setVisibility(View.VISIBLE);
        } else if (score == 5) { //非常满意
            tv_score.setText("非常满意");
            tv_score.setVisibility(View.VISIBLE);
        } else if (score == 0) {
            tv_score.setVisibility(View.GONE);
        }
        ratingBar.setRating(rating);
    }

    /**
     * 评分
     */
    private void submit(){
        // A score of 0 means nothing was chosen, so no request is sent.
        if (score==0){
            ToastUtils.showLong(getActivity(), "请先打分!");
            return;
        }

        // Scoring targets the globalId argument, not commentId.
        HomBiz.getInstance().ratingScore(getActivity(), globalId, score, (code, message, result) -> {
            ToastUtils.showLong(getActivity(), message);
            if (code == 200) {
                // On success, the same read-only layout that setData uses for a rated question is
                // applied, after the status-1 broadcast.
                checkStatus();
                tv_submit.setVisibility(View.GONE);
                rl_score_title.setVisibility(View.GONE);
                tv_score.setVisibility(View.VISIBLE);
                tv_userScore.setVisibility(View.VISIBLE);
                ratingBar.setRating(score);
                ratingBar.setIsIndicator(true);
            }
        });
    }

    /**
     * A null or empty result leaves the comment area in its current state.
     */
    private void getComment() {
        //获取评论列表
        HomBiz.getInstance().commentList(getActivity(), commentId, 1, 0,
                (code, message, result) -> {
                    if (result != null && result.size() > 0) {
                        list_comment.setVisibility(View.VISIBLE);
                        ll_comment_title.setVisibility(View.VISIBLE);
                        comment_topline.setVisibility(View.VISIBLE);

                        commentAdpater.globalId = commentId;
                        // The whole list is replaced, and setAdapter rebinds the list view to show
                        // it.
                        commentAdpater.list = result;
                        list_comment.setAdapter(commentAdpater);

                        // The "more replies" link appears only for more than three comments: 4
                        // shows it, 3 hides it.
                        if (result.size()>3){
                            morereply_tv.setVisibility(View.VISIBLE);
                        }else{
                            morereply_tv.setVisibility(View.GONE);
                        }

                        comment_topline.setVisibility(View.VISIBLE);
                        ll_comment_title.setVisibility(View.VISIBLE);

                    }

                });

    }


    /**
     * Sends the same broadcast as checkStatus, then finishes the activity before handing on to the
     * base class.
     */
    @Override
    public void onBackPress() {
        //状态为1时广播通知刷新
        if (status == 1) {
            LocalBroadcastManager.getInstance(getActivity())
                    .sendBroadcast(new Intent("com.android.jsbcmasterapp.localbroadcast_action")
                            .putExtra("action", 109));

        }
        getActivity().finish();
        super.onBackPress();
    }
}

package com.android.jsbcmasterapp.model.home;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.jsbcmasterapp.listener.OnHttpRequestListener;
import com.android.jsbcmasterapp.model.BaseBean;
import com.android.jsbcmasterapp.model.DepartmentDetailBean;
import com.android.jsbcmasterapp.model.NewsListBean;
import com.android.jsbcmasterapp.utils.Urls;
import com.android.jsbcmasterapp.utils.retrofit.ApiRequest;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Requests of the home pages. Listeners get the code of the reply's body (200 = success), its
 * message and the parsed data, always on the main thread; a failed request gives -1 (network) or
 * the HTTP status, with null data.
 */
@Instrumented
public class HomBiz {
    public static Gson gson = new Gson();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static class HomBizInstance {
        private static final HomBiz homBiz = new HomBiz();
    }

    public static HomBiz getInstance() {
        return HomBizInstance.homBiz;
    }

    /**
     * Runs listener.onResult on the main thread.
     */
    public static <T> void deliver(final OnHttpRequestListener<T> listener, final int code, final String msg, final T data) {
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(code, msg, data);
            }
        });
    }

    /**
     * Parses a reply and hands its code, message and the parser's result to listener; status is
     * ApiRequest's (0 for HTTP 200).
     */
    public static <T> void handle(int status, String response, OnHttpRequestListener<T> listener, DataParser<T> parser) {
        if (status != 0 || response == null) {
            deliver(listener, status == 0 ? -1 : status, null, null);
            return;
        }
        try {
            JSONObject body = new JSONObject(response);
            int code = body.optInt("code", -1);
            String msg = body.isNull("message") ? null : body.optString("message");
            T data = code == 200 && !body.isNull("data") ? parser.parse(body.get("data")) : null;
            deliver(listener, code, msg, data);
        } catch (Exception e) {
            e.printStackTrace();
            deliver(listener, -1, null, null);
        }
    }

    public interface DataParser<T> {
        T parse(Object data) throws Exception;
    }

    public static List<NewsListBean> parseQuestions(JSONArray array) {
        List<NewsListBean> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            NewsListBean bean = gson.fromJson(array.optJSONObject(i).toString(), NewsListBean.class);
            bean.articleType = NewsListBean.ARTICLE_TYPE_POLITICS;
            list.add(bean);
        }
        return list;
    }

    /**
     * A page of questions of one list type (2 = the signed-in user's own), newest first, published
     * before orderIndex (0 = first page).
     */
    public void allPoliticsQuestion(Context context, int type, long orderIndex, int pageSize,
                                    final OnHttpRequestListener<List<NewsListBean>> listener) {
        String url = String.format(Urls.POLITICS_QUESTIONS, type, orderIndex, pageSize);
        ApiRequest.getInstace().getCall(context, url, false, new ApiRequest.OnResponeListener() {
            @Override
            public void onSuccess(int status, String response) {
                handle(status, response, listener, new DataParser<List<NewsListBean>>() {
                    @Override
                    public List<NewsListBean> parse(Object data) {
                        return parseQuestions((JSONArray) data);
                    }
                });
            }

            @Override
            public void onFailure(int status, String errorMsg) {
                deliver(listener, status, errorMsg, null);
            }
        });
    }

    /**
     * Department id's rating and counts with a page of its questions published before orderIndex.
     */
    public void getDepartmentDetail(Context context, String id, long orderIndex, int pageSize,
                                    final OnHttpRequestListener<DepartmentDetailBean> listener) {
        String url = String.format(Urls.DEPARTMENT_DETAIL, id, orderIndex, pageSize);
        ApiRequest.getInstace().getCall(context, url, false, new ApiRequest.OnResponeListener() {
            @Override
            public void onSuccess(int status, String response) {
                handle(status, response, listener, new DataParser<DepartmentDetailBean>() {
                    @Override
                    public DepartmentDetailBean parse(Object data) {
                        JSONObject object = (JSONObject) data;
                        DepartmentDetailBean bean = gson.fromJson(object.toString(), DepartmentDetailBean.class);
                        JSONArray questions = object.optJSONArray("questionList");
                        bean.questionList = questions == null ? new ArrayList<NewsListBean>() : parseQuestions(questions);
                        return bean;
                    }
                });
            }

            @Override
            public void onFailure(int status, String errorMsg) {
                deliver(listener, status, errorMsg, null);
            }
        });
    }

    /**
     * Sends a new question of the signed-in user with the URLs of its uploaded images; isShow 1 =
     * public once reviewed. The reply's data is not used.
     */
    public void submitQuestion(Context context, String title, String content, ArrayList<String> imageUrls, String userName,
                               String phone, int isShow, OnHttpRequestListener<BaseBean> listener) {
        request(context, Urls.SUBMIT_QUESTION, params("title", title, "content", content, "imageUrls", new JSONArray(imageUrls),
                "userName", userName, "phone", phone, "isShow", isShow), listener, NO_DATA);
    }

    /**
     * GET url (params null) or POST params as JSON; the reply goes to listener as handle gives it.
     */
    public static <T> void request(Context context, String url, JSONObject params,
                                    final OnHttpRequestListener<T> listener, final DataParser<T> parser) {
        ApiRequest.OnResponeListener callback = new ApiRequest.OnResponeListener() {
            @Override
            public void onSuccess(int status, String response) {
                handle(status, response, listener, parser);
            }

            @Override
            public void onFailure(int status, String errorMsg) {
                deliver(listener, status, errorMsg, null);
            }
        };
        if (params == null) {
            ApiRequest.getInstace().getCall(context, url, false, callback);
        } else {
            ApiRequest.getInstace().postJsonCall(context, url, params, false, callback);
        }
    }

    /** A JSON object of the pairs key, value, key, value, ... */
    private static JSONObject params(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    private static final DataParser<BaseBean> NO_DATA = new DataParser<BaseBean>() {
        @Override
        public BaseBean parse(Object data) {
            return new BaseBean();
        }
    };

    private static final DataParser<CommentBean> COMMENT = new DataParser<CommentBean>() {
        @Override
        public CommentBean parse(Object data) {
            return gson.fromJson(data.toString(), CommentBean.class);
        }
    };

    /**
     * The owner's rating (1-5) of finished question globalId; code 200 when kept.
     */
    public void ratingScore(Context context, String globalId, int score, OnHttpRequestListener<BaseBean> listener) {
        request(context, Urls.POLITICS_SCORE, params("globalId", globalId, "score", score), listener, NO_DATA);
    }

    /**
     * Likes question globalId (commentId "") or its comment commentId; type 0 = a like. Code 200
     * when counted.
     */
    public void prise(Context context, String globalId, String commentId, int type, OnHttpRequestListener<BaseBean> listener) {
        request(context, Urls.POLITICS_PRISE, params("globalId", globalId, "commentId", commentId, "type", type), listener, NO_DATA);
    }

    /**
     * Page pageNo (from 1) of question globalId's comments, newest first; pageSize 0 = the
     * server's page size.
     */
    public void commentList(Context context, String globalId, int pageNo, int pageSize,
                            OnHttpRequestListener<List<CommentBean>> listener) {
        request(context, String.format(Urls.COMMENT_LIST, globalId, pageNo, pageSize), null, listener,
                new DataParser<List<CommentBean>>() {
                    @Override
                    public List<CommentBean> parse(Object data) throws Exception {
                        JSONArray array = (JSONArray) data;
                        List<CommentBean> list = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            list.add(COMMENT.parse(array.opt(i)));
                        }
                        return list;
                    }
                });
    }

    /**
     * Comment commentId with its replies (oldest first).
     */
    public void commentDetail(Context context, String commentId, OnHttpRequestListener<CommentBean> listener) {
        request(context, String.format(Urls.COMMENT_DETAIL, commentId), null, listener, COMMENT);
    }

    /**
     * A new comment on question globalId, or a reply to commentId when that is not empty; needs
     * sign-in.
     */
    public void comment(Context context, String globalId, String commentId, String content,
                        OnHttpRequestListener<CommentBean> listener) {
        request(context, Urls.COMMENT_ADD, params("globalId", globalId, "commentId", commentId == null ? "" : commentId,
                "content", content), listener, COMMENT);
    }

    /**
     * Deletes the signed-in user's comment commentId with its replies; code 200 when gone.
     */
    public void deleteComment(Context context, String commentId, OnHttpRequestListener<BaseBean> listener) {
        request(context, Urls.COMMENT_DELETE, params("commentId", commentId), listener, NO_DATA);
    }

    /**
     * Reports comment commentId for reason.
     */
    public void reportComment(Context context, String commentId, String reason, OnHttpRequestListener<BaseBean> listener) {
        request(context, Urls.COMMENT_REPORT, params("commentId", commentId, "reason", reason), listener, NO_DATA);
    }
}

package com.android.jsbcmasterapp.model.home;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.jsbcmasterapp.listener.OnHttpRequestListener;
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

    private static class HomBizIntence {
        private static final HomBiz homBiz = new HomBiz();
    }

    public static HomBiz getInstance() {
        return HomBizIntence.homBiz;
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

    static List<NewsListBean> parseQuestions(JSONArray array) {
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
}

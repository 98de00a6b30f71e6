/*
 * Sends the ask-politics requests through one shared PolicyBiz and turns the data of each reply
 * into beans before the caller's listener gets it. departmentList calls ApiRequest itself, hands a
 * successful body to HomBiz.handle with a parser of its own, and hands a failure to
 * HomBiz.deliver. politicsDetail and classifiedQuestions build their URL and leave the call to
 * HomBiz.request. Every parser reads the reply's data with HomBiz.gson, or with
 * HomBiz.parseQuestions for question lists.
 */
package com.android.jsbcmasterapp.policy;

import android.content.Context;

import com.android.jsbcmasterapp.listener.OnHttpRequestListener;
import com.android.jsbcmasterapp.model.NewsListBean;
import com.android.jsbcmasterapp.model.home.HomBiz;
import com.android.jsbcmasterapp.policy.bean.DepartmentBean;
import com.android.jsbcmasterapp.policy.bean.PoliticsDetailBean;
import com.android.jsbcmasterapp.utils.Urls;
import com.android.jsbcmasterapp.utils.retrofit.ApiRequest;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Requests of the ask-politics pages; replies reach listeners as HomBiz hands them (body code,
 * main thread).
 */
@Instrumented
public class PolicyBiz {
    /**
     * Holder class: the single PolicyBiz is built when getInstance first touches this class, and
     * the JVM runs class initialization once.
     */
    private static class PolicyBizInstance {
        private static final PolicyBiz policyBiz = new PolicyBiz();
    }

    /**
     * Every caller shares the same instance, which keeps no request state of its own.
     */
    public static PolicyBiz getInstance() {
        return PolicyBizInstance.policyBiz;
    }

    /**
     * All departments that take questions.
     */
    public void departmentList(Context context, final OnHttpRequestListener<List<DepartmentBean>> listener) {
        // This request goes straight to ApiRequest, so success and failure come back as two
        // separate callbacks, handled below.
        ApiRequest.getInstace().getCall(context, Urls.DEPARTMENTS, false, new ApiRequest.OnResponeListener() {
            @Override
            public void onSuccess(int status, String response) {
                HomBiz.handle(status, response, listener, new HomBiz.DataParser<List<DepartmentBean>>() {
                    @Override
                    public List<DepartmentBean> parse(Object data) {
                        // The parser expects the reply's data to be a JSON array, with one object
                        // per department.
                        JSONArray array = (JSONArray) data;
                        List<DepartmentBean> list = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            // Each element is turned back into text and read by Gson, keeping the
                            // array's order.
                            list.add(HomBiz.gson.fromJson(array.optJSONObject(i).toString(), DepartmentBean.class));
                        }
                        return list;
                    }
                });
            }

            @Override
            public void onFailure(int status, String errorMsg) {
                // A failed request still reaches the listener, with the status and message and
                // null data.
                HomBiz.deliver(listener, status, errorMsg, null);
            }
        });
    }

    /**
     * Question globalId as its detail page shows it (flags for the signed-in user).
     */
    public void politicsDetail(Context context, String globalId, OnHttpRequestListener<PoliticsDetailBean> listener) {
        // globalId fills the one placeholder of Urls.POLITICS_DETAIL.
        HomBiz.request(context, String.format(Urls.POLITICS_DETAIL, globalId), null, listener,
                new HomBiz.DataParser<PoliticsDetailBean>() {
                    @Override
                    public PoliticsDetailBean parse(Object data) {
                        // The data object is read as one PoliticsDetailBean through its text form.
                        return HomBiz.gson.fromJson(data.toString(), PoliticsDetailBean.class);
                    }
                });
    }

    /**
     * A page of reviewed questions of category and type (-1 = any), newest first, published
     * before orderIndex (0 = first page).
     */
    public void classifiedQuestions(Context context, int category, int type, long orderIndex, int pageSize,
                                    OnHttpRequestListener<List<NewsListBean>> listener) {
        // The four values fill Urls.POLITICS_CLASSIFIED in this order, for example category 3,
        // type -1, orderIndex 0, pageSize 10 for the first page of category 3 of any type.
        HomBiz.request(context, String.format(Urls.POLITICS_CLASSIFIED, category, type, orderIndex, pageSize), null, listener,
                new HomBiz.DataParser<List<NewsListBean>>() {
                    @Override
                    public List<NewsListBean> parse(Object data) {
                        // The data is taken to be a JSON array of questions.
                        return HomBiz.parseQuestions((JSONArray) data);
                    }
                });
    }
}

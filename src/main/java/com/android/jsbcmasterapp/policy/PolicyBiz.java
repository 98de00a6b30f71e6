package com.android.jsbcmasterapp.policy;

import android.content.Context;

import com.android.jsbcmasterapp.listener.OnHttpRequestListener;
import com.android.jsbcmasterapp.model.home.HomBiz;
import com.android.jsbcmasterapp.policy.bean.DepartmentBean;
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
    private static class PolicyBizInstance {
        private static final PolicyBiz policyBiz = new PolicyBiz();
    }

    public static PolicyBiz getInstance() {
        return PolicyBizInstance.policyBiz;
    }

    /**
     * All departments that take questions.
     */
    public void departmentList(Context context, final OnHttpRequestListener<List<DepartmentBean>> listener) {
        ApiRequest.getInstace().getCall(context, Urls.DEPARTMENTS, false, new ApiRequest.OnResponeListener() {
            @Override
            public void onSuccess(int status, String response) {
                HomBiz.handle(status, response, listener, new HomBiz.DataParser<List<DepartmentBean>>() {
                    @Override
                    public List<DepartmentBean> parse(Object data) {
                        JSONArray array = (JSONArray) data;
                        List<DepartmentBean> list = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            list.add(HomBiz.gson.fromJson(array.optJSONObject(i).toString(), DepartmentBean.class));
                        }
                        return list;
                    }
                });
            }

            @Override
            public void onFailure(int status, String errorMsg) {
                HomBiz.deliver(listener, status, errorMsg, null);
            }
        });
    }
}

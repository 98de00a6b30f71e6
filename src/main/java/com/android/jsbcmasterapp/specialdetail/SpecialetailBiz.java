/*
 * Loads a topic's detail from the server and builds a TopicDetailBean whose topicList holds one
 * title entry per child channel, each carrying that channel's articles. topicDetail requests the
 * URL through ApiRequest and walks data.channelArticleData.childrenChannels. It hands each
 * channel's featureChannelArticleData string to getNews, which deserializes the articles with the
 * shared Gson according to articleType. With the cap on, getNews keeps at most five articles per
 * section and adds a trailing "more" marker when there were more. The caller gets both results and
 * failures through OnHttpRequestListener.onResult: status 0 with the bean, or -1 with nulls.
 */
package com.android.jsbcmasterapp.specialdetail;

import android.content.Context;

import com.android.jsbcmasterapp.listener.OnHttpRequestListener;
import com.android.jsbcmasterapp.model.ExtraJsonBean;
import com.android.jsbcmasterapp.model.NewsListBean;
import com.android.jsbcmasterapp.utils.AppSettingConfig;
import com.android.jsbcmasterapp.utils.JsonUtils;
import com.android.jsbcmasterapp.utils.TypeUtils;
import com.android.jsbcmasterapp.utils.Urls;
import com.android.jsbcmasterapp.utils.retrofit.ApiRequest;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Instrumented
public class SpecialetailBiz {


    public static final String LOCAL_NAVS_FILE = "navs";
    /**
     * A single Gson shared by every getNews call, used for both the article objects and their
     * extraJson.
     */
    public static Gson gson =  new Gson();


    public SpecialetailBiz() {

    }

    public static SpecialetailBiz getInstance() {
        return SpecialetailBizInstance.specialetailBiz;
    }

    /**
     * 获取专题详情
     * @param context
     * @param id    专题id
     * @param listener
     */
    public void topicDetail(Context context, String id, final OnHttpRequestListener<TopicDetailBean> listener){
        // Urls.TOPIC_DETAIL is a format string, and id fills its placeholder.
        String url        = String.format(Urls.TOPIC_DETAIL, id);
        ApiRequest.getInstace().getCall(context, url, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int errCode, String msg) {
                // Any transport error reaches the listener as status -1 with no message or bean.
                // The errCode and msg received here are dropped.
                if(listener != null){
                    listener.onResult(-1, null, null);
                }
            }

            @Override
            public void onSuccess(int status, String response) {
                try {
                    // The body must be an object holding a data object. Otherwise the
                    // JSONException lands in the catch below and the listener gets -1.
                    JSONObject      dataObject = new JSONObject(response).getJSONObject("data");
                    TopicDetailBean bean       = new TopicDetailBean();
                    bean.globalId = JsonUtils.validLongIsNull(dataObject, "globalId");
                    bean.title = JsonUtils.validStringIsNull(dataObject, "title");
                    bean.summary = JsonUtils.validStringIsNull(dataObject, "summary");
                    bean.shareThumbnail = JsonUtils.validStringIsNull(dataObject, "shareThumbnail");
                    bean.href = JsonUtils.validStringIsNull(dataObject, "href");
                    bean.articleFrom = JsonUtils.validStringIsNull(dataObject, "articleFrom");
                    bean.articleCover = JsonUtils.validStringIsNull(dataObject, "articleCover");
                    // channelArticleData arrives as a string that holds JSON, so it is parsed
                    // again to reach childrenChannels. childrenChannels is in turn a string that
                    // holds a JSON array.
                    String channelArticleData = JsonUtils.validStringIsNull(dataObject, "channelArticleData");
                    if (JsonUtils.checkStringIsNull(channelArticleData)){
                        channelArticleData = JsonUtils.validStringIsNull(new JSONObject(channelArticleData), "childrenChannels");
                        if (JsonUtils.checkStringIsNull(channelArticleData)){
                            JSONArray childrenChannelsArray = new JSONArray(channelArticleData);
                            List<NewsListBean> topicList = new ArrayList<>();
                            for (int i = 0; i < childrenChannelsArray.length(); i++) {
                                JSONObject childrenChannelsObject = childrenChannelsArray.getJSONObject(i);
                                String featureChannelArticleData = JsonUtils.validStringIsNull(childrenChannelsObject, "featureChannelArticleData");
                                // Passing true turns on the five-item cap. A channel whose list
                                // comes back null or empty adds no section at all.
                                ArrayList<NewsListBean> news = getNews(featureChannelArticleData, true);
                                if (news != null && !news.isEmpty()){
                                    // A section header with isTitle and expanded set. It is added
                                    // both to the outer topicList and through bean.addTitle.
                                    TopicDetailBean topicDetailBean = new TopicDetailBean();
                                    topicList.add(topicDetailBean);
                                    bean.addTitle(topicDetailBean);
                                    topicDetailBean._id = id;
                                    topicDetailBean.globalId = JsonUtils.validLongIsNull(childrenChannelsObject, "channelId");
                                    topicDetailBean.title = JsonUtils.validStringIsNull(childrenChannelsObject, "channelName");
                                    topicDetailBean.isTitle = true;
                                    topicDetailBean.setExpanded(true);
                                    topicDetailBean.topicList = news;
                                    NewsListBean lastBean = topicDetailBean.topicList.get(topicDetailBean.topicList.size() - 1);
                                    // 90001：“更多”条目
                                    if (lastBean.showType == 90001){
                                        // The marker takes the topic id, and this channel's
                                        // globalId and name, copied from the header.
                                        lastBean._id = id;
                                        lastBean.globalId = topicDetailBean.globalId;
                                        lastBean.title = topicDetailBean.title;
                                        // A list that ends in the marker always has six entries,
                                        // five articles plus the marker. Index size-2, here 4, is
                                        // therefore the last article, and it gets hasMoreTopic.
                                        if (topicDetailBean.topicList.size() > 2){
                                            topicDetailBean.topicList.get(topicDetailBean.topicList.size() - 2).hasMoreTopic = true;
                                        }
                                    }
                                }
                            }
                            // Assigned only when childrenChannels is present. Otherwise
                            // bean.topicList keeps whatever TopicDetailBean initializes it to.
                            bean.topicList = topicList;
                        }
                    }
                    if (listener != null) {
                        listener.onResult(0,null,bean);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Parse errors reuse onFailure, so the caller sees -1 with a null bean and the
                    // partly built bean is discarded.
                    onFailure(0,null);
                }
            }
        });
    }

    /**
     * 获取新闻列表，横排的话图类型与其所占个数有关
     * @param contextJson
     * @param hasMoreTopic
     * @return
     * @throws Exception
     */
    public ArrayList<NewsListBean> getNews(String contextJson, boolean hasMoreTopic) throws Exception {
        // A rejected string returns null rather than an empty list, so callers must handle both
        // cases.
        if (!JsonUtils.checkStringIsNull(contextJson)){
            return null;
        }
        JSONArray jsonArray = new JSONArray(contextJson);
        int jsonArrayLength = jsonArray.length();
        // Example: 8 entries with hasMoreTopic true give hasMore true and lastOne 5, so entries 0
        // to 4 are parsed and a 90001 marker follows. 5 entries give all 5 and no marker. With
        // hasMoreTopic false, every entry is read.
        boolean hasMore = hasMoreTopic && jsonArrayLength > 5;
        int lastOne = hasMore ? 5 : jsonArrayLength;
        ArrayList<NewsListBean> articles = new ArrayList<>();
        for (int j = 0; j < lastOne; j++) {
            String text = jsonArray.getString(j);
            // Entries whose string form fails the check are skipped, so the result can be shorter
            // than lastOne.
            if (!JsonUtils.checkStringIsNull(text)){
                continue;
            }
            JSONObject article  = jsonArray.getJSONObject(j);
            // articleType selects the concrete class through TypeUtils.getBean. Gson's adapter for
            // that class then deserializes the whole article object.
            Class articleClass = TypeUtils.getBean(JsonUtils.validIntIsNull(article, "articleType"));
            TypeAdapter adapter = gson.getAdapter(articleClass);
            NewsListBean newsListBean = (NewsListBean) adapter.fromJson(!(article instanceof JSONObject)
                    ? article.toString()
                    : JSONObjectInstrumentation.toString(article));
            String extraJson = JsonUtils.validStringIsNull(article, "extraJson");
            if (JsonUtils.checkStringIsNull(extraJson)){
                // extraJson comes as a nested JSON string, so it is parsed separately into
                // ExtraJsonBean.
                newsListBean.extraJsonBean = gson.fromJson(extraJson, ExtraJsonBean.class);
            }
            //设置文章显示的类型
            if (newsListBean != null && newsListBean.showType == -1) {
                if (newsListBean.thumbnailsJson != null) {
                    if (newsListBean.thumbnailsJson.size() == 0) {
                        newsListBean.showType = 0;
                    } else if (newsListBean.thumbnailsJson.size() == 1) {
                        if (AppSettingConfig.imagePos == 1) {// 左文右图
                            newsListBean.showType = 11;
                        } else {// 右文左图
                            newsListBean.showType = 12;
                        }
                    } else if (newsListBean.thumbnailsJson.size() > 1) {
                        newsListBean.showType = 80;
                    }
                } else {
                    newsListBean.showType = 0;
                }
            }
            articles.add(newsListBean);
        }
        if (hasMore){
            articles.add(new NewsListBean(90001));
        }
        return articles;
    }

    /**
     * Callback shape for navigation loads: an error code, a message, the parsed items and a list
     * of navigation names.
     */
    public interface OnNavsListener<T> {
        public void onResult(int errCode, String msg, ArrayList<T> datas, List<String> navList);
    }

    /**
     * Holder class whose static field is created once, when the class is first initialized, which
     * happens on the first getInstance call. The public constructor still allows separate
     * instances.
     */
    public static final class SpecialetailBizInstance{
        public static final SpecialetailBiz specialetailBiz = new SpecialetailBiz();
    }


}

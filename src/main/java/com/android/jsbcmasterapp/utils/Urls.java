package com.android.jsbcmasterapp.utils;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Server addresses from assets/config.json. */
public class Urls {

    public static String baseUrl = "";
    public static Map<String, Object> serverMap = new HashMap<>();
    /** A topic's detail; %s = the topic's id. */
    public static String TOPIC_DETAIL = "topic/detail?id=%s";
    /** Ask-politics questions of a list type: %d type, %d orderIndex (publishTime cursor, 0 = newest), %d pageSize. */
    public static String POLITICS_QUESTIONS = "politics/questions?type=%d&orderIndex=%d&pageSize=%d";
    /** One department with a page of its questions: %s id, %d orderIndex, %d pageSize. */
    public static String DEPARTMENT_DETAIL = "politics/department?id=%s&orderIndex=%d&pageSize=%d";
    public static String DEPARTMENTS = "politics/departments";
    /** One question's detail: %s globalId. */
    public static String POLITICS_DETAIL = "politics/detail?globalId=%s";
    /** Reviewed questions of a category and/or type (-1 = any): %d category, %d type, %d orderIndex, %d pageSize. */
    public static String POLITICS_CLASSIFIED = "politics/classified?category=%d&type=%d&orderIndex=%d&pageSize=%d";
    /** POST {"globalId","score"}: the owner's rating of a finished question. */
    public static String POLITICS_SCORE = "politics/score";
    /** POST {"globalId","commentId","type"}: like a question (commentId "") or one of its comments. */
    public static String POLITICS_PRISE = "politics/prise";
    /** A question's comments, newest first: %s globalId, %d pageNo (from 1), %d pageSize (0 = the server's). */
    public static String COMMENT_LIST = "politics/comments?globalId=%s&pageNo=%d&pageSize=%d";
    /** One comment with its replies: %s commentId. */
    public static String COMMENT_DETAIL = "politics/comment?commentId=%s";
    /** POST {"globalId","commentId","content"}: a comment on the question, or a reply to commentId. */
    public static String COMMENT_ADD = "politics/comment/add";
    /** POST {"commentId"}: the author deletes a comment with its replies. */
    public static String COMMENT_DELETE = "politics/comment/delete";
    /** POST {"commentId","reason"}. */
    public static String COMMENT_REPORT = "politics/comment/report";
    /** POST {"phone","password"}. */
    public static String USER_LOGIN = "user/login";
    /** POST {} with the old token; answers a new token and its lifetime (expiresIn, seconds). */
    public static String TOKEN_REFRESH = "user/token/refresh";
    /** POST {"title","content","imageUrls":[...],"userName","phone","isShow"}: a new question. */
    public static String SUBMIT_QUESTION = "politics/question/submit";
    /** Cloud storage upload token and the domain its files are served from: %d the upload's type. */
    public static String QINIU_TOKEN = "qiniu/token?type=%d";

    public static void init(Context context) {
        try {
            JSONObject config = new JSONObject(Utils.readAssets(context, "config.json"));
            baseUrl = config.optString("apiServer", baseUrl);
            JSONObject servers = config.optJSONObject("servers");
            if (servers != null) {
                for (Iterator<String> keys = servers.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    serverMap.put(key, servers.get(key));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

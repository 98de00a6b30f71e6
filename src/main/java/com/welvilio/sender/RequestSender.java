/*
 * Builds request headers and sends upload and configuration requests to the agent's servers,
 * falling back to a stored list of server addresses when the primary address fails. createRequest
 * and requestConfig both use buildHeader, which either reads a stored device IP or resolves the
 * current IP string and gives up when it cannot. sendUploadQueue drains a caller's queue item by
 * item through sendUploadItem, while requestConfig posts a JSON body, optionally gzipped, through
 * postToConfigServer; both parse the server's JSON answer into SDKResponseBean. serializeRequest
 * separately turns a request into a formatted, encoded and gzipped byte array.
 */
package com.welvilio.sender;

import android.os.Build;

import com.welvilio.agent.android.Agent;
import com.welvilio.agent.android.comm.transfer.ConfigRequestBean;
import com.welvilio.agent.android.comm.transfer.SDKProtoHeaderBean;
import com.welvilio.agent.android.comm.transfer.SDKRequestBean;
import com.welvilio.agent.android.comm.transfer.SDKResponseBean;
import com.welvilio.agent.android.comm.upload.UploadPayload;
import com.welvilio.agent.android.util.FileUtils;
import com.welvilio.agent.android.util.GzipUtils;
import com.welvilio.agent.android.util.PreferenceUtils;
import com.welvilio.agent.android.util.ThreadUtils;
import com.welvilio.base.AgentConfig;
import com.welvilio.config.AgentContext;
import com.google.gson.Gson;
import com.welvilio.log.Logger;
import com.welvilio.log.LoggerFactory;
import com.welvilio.net.HttpClient;
import com.welvilio.net.HttpClient.HttpResponse;
import com.welvilio.net.IpParser;
import com.welvilio.net.PayloadEncoder;
import com.welvilio.net.PayloadFormatter;

import java.util.Queue;

public class RequestSender {

  private AgentContext context;
  private final String tag = "BRSDK-Sender";
  private Logger logger = LoggerFactory.getLogger();

  /**
   * Attempt count for both send paths: the first maxRetries - 1 attempts go to the primary URL and
   * the last one goes to the stored address list instead.
   */
  private int maxRetries = 3;

  public RequestSender(AgentContext context) {
    this.context = context;
  }

  
  /**
   * With update false the header uses the stored device IP and has no null path, so null here
   * comes only from a thrown exception.
   */
  public SDKRequestBean createRequest() {
    try {
      SDKRequestBean mSDKRequest = null;

      SDKProtoHeaderBean mHeader = buildHeader(false);
      if (mHeader != null) {
        mSDKRequest = new SDKRequestBean();
        mSDKRequest.mSdkProtoHeader = mHeader;

        // When the crash safeguard flag is set, a JSON copy of the header is also stored under the
        // crashHead preference key.
        if (PreferenceUtils.getBoolean(this.context.getEnvironment().getContext(), "CrashSafeGuard", "safeGuard")) {
          Gson gson = new Gson();
          String json = gson.toJson(mHeader);
          PreferenceUtils.putString(this.context.getEnvironment().getContext(), "CrashRequestHead", "crashHead", json);
        }

        return mSDKRequest;
      }
    } catch (Throwable e) {
      logger.error("createRequest Error" + e);
    }

    return null;
  }


  
  /**
   * With update true the IP is resolved now from the network's address string; null, empty,
   * unparsable (-1) or throwing input makes the whole header null, and callers treat that as no
   * request.
   */
  private SDKProtoHeaderBean buildHeader(boolean update) {
    SDKProtoHeaderBean header = new SDKProtoHeaderBean();
    header.mApplicationToken = this.context.getEnvironment().getSettings().getAppToken();

    if (update) {
      String ipAddress = this.context.getNetwork().getIpAddress();
      if (ipAddress == null || ipAddress.length() == 0) {
        return null;
      } else {
        try {
          long ip = IpParser.ipToLong(ipAddress);
          if (ip == -1) {
            if (AgentConfig.getInstance().isDebugEnabled()) {
              logger.info("deviceip error");
            }
            return null;
          }
          header.mDeviceIp = ip;
        } catch (Throwable e) {
          return null;
        }
      }
    } else {
      header.mDeviceIp = this.context.getNetwork().getDeviceIp();
    }
    header.mDeviceInfo = this.context.getEnvironment().getDeviceInfo().getDeviceInfoBean();
    header.mSdkVersion = Agent.getAgentVersion();

    return header;
  }

  
  public SDKResponseBean sendUploadQueue(Queue<UploadPayload> uploadQueue) {
    try {
      // A null or empty queue yields null before any network call.
      if (uploadQueue == null || uploadQueue.isEmpty()) {
        if (AgentConfig.getInstance().isDebugEnabled()) {
          logger.error("Error! No data can be sended! return null!");
        }
        return null;
      }

      String host = this.context.getNetwork().getResultAddress();
      AgentConfig.getInstance().getUploadPath();
      byte[] entity = null;
      // Items leave the queue only after a non-null body; the first failure stops the loop and
      // leaves that item and the rest in the caller's queue.
      while (!uploadQueue.isEmpty()) {
        UploadPayload uploadRequestInfo = uploadQueue.peek();

        if (AgentConfig.getInstance().isDebugEnabled()) {
          logger.info("Start send uploadRequestInfo...");
        }
        entity = sendUploadItem(uploadRequestInfo, host);
        if (entity != null) {
          if (AgentConfig.getInstance().isVerboseEnabled()) {
            logger.info("Send success, remove the last of this list");
          }
          uploadQueue.poll();
        } else {
          if (AgentConfig.getInstance().isVerboseEnabled()) {
            logger.info("Send failed, break!");
          }
          break;
        }
      }

      // Only the body of the last send is parsed; if the loop ended on a failure this returns null
      // even when earlier items were sent and removed.
      if (entity != null) {
        //start to Convert2SDKResponse
        String responseString = new String(entity);
        SDKResponseBean upRes = (SDKResponseBean) FileUtils.fromJson(responseString, SDKResponseBean.class);
        if (AgentConfig.getInstance().isVerboseEnabled()) {
          logger.info("Response : \n" + FileUtils.formatJson(upRes.toString()));
        } else {
          logger.info("Upload response ok");
        }
        return upRes;
      } else {
        return null;
      }
    } catch (Throwable e) {
      logger.error(tag, e);
    }

    return null;
  }


  
  /**
   * The key goes into the query string; with maxRetries 3, attempts 0 and 1 post to host plus that
   * query, and attempt 2 hands only the query to postToUploadUrls, with no pause between attempts.
   */
  private byte[] sendUploadItem(UploadPayload uploadItem, String host) {
    String path = "?key=" + uploadItem.getKey();
    String url = host + path;

    for (int i = 0; i < maxRetries; i++) {
      if (i == (maxRetries - 1)) {
        return postToUploadUrls(uploadItem.getData(), path, uploadItem.getHeaderValue());
      }

      // A null response counts as failure; any non-null response ends the attempts, whatever its
      // body holds.
      HttpResponse response = HttpClient.getInstance().post(uploadItem.getData(), url, uploadItem.getHeaderValue());
      if (response != null) {
        return response.body;
      }
    }
    return null;
  }


  private byte[] postToUploadUrls(byte[] data, String path, String headerValue) {

    String[] upUrls = null;

    // HONEYCOMB is API level 11; older devices read the stored list through the legacy reader.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      upUrls = AgentConfig.ServerUrlStore.readUrls("uploadUrl");
    } else {
      upUrls = AgentConfig.ServerUrlStore.readUrlsLegacy("uploadUrl");
    }

    //存储的url list无效，直接退出
    if (null == upUrls || upUrls.length <= 0) {
      return null;
    }

    //下面根据url列表，提交请求数据
    byte[] byRet = null;

    String upUrl;

    for (String storedUrl : upUrls) {
      if (AgentConfig.getInstance().isHttpEnabled()) {
        upUrl = "http://" + storedUrl;
      } else {
        upUrl = "https://" + storedUrl;
      }
      HttpResponse ret = HttpClient.getInstance().post(data, upUrl + path, headerValue);
      if (ret != null) {
          byRet = ret.body;
          break;
      }
    }

    return byRet;
  }


  /**
     * 向服务器提交数据
   */
  public SDKResponseBean requestConfig(ConfigRequestBean mConfigRequest, boolean update) {

    byte[] buffer = null;
    SDKRequestBean mSDKRequest = new SDKRequestBean();
    // A null header, possible only with update true, aborts before any serialization or network
    // work.
    SDKProtoHeaderBean mHeader = buildHeader(update);
    if (mHeader == null) {
      return null;
    } else {
      mSDKRequest.mSdkProtoHeader = mHeader;
    }

    if (AgentConfig.getInstance().isVerboseEnabled()) {
      logger.info("Config request ...\n" + AgentConfig.getInstance().toString());
    }
    mSDKRequest.mConfigRequest = mConfigRequest;
    buffer = FileUtils.toJsonBytes(mSDKRequest, true);
    SDKResponseBean configResponse = null;

    byte[] resultBody = null;

    if (AgentConfig.getInstance().isVerboseEnabled()) {
      logger.info("Config data : \n" + FileUtils.formatJson(mSDKRequest.toString()));
    }
    try {

      // 压缩字节流
      if (AgentConfig.getInstance().isConfigCompressEnabled()) {
        logger.debug("before config compress size: " + buffer.length);
        // Compression runs after the verbose dump, so logs show the uncompressed request; sizes
        // before and after are logged at debug level.
        buffer = GzipUtils.compress(buffer);
        logger.debug("after config compress size: " + buffer.length);
      }

      // The primary URL comes from settings; any exception from compression, posting or parsing is
      // logged and turned into null.
      resultBody = postToConfigServer(buffer, this.context.getEnvironment().getSettings().getConfigUrl());
      if (resultBody == null) {
        return null;
      }
      String responseString = new String(resultBody);
      configResponse = (SDKResponseBean) FileUtils.fromJson(responseString, SDKResponseBean.class);

      if (AgentConfig.getInstance().isVerboseEnabled()) {
        logger.info("Response : \n" + FileUtils.formatJson(configResponse.toString()));
      } else {
        logger.info("Config response ok");
      }

    } catch (Throwable e) {
      logger.error("Server's configResponse appears:", e);
      return null;
    }

    return configResponse;
  }

  private byte[] postToConfigServer(byte[] contents, String url) {

    byte[] byRet = null;

    // With maxRetries 3: attempt 0 posts and sleeps 10 s on failure, attempt 1 does the same, and
    // attempt 2 goes to postToConfigUrls, so a dead primary costs about 20 s of sleeping on the
    // calling thread before the fallback. Config posts send no header value.
    for (int i = 0; i < maxRetries; i++) {
      if (i == (maxRetries - 1)) {
        return postToConfigUrls(contents, url);
      }

      HttpResponse ret = HttpClient.getInstance().post(contents, url, null);
      if (ret != null) {
        byRet = ret.body;
        break;
      }

      ThreadUtils.sleep(10000);

    }

    return byRet;
  }


  private byte[] postToConfigUrls(byte[] data, String path) {

    String[] cfgUrls = null;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      cfgUrls = AgentConfig.ServerUrlStore.readUrls("configUrl");
    } else {
      cfgUrls = AgentConfig.ServerUrlStore.readUrlsLegacy("configUrl");
    }

    if (null == cfgUrls || cfgUrls.length <= 0) {
      return null;
    }

    byte[] byRet = null;
    String cfgUrl;

    // Each stored config entry is posted to with only a scheme prefix added; the first non-null
    // response ends the loop.
    for (String storedUrl : cfgUrls) {
      if (AgentConfig.getInstance().isHttpEnabled()) {
        cfgUrl = "http://" + storedUrl;
      } else {
        cfgUrl = "https://" + storedUrl;
      }
      HttpResponse ret = HttpClient.getInstance().post(data, cfgUrl, null);
      if (ret != null) {
          byRet = ret.body;
          break;
      }
    }

    return byRet;
  }


  public byte[] serializeRequest(SDKRequestBean request) {
    byte[] dataStream = null;

    try {
      logger.info("Upload request ...");
      Gson gson = new Gson();
      String json = gson.toJson(request);

      // The JSON is formatted, then encoded, and the resulting string is what gets gzipped and
      // returned.
      json = PayloadEncoder.encode(PayloadFormatter.format(json));

      if (AgentConfig.getInstance().isVerboseEnabled()) {
        logger.info("Upload data : \n" + FileUtils.formatJson(request.toString()));
        logger.info("parsed upload data : \n" + FileUtils.formatJson(json));

      }

      if (AgentConfig.getInstance().isVerboseEnabled()) {
        // Integer division floors the KB figure, e.g. 2500 bytes logs as 2500B(2KB).
        logger.info("before upload compress, size : " + json.getBytes().length + "B(" + (json.getBytes().length) / 1024 + "KB)");
      }

      //压缩字节流
      byte[] gzipStream = GzipUtils.compress(json.getBytes());
      dataStream = gzipStream;
      if (AgentConfig.getInstance().isVerboseEnabled()) {
        logger.info("After upload compress, size : " + gzipStream.length + "B(" + (gzipStream.length) / 1024 + "KB)");
      }

      return dataStream;
    } catch (Throwable e) {
      // Any failure along the way is printed and logged, and null is returned instead of a partial
      // stream.
      e.printStackTrace();
      logger.info("Upload request Convert2Bytes ..." + e);
      return null;
    }

  }
}

/*
 * Collects device, device-state and network information for the agent through three providers and
 * manages the ping that measures network quality. Each provider is fetched lazily by its getter
 * and cached in a field; startMonitor initialises the device-info provider and starts the
 * device-state provider, and stopMonitor stops pinging before stopping that provider. pingHosts
 * runs the native TCP ping only when TCP ping is enabled, the native library is loaded and the net
 * collector is capturing; otherwise it starts a Wi-Fi or telephony listener, chosen by access
 * mode. The static helpers let host code send custom reports and query CPU, memory and network
 * values through the shared provider instances.
 */
package com.welvilio.device;

import com.welvilio.agent.android.comm.data.DeviceInfoBean;
import com.welvilio.agent.android.comm.data.DeviceStateInfoBean;
import com.welvilio.agent.android.comm.data.NetStateInfoBean;
import com.welvilio.agent.android.util.ContextHolder;
import com.welvilio.agent.android.util.NativeTcpPing;
import com.welvilio.base.AgentConfig;
import com.welvilio.base.AgentImpl;
import com.welvilio.base.MonitorBase;
import com.welvilio.netdata.NetCollector;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceManager extends MonitorBase
{
	
	/**
	 * Built from the ContextHolder context on first use; init() is called on it only in
	 * startMonitor, not in its getter.
	 */
	DeviceInfoProvider deviceInfoProvider;
	/**
	 * Obtained with the settings context; the static helpers call NetworkMonitor.getInstance
	 * directly instead of reading this field.
	 */
	NetworkMonitor networkInfoProvider;
	DeviceStateProvider deviceStateProvider;
	
	public DeviceManager(AgentImpl agent) {
		super(agent);
	}

	/**
	 * Sends only when both the agent and custom data are enabled; a null or empty map is dropped
	 * silently, and the rest goes to the state provider as JSON object text.
	 */
	public static void reportMap(Map<String, Object> map){
		if(AgentConfig.getInstance().isEnabled() && AgentConfig.getInstance().isCustomDataEnabled())
		{
			if (map != null && map.size() != 0) {
				String json = toJson(map);
				DeviceStateProvider.getInstance().sendReport(json);
			}
		}
		
	}
    /**
     * A key that JSONObject.put rejects, such as one with a NaN or infinite number, is skipped,
     * and the remaining entries still go in.
     */
    private static String toJson(Map<String, Object> map) {
    	
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object obj = entry.getValue();

            // Anything not a String or Number is sent as its toString() text, so {"paid": true,
            // "n": 3} becomes {"paid":"true","n":3}; a null value leaves its entry out.
            if(obj != null && !(obj instanceof String) && !(obj instanceof Number)){
    	        obj = obj.toString();
            }           
            try {
				jsonObject.put(key, obj);
			} catch (JSONException e) {

			}
        }
        // A map whose values are all null gives "{}", and reportMap still sends it because it
        // checks only the map's size.
        return jsonObject.toString();
    }
	
    /**
     * Unlike reportMap, no enabled checks or empty-input filtering are made; the text is passed on
     * as given.
     */
    public static void reportString(String str){
    	DeviceStateProvider.getInstance().sendReport(str);
    }
    
    public static float getCpuUsage(){
    	return DeviceStateProvider.getInstance().readCpuUsage(true);
    }
    public static float getMemoryUsage(){
    	return DeviceStateProvider.getInstance().readMemoryUsage(true);
    }
    /**
     * Returns the ping average rather than a radio reading; getNetStateInfo puts the same value in
     * mSignal.
     */
    public static int getSignalStrength(){
    	return NetworkMonitor.getInstance(ContextHolder.getContext()).getPingAverage();
    }
    public static int getNetType(){
    	return NetworkMonitor.getInstance(ContextHolder.getContext()).getNetworkSubtype();
    }
    /**
     * Calls updateNetworkSubtype, whereas getNetType reads getNetworkSubtype and
     * getCurrentAccessMode uses getNetworkTypeCode, so these three can return different values.
     */
    public static int getAccessMode(){
    	return NetworkMonitor.getInstance(ContextHolder.getContext()).updateNetworkSubtype();
    }
    
    public static String getNetworkName(){
    	return NetworkMonitor.getInstance(ContextHolder.getContext()).getNetworkType();
    }
    
    /**
     * Only converts the given name through parseNetworkType; the current network is not consulted.
     */
    public static int getNetworkCode(String netType){
    	return NetworkMonitor.getInstance(ContextHolder.getContext()).parseNetworkType(netType);
    }
    
    public static String getMemberId(){
    	return DeviceStateProvider.getInstance().getMemberId();
    }
    public static void setMemberId(String memberId){
    	AgentConfig.log.d("set MemberId : " + memberId);
    	DeviceStateProvider.getInstance().setMemberId(memberId);
    }
    public static void setUserInfo(String userInfo){
    	DeviceStateProvider.getInstance().setUserInfo(userInfo);
    }
    public static String getKeyValue(){
    	return DeviceStateProvider.getInstance().getKeyValue();
    }

    public static String getNetworkStandard(){
    	return NetworkMonitor.getInstance(ContextHolder.getContext()).getNetworkSubtypeName();
    }
    
	/**
	 * 启动监控
	 */
	public boolean start() {
		return startMonitor();
	}

	public boolean stop() {
		return stopMonitor();
	}

	/**
	 * Order matters: getDeviceStateProvider calls prepare() before start() runs here. Exceptions
	 * from the providers propagate, and the method otherwise always returns true.
	 */
	public boolean startMonitor() {
		logger.info("DeviceState started...");
		getDeviceInfoProvider().init();
		networkInfoProvider = getNetworkInfoProvider();
		deviceStateProvider = getDeviceStateProvider();
		deviceStateProvider.start();
		return true;
	}

	/**
	 * 停止监控
	 */
	public boolean stopMonitor() {
		logger.info("DeviceState stopped...");
		// If startMonitor never ran and the getter was never called, deviceStateProvider is null,
		// so only the ping stop happens.
		stopPing();
		if(deviceStateProvider != null){
			deviceStateProvider.stop();
		}
		return true;
	}
	
	/**
	 * 停止ping
	 */
	public void stopPing(){
		try {
			// pingHosts starts the native ping or, when the collector did not capture then, a
			// listener; the collector may have stopped since (shutdown stops it first), so with the
			// switch on both are stopped, each stop doing nothing when its part is not running.
			if(AgentConfig.getInstance().isTcpPingEnabled())//开关打开
			{
				// With the switch on and no settings, nothing is stopped. The off branch has no
				// such check, and any failure there is absorbed by the catch below.
				if(settings != null)
				{
					if(AgentConfig.getInstance().isNativeLoaded()){
						NativeTcpPing.getInstance().stopPing();
					}	
					getNetworkInfoProvider().stopWifiListener();
					getNetworkInfoProvider().stopTelephonyListener();
				}
			}else{//开关关闭
				getNetworkInfoProvider().stopWifiListener();
				getNetworkInfoProvider().stopTelephonyListener();
			}
		} catch (Throwable th) {
		}	
	}

	public DeviceInfoProvider getDeviceInfoProvider() {
		if(deviceInfoProvider==null){
			deviceInfoProvider=new DeviceInfoProvider(ContextHolder.getContext());
		}
		return deviceInfoProvider;
	}

	/**
	 * The first call dereferences settings, so settings must be set before it.
	 */
	public NetworkMonitor getNetworkInfoProvider(){
		if(networkInfoProvider==null){
			networkInfoProvider=NetworkMonitor.getInstance(settings.getContext());
		}
		return networkInfoProvider;
	}

	public DeviceStateProvider getDeviceStateProvider(){
		if(deviceStateProvider==null){
			deviceStateProvider=DeviceStateProvider.getInstance();
		}
		// Runs on every call, not only on creation: update() and getDeviceStateInfo each
		// re-prepare the provider.
		deviceStateProvider.prepare();
		return deviceStateProvider;
	}
	

	/**
	 * 启动ping
	 * 
	 * @param hosts
	 *            需要ping的，数组形式
	 */
	public boolean pingHosts(String[] hosts){
			
		// Returns true even when pinging is disabled and nothing starts. It returns false only
		// when an Exception is thrown; an Error still propagates.
		try {
			if(AgentConfig.getInstance().isPingEnabled()){
				boolean tcpPingEnabled = AgentConfig.getInstance().isTcpPingEnabled();
				NetCollector packetCollector = settings.getNetCollector();
				// For example, with TCP ping on and the native library loaded but the collector
				// null or not capturing, control falls through to a listener. On that path hosts
				// is not used.
				if(tcpPingEnabled && AgentConfig.getInstance().isNativeLoaded() && packetCollector != null && packetCollector.isCapturing()){
					NativeTcpPing.getInstance().startPing(hosts, 4000,AgentConfig.getInstance().getPingInterval(), 1, 30);
					
				} else{
					if (isWifiAccess()) {
						getNetworkInfoProvider().startWifiListener();
					} else {
						getNetworkInfoProvider().startTelephonyListener();
					}
	
					
				}
			}
		} catch (Exception th) {
			th.printStackTrace();
			logger.error("pingMethod", th);
			return false;
		}
		
		return true;
	}

	

	/**
	 * 判断接入类型是否为wifi
	 * 
	 * @return true 是wifi
	 */
	public boolean isWifiAccess() {
		// Any other code from getNetworkTypeCode sends pingHosts to the telephony listener.
		return getCurrentAccessMode() == 3;
	}

	/**
	 * 获取当前接入网络类型
	 */
	public int getCurrentAccessMode() {
		return getNetworkInfoProvider().getNetworkTypeCode();
	}

	/**
	 * Most values are read directly from provider fields, but the app version and device id come
	 * through getters, and the app name is the settings context's package name.
	 */
	public DeviceInfoBean getDeviceInfo() {
		DeviceInfoProvider deviceInfoProvider = getDeviceInfoProvider();
		DeviceInfoBean deviceInfoBean = new DeviceInfoBean();
		deviceInfoBean.mOsVersion = deviceInfoProvider.osVersion;
		deviceInfoBean.mAppVersion = deviceInfoProvider.getAppVersion();
		deviceInfoBean.mChannelId = deviceInfoProvider.channelId;
		deviceInfoBean.mBrandName = deviceInfoProvider.brandName;
		deviceInfoBean.mDeviceId = deviceInfoProvider.getDeviceId();
		deviceInfoBean.mModel = deviceInfoProvider.model;
		deviceInfoBean.mCpuModel = deviceInfoProvider.cpuModel;
		deviceInfoBean.mCpuInstructionSet = deviceInfoProvider.cpuInstructionSet;
		deviceInfoBean.mCpuHardware = deviceInfoProvider.cpuHardware;
		deviceInfoBean.mIsRoot = deviceInfoProvider.isRoot;
		deviceInfoBean.mDisplaySize = deviceInfoProvider.displaySize;
		deviceInfoBean.mLanguage = deviceInfoProvider.language;
		deviceInfoBean.mTotalMemory = deviceInfoProvider.totalMemory;
		deviceInfoBean.mAppName = settings.getContext().getPackageName();
		deviceInfoBean.mDeviceIdArray = deviceInfoProvider.deviceIdArray;
		deviceInfoBean.mCustomizedOsVersion = deviceInfoProvider.customizedOsVersion;

		if(AgentConfig.getInstance().isDebug()){
			logger.info("get device info:"+deviceInfoBean.toString());
		}
		return deviceInfoBean;
	}

	public DeviceStateInfoBean getDeviceStateInfo() {
		DeviceStateProvider deviceStateProvider = getDeviceStateProvider();
		DeviceStateInfoBean deviceStateInfoBean = new DeviceStateInfoBean();

		deviceStateInfoBean.mLatitude = deviceStateProvider.getLatitude();
		deviceStateInfoBean.mLongitude = deviceStateProvider.getLongitude();
		deviceStateInfoBean.mOrientation = deviceStateProvider.getOrientation();
		deviceStateInfoBean.mGpsIsOpen = deviceStateProvider.isGpsOpen();
		deviceStateInfoBean.mBluetoothOpen = deviceStateProvider.isBluetoothOpen();
		deviceStateInfoBean.mMemberId = deviceStateProvider.getMemberId();
		deviceStateInfoBean.mOrientationLockOpen = deviceStateProvider.isOrientationLockOpen();
		deviceStateInfoBean.mUsableStorage = deviceStateProvider.getUsableStorage();
		deviceStateInfoBean.mSystemUsableMemory = deviceStateProvider.getSystemUsableMemory();
		deviceStateInfoBean.mBattery = deviceStateProvider.getBattery();
		deviceStateInfoBean.mAppUsedMemory = deviceStateProvider.getAppUsedMemory();
		deviceStateInfoBean.mAppUsedCpu = deviceStateProvider.getAppUsedCpu();
		deviceStateInfoBean.mSystemUsedCpu = deviceStateProvider.getSystemUsedCpu();
		String keyValue = deviceStateProvider.getKeyValue();
		// When the key value is null or empty, mKeyValue keeps the bean's default.
		if(keyValue != null && !keyValue.isEmpty()){
			deviceStateInfoBean.mKeyValue = keyValue;
		}
		if(AgentConfig.getInstance().isDebug()){
			logger.log(deviceStateInfoBean.toString());
		}
		return deviceStateInfoBean;
	}

	public NetStateInfoBean getNetStateInfo() {
		NetworkMonitor networkInfoProvider = getNetworkInfoProvider();
		NetStateInfoBean netStateInfoBean=new NetStateInfoBean();
		
		// The refresh comes first so that the subtype, its name and the access code below are read
		// after the same update.
		networkInfoProvider.refresh();

		netStateInfoBean.mNetType = networkInfoProvider.getNetworkSubtype();
		netStateInfoBean.mNetworkStandard = networkInfoProvider.getNetworkSubtypeName();
		netStateInfoBean.mAccessMode = networkInfoProvider.getNetworkTypeCode();

		netStateInfoBean.mSignal = networkInfoProvider.getPingAverage();

		return netStateInfoBean;
	}

	/**
	 * Same result as getDeviceInfo.
	 */
	public DeviceInfoBean getDeviceInfoBean() {
		return getDeviceInfo();
	}

	/** Refreshes the network state and takes new CPU samples. */
	public void update() {
		getNetworkInfoProvider().refresh();
		// Each call to getDeviceStateProvider re-runs prepare(), so this method prepares the
		// provider twice.
		getDeviceStateProvider().readCpuUsage(true);
		getDeviceStateProvider().readCpuUsage(false);
	}

	/** The id of this device's state stream: the device id. */
	public String getStateId() {
		return getDeviceId();
	}

	/** A crash upload is tried only with a network to send it on. */
	public boolean isCrashTraceAllowed() {
		return isNetworkAvailable();
	}

	/** The ping targets answer within a second on average (or were not pinged). */
	public boolean isNetworkGood() {
		// An average of exactly 1000 counts as not good.
		return getNetworkInfoProvider().getPingAverage() < 1000;
	}

	public String getDeviceId() {
		return getDeviceInfoProvider().getDeviceId();
	}

	/* 判断网络是否可用。
	 * @return true:可用 false:不可用
	 */
	public boolean isNetworkAvailable(){
		// Identical to isNetworkConnected; isNetReachable is the check that can consult the native
		// ping.
		return getNetworkInfoProvider().updateActiveNetwork();
	}
	
	/* 判断网络是否可用。
	 * @return true:可用 false:不可用
	 */
	public boolean isNetReachable(){
		// Uses the same conditions as pingHosts' native branch, except that the ping switch isn't
		// checked, and settings must be non-null; otherwise the state provider's connectivity
		// answer is used.
		if(AgentConfig.getInstance().isNativeLoaded() && AgentConfig.getInstance().isTcpPingEnabled() 
				&& settings != null 
				&& settings.getNetCollector() != null 
				&& settings.getNetCollector().isCapturing()){
			return NativeTcpPing.getInstance().isNetAvailable();
		}else{
			return DeviceStateProvider.getInstance().isNetworkConnected();
		}
	}


	public boolean isNetworkConnected(){
		return getNetworkInfoProvider().updateActiveNetwork();
	}

	/**
	 * Same value as getDeviceId.
	 */
	public String getDeviceIdentity(){
		return getDeviceInfoProvider().getDeviceId();
	}
}

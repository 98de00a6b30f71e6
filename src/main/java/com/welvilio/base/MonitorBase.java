package com.welvilio.base;

import com.welvilio.log.Logger;
import com.welvilio.log.LoggerFactory;

/**
 * Holds the settings and logger each monitor shares. enabled starts false.
 */
public abstract class MonitorBase {
	/**
	 * 客户端配置
	 */
	public AgentImpl settings;

	/**
	 * 控制是否开启
	 */
	public boolean enabled;
	
	/**
	 * 系统日志接口
	 */
	public Logger logger = null;
	

	/**
	 * 配置指定的配置创建一个Monitor实例
	 * 
	 * @param agent 配置
	 */
	public MonitorBase(AgentImpl agent) {
		settings = agent;
		logger = LoggerFactory.getLogger();
	}

	/** Starts collecting; returns whether the monitor runs. */
	public abstract boolean start();

	/** Stops collecting; returns whether the monitor stopped. */
	public abstract boolean stop();
}

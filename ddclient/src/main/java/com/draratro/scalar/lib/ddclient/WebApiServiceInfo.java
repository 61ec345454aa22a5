/*
 * Describes one Web API service of a device: its service type, which DeviceInfo and the device
 * search match on exactly, the URL of its action list, and an access type string.
 */
package com.draratro.scalar.lib.ddclient;

public class WebApiServiceInfo {
	private String serviceType = "";
	private String actionListUrl = "";
	private String accessType = "";
	
	
	/**
	 * Stores the arguments as given, so a null argument replaces the empty-string default.
	 */
	public WebApiServiceInfo(String serviceType, String actionListUrl, String accessType) {
		this.serviceType = serviceType;
		this.actionListUrl = actionListUrl;
		this.accessType = accessType;
	}
	
	public String getServiceType() {
		return serviceType;
	}
	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}
	public String getActionListUrl() {
		return actionListUrl;
	}
	public void setActionListUrl(String actionListUrl) {
		this.actionListUrl = actionListUrl;
	}
	public String getAccessType() {
		return accessType;
	}
	public void setAccessType(String accessType) {
		this.accessType = accessType;
	}
	
	
}

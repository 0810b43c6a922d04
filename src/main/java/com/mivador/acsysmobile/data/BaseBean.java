package com.mivador.acsysmobile.data;

import java.io.Serializable;

/**
 * Common response fields. checkResult reads RequestResult, Description and ExtensionData through
 * the getters. RequestResult stays text and is parsed as an int there; Result is never consulted.
 */
public class BaseBean implements Serializable {
	private static final long serialVersionUID = 1174260350258710140L;

	private String Description;
	private String RequestResult;
	private boolean Result;
	
	private String ExtensionData;
	
	public BaseBean() {
		
	}
	
	/**
	 * @return the description
	 */
	public String getDescription() {
		return Description;
	}
	
	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		Description = description;
	}
	
	/**
	 * @return the request result
	 */
	public String getRequestResult() {
		return RequestResult;
	}
	
	/**
	 * @param requestResult the request result to set
	 */
	public void setRequestResult(String requestResult) {
		this.RequestResult = requestResult;
	} 
	/**
	 * @return the result
	 */
	public boolean isResult() {
		return Result;
	}
	
	/**
	 * @param result the result to set
	 */
	public void setResult(boolean result) {
		this.Result = result;
	}
	
	public String getExtensionData() {
		return ExtensionData;
	}
	
	public void setExtensionData(String extensionData) {
		this.ExtensionData = extensionData;
	}
	
}

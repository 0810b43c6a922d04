/*
 * Reply to a single-code request: the BaseBean result fields plus the issued code and its
 * remaining time, both held as strings.
 */
package com.mivador.acsysmobile.data;

import java.io.Serializable;

public class CGSCode extends BaseBean implements Serializable {
	private static final long serialVersionUID = 2618434195150153008L;
	
	private String CGSCode;
	private String RemainingTime;
	
	public String getCGSCode() {
		return CGSCode;
	}
	public void setCGSCode(String cGSCode) {
		CGSCode = cGSCode;
	}
	
	public String getRemainingTime() {
		return RemainingTime;
	}
	public void setRemainingTime(String remainingTime) {
		RemainingTime = remainingTime;
	}
}

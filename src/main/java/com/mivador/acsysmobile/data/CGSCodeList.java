/*
 * Holds several codes with one shared remaining time. BizLogic fills it from a code reply, taking
 * the time field and parsing the list from the reply's description JSON.
 */
package com.mivador.acsysmobile.data;

import java.io.Serializable;

public class CGSCodeList implements Serializable {
	private static final long serialVersionUID = -7596920950735554336L;
	
	private String RemainingTime;
	private CGSCodeWithPin[] list;
	
	public String getRemainingTime() {
		return RemainingTime;
	}
	public void setRemainingTime(String remainingTime) {
		RemainingTime = remainingTime;
	}
	
	public CGSCodeWithPin[] getList() {
		return list;
	}
	public void setList(CGSCodeWithPin[] list) {
		this.list = list;
	}

}

/*
 * Registration reply: the BaseBean result fields plus the registration result, an SMS gateway
 * number and the GPS flag described below. registerUserKey returns it without checkResult, so
 * callers read RequestResult themselves.
 */
package com.mivador.acsysmobile.data;

public class RegisterBean extends BaseBean {
	private static final long serialVersionUID = -8202137885677034367L;

	private String RegisterResult;
	private String SMS_Gateway_Number;
	
	/** 是否要检查是否开启GPS定位<br>
	 * true: 开启GPS<br>
	 * false: 不需要开启GPS */
	private boolean CheckGPS;
	
	public String getRegisterResult() {
		return RegisterResult;
	}
	
	public void setRegisterResult(String registerResult) {
		RegisterResult = registerResult;
	}
	
	public String getSMS_Gateway_Number() {
		return SMS_Gateway_Number;
	}
	
	public void setSMS_Gateway_Number(String sMS_Gateway_Number) {
		SMS_Gateway_Number = sMS_Gateway_Number;
	}
	
	public boolean isCheckGPS() {
		return CheckGPS;
	}
	
	public void setCheckGPS(boolean checkGPS) {
		this.CheckGPS = checkGPS;
	}
}

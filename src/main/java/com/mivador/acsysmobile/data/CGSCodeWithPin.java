/*
 * One entry of a code list, pairing a code with its asset type. fastjson builds these from the
 * JSON array in a code reply's description.
 */
package com.mivador.acsysmobile.data;

import java.io.Serializable;

public class CGSCodeWithPin extends BaseBean implements Serializable {
	private static final long serialVersionUID = 2618434195150153008L;
	
	private String CGSCode;
	private String AssetType;
	
	public String getAssetType() {
		return AssetType;
	}
	public void setAssetType(String assetType) {
		AssetType = assetType;
	}
	public String getCGSCode() {
		return CGSCode;
	}
	public void setCGSCode(String cGSCode) {
		CGSCode = cGSCode;
	}

}

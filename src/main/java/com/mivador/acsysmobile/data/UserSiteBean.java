package com.mivador.acsysmobile.data;

import java.io.Serializable;

/**
 * The site the phone last asked codes for, with its status (0/1 open side, 2/3 close side). An
 * empty SiteId means none.
 */
public class UserSiteBean implements Serializable {
	private static final long serialVersionUID = -2381946102651358921L;

	private String SiteId;
	private int Status;

	public String getSiteId() {
		return SiteId;
	}
	public void setSiteId(String siteId) {
		SiteId = siteId;
	}

	public int getStatus() {
		return Status;
	}
	public void setStatus(int status) {
		Status = status;
	}
}

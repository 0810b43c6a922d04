package com.mivador.acsysmobile.data;

import java.io.Serializable;

/**
 * The serving cell: country and network codes, area code and cell id. All 0 when unknown.
 */
public class SCell implements Serializable {
	private static final long serialVersionUID = 5914187237069183410L;

	private int mcc;
	private int mnc;
	private int lac;
	private int cid;

	public int getMcc() {
		return mcc;
	}
	public void setMcc(int mcc) {
		this.mcc = mcc;
	}

	public int getMnc() {
		return mnc;
	}
	public void setMnc(int mnc) {
		this.mnc = mnc;
	}

	public int getLac() {
		return lac;
	}
	public void setLac(int lac) {
		this.lac = lac;
	}

	public int getCid() {
		return cid;
	}
	public void setCid(int cid) {
		this.cid = cid;
	}
}

/*
 * Serializable holder for a site's latitude and longitude. The values are boxed Doubles so that a
 * missing coordinate stays null instead of reading as 0.
 */
package com.mivador.acsysmobile.data;

import java.io.Serializable;

/**
 * A site's coordinates; null when the server gave none.
 */
public class SiteLocationBean implements Serializable {
	private static final long serialVersionUID = 6719224510384731207L;

	private Double Latitude;
	private Double Longitude;

	public Double getLatitude() {
		return Latitude;
	}
	public void setLatitude(Double latitude) {
		Latitude = latitude;
	}

	public Double getLongitude() {
		return Longitude;
	}
	public void setLongitude(Double longitude) {
		Longitude = longitude;
	}
}

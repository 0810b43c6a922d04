/*
 * Collects fragment arguments through chained add calls. The whole set can travel as one intent
 * extra, and toBundle later unpacks it into a Bundle.
 */
package com.mivador.acsysmobile.utils;

import android.os.Bundle;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Arguments that FragmentContainerActivity hands to the fragment it shows.
 */
public class FragmentArgs implements Serializable {
	private static final long serialVersionUID = 3462783540553398211L;

	private LinkedHashMap<String, Serializable> values = new LinkedHashMap<String, Serializable>();

	/**
	 * A repeated key replaces the earlier value but keeps its first position.
	 */
	public FragmentArgs add(String key, Serializable value) {
		values.put(key, value);
		return this;
	}

	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		for (Map.Entry<String, Serializable> entry : values.entrySet()) {
			bundle.putSerializable(entry.getKey(), entry.getValue());
		}
		return bundle;
	}
}

/*
 * Contract for HTTP calls that each take a config, a setting and params, return a value of the
 * requested class, and report failures as TaskException.
 */
package com.mivador.support.http;

import com.mivador.common.params.Params;
import com.mivador.common.setting.Setting;
import com.mivador.support.task.TaskException;

import java.io.File;

public interface HttpUtility {

	public <T> T doGet(HttpConfig config,Setting setting, Params params, Class<T> clazz) throws TaskException;
	/**
	 * Unlike doGet, it also takes a request body object.
	 */
	public <T> T doPost(HttpConfig config,Setting setting, Params params, Class<T> clazz, Object data) throws TaskException;
	
	/**
	 * Uploads one file and takes separate params for request headers.
	 */
	public <T> T uploadFile(HttpConfig config, Setting setting, Params params, File file,Params header,  Class<T> clazz) throws TaskException;
}

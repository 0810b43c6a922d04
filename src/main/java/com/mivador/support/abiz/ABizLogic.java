package com.mivador.support.abiz;

import android.util.Xml;

import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.utils.CommonUtils;
import com.mivador.common.GlobalContext;
import com.mivador.common.params.Params;
import com.mivador.common.setting.Setting;
import com.mivador.support.http.DefaultHttpUtility;
import com.mivador.support.http.HttpConfig;
import com.mivador.support.http.HttpUtility;
import com.mivador.support.task.TaskException;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the server calls. The action settings (name and server path) come from R.raw.actions,
 * loaded once by init(); requests go through the HttpUtility implementation.
 */
public abstract class ABizLogic {

	protected static final String TAG = "BizLogic";

	private static Map<String, Setting> settings = new HashMap<String, Setting>();

	private static final HttpUtility httpUtility = new DefaultHttpUtility();

	/**
	 * Reads every &lt;setting name="..." value="..."/&gt; of R.raw.actions. A missing or broken
	 * file is a build error and fails loudly.
	 */
	public static void init() {
		Map<String, Setting> loaded = new HashMap<String, Setting>();
		InputStream in = null;
		try {
			in = GlobalContext.getInstance().getResources().openRawResource(R.raw.actions);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "setting".equals(parser.getName())) {
					String name = parser.getAttributeValue(null, "name");
					loaded.put(name, new Setting(name, parser.getAttributeValue(null, "value")));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot read res/raw/actions.xml", e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
		settings = loaded;
	}

	protected Setting getSetting(String name) {
		Setting setting = settings.get(name);
		if (setting == null)
			throw new IllegalArgumentException("no setting named " + name + " in res/raw/actions.xml");
		return setting;
	}

	/**
	 * The cloud URL from the preferences, ending in '/'.
	 */
	protected String getBaseURL() {
		String url = CommonUtils.getDefaultCloudUrl(GlobalContext.getInstance());
		return url.endsWith("/") ? url : url + "/";
	}

	protected abstract HttpConfig configHttpConfig();

	protected <T> T doGet(Setting setting, Params params, Class<T> clazz) throws TaskException {
		return httpUtility.doGet(configHttpConfig(), setting, params, clazz);
	}

	protected <T> T doPost(HttpConfig config, Setting setting, Params params, Class<T> clazz, Object data) throws TaskException {
		return httpUtility.doPost(config, setting, params, clazz, data);
	}
}

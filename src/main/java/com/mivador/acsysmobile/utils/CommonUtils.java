/*
 * Static helpers shared by the app. They read registration and configuration values from one
 * private SharedPreferences file, show one app-wide progress dialog, and append timestamped lines
 * to a log file on external storage. They also upload a stored photo or key-log file as a
 * multipart POST, build JSON status payloads from access-right lists, format dates, check password
 * strength and attach EditText icon and color listeners. State is kept in static fields (the
 * current dialog, the last-fetched preferences and the last drawable set by a listener), so every
 * caller shares it across screens.
 */
package com.mivador.acsysmobile.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivador.acsysmobile.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class CommonUtils {

	public static final int CONNECTINGTIMEOUT = 10000;
	public static final int CONNECTIONTIMEOUT = 10001;
	public static final int GETINVALIDFEEDBACK = -100;
	public static final int USESERVERMSG = 10003;
	/**
	 * Equals the default that getKeyMode returns when no key mode has been stored.
	 */
	public static final int CGSKEY = 0;
	public static final int MOPROKEY = 1;
	public static final int GETLOCATIONINFO = 2000;
	/**
	 * Preference keys; the getters below read the registration values with a fallback of "00000".
	 */
	public static final String REGISTER_SERVERID = "register_server_id";
	public static final String REGISTER_IMEI = "register_imei";
	public static final String REGISTER_USER_PASSWORD = "register_user_password";
	public static final String SETKEYMODE = "set_key_mode";
	/**
	 * Returned by uploadDataToServer in place of a server reply when the upload times out, so
	 * callers compare the returned text against these.
	 */
	public static final String TIMEOUTCONNECT = "ConnectingTimeout";
	public static final String TIMEOUTREQUEST = "ConnectionTimeout";
	public static final String DEFAULT_CLOUD_URL = "default_cloud_url";

	public static final String DEFAULT_KEY_SYS_NAME = "default_key_sys_name";
	public static final String GETTICKETDATA = "get_ticket_data";
	public static final String UPLOADTICKETPHOTOS = "upload_ticket_photos";
	public static final String UPLOADUSERKEYLOG = "upload_user_key_log";
	/**
	 * Used by log for each line's time stamp; it carries no date, so lines written on different
	 * days look alike.
	 */
	public static SimpleDateFormat dateFormatSs = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
	/**
	 * The one dialog shown by createProcessingDialog and cleared by dismissDialog; keeping it
	 * static lets any screen close it.
	 */
	public static ProgressDialog progressDialog;
	public static final String HASREGISTERED = "user_registered";
	public static final String ERRORMESSAGE = "error_message";
	public static final String KEYPASSWORD = "key_password";
	public static final String SYSTEMPASSWORD = "system_password";
	public static final String APPPASSWORD = "app_password";
	/** ACTIVE LOG部分功能描述 **/

	public static final String dirLogPath = "/MivadorSchedulerMobile/";
	/**
	 * Both paths are appended to the external storage root by log.
	 */
	public static final String fileLogPath = "/MivadorSchedulerMobile/log.txt";

	/**
	 * When false, log writes nothing.
	 */
	public static boolean isDebug = true;
	/**
	 * Last drawable chosen by the focus and text listeners, shared by every EditText wired through
	 * them.
	 */
	public static Drawable drawable;

	/**
	 * Each getter below refreshes these on every call, so after any getter both point at the same
	 * preferences object.
	 */
	public static SharedPreferences sharedPreferences;
	public static SharedPreferences preferences;
	public static final String PREFERENCENAME = "Mivador_Mobile_Preferences";

	public static SharedPreferences getSharedPreferences(Context context) {
		// Fetched on each call and cached in the static field; MODE_PRIVATE keeps the file to this
		// app.
		preferences = context.getSharedPreferences(PREFERENCENAME,
				Context.MODE_PRIVATE);
		return preferences;
	}

	/**
	 * 普通提示数据
	 */
	public static void showToastMessage(Context mContext, String productMessage){
		Toast.makeText(mContext,productMessage, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 创建正在加载对话框
	 * 
	 * @param mContext
	 * @param msg
	 */
	public static ProgressDialog createProcessingDialog(Context mContext,
			String msg) {

		// A dialog that is showing is closed before a new one replaces it; one that exists but is
		// not showing is simply replaced.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		progressDialog = new ProgressDialog(mContext);

		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		// The custom layout is set after show(), and the lookups below search that layout, so
		// progressMsg and progressBg must exist in progress_layout.
		progressDialog.show();
		progressDialog.setContentView(R.layout.progress_layout);
		// With a null message the layout's own text and background stay as they are.
		if (msg != null) {
			TextView tv = (TextView) progressDialog
					.findViewById(R.id.progressMsg);
			tv.setText(msg);
			LinearLayout lo = (LinearLayout) progressDialog
					.findViewById(R.id.progressBg);
			lo.setBackgroundColor(mContext.getResources().getColor(R.color.white));
		}

		return progressDialog;
	}

	/**
	 * 去掉正在加载对话框
	 */
	public static void dismissDialog() {
		// Does nothing when no dialog is showing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * 将日志写在sd卡上
	 * 
	 * @param TAG 函数调用的对象
	 * @param log 输出的文字
	 */
	public static void log(String TAG, String log) {
		// Each call reopens the file in append mode, so lines accumulate across runs; a line looks
		// like "14:05:09 : Main--started".
		if (isDebug) {
			File dir = new File(Environment.getExternalStorageDirectory()
					+ dirLogPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(Environment.getExternalStorageDirectory()
					+ fileLogPath);
			// If creation fails the error goes to logcat and the write below is still tried.
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (Exception e) {
					Log.v("CommonUtils", "create log file error :"
							+ e.toString());
				}
			}
			// try-with-resources closes and flushes the writer even when append throws; write
			// errors are only logged.
			try (BufferedWriter buf = new BufferedWriter(new FileWriter(file,
						true))) {
				Date currentDate = new Date();
				String currentTimeStr = dateFormatSs.format(currentDate);
				buf.append(currentTimeStr + " : " + TAG + "--" + log);
				buf.newLine();
			} catch (Exception e) {
				Log.v("CommonUtils", "write log error :" + e.toString());
			}
		}
	}

	/**
	 * Builds a query fragment, e.g. appendStrings("ticketNo") gives "&ticketNo=", so the value can
	 * be concatenated after it.
	 */
	public static String appendStrings(String value) {
		return "&" + value + "=";
	}

	public static String getRegisterServerId(Context mContext) {
		sharedPreferences = getSharedPreferences(mContext);
		// "00000" is returned when nothing has been stored under the key.
		return sharedPreferences.getString(REGISTER_SERVERID, "00000");
	}

	public static String getRegisterIMEI(Context mContext) {
		sharedPreferences = getSharedPreferences(mContext);
		return sharedPreferences.getString(REGISTER_IMEI, "00000");
	}

	public static String getRegisterUserPassword(Context mContext) {
		sharedPreferences = getSharedPreferences(mContext);
		return sharedPreferences.getString(REGISTER_USER_PASSWORD, "00000");
	}

	public static int getKeyMode(Context mContext) {
		sharedPreferences = getSharedPreferences(mContext);
		// Defaults to 0, the value of CGSKEY.
		return sharedPreferences.getInt(SETKEYMODE, 0);
	}

	public static String getDefaultCloudUrl(Context mContext) {
		sharedPreferences = getSharedPreferences(mContext);
		// Falls back to ConfigUtils.DEFAULTBASEURL, so the ConfigUtils URLs always have a base.
		return sharedPreferences.getString(DEFAULT_CLOUD_URL, ConfigUtils.DEFAULTBASEURL);
	}

	public static String getStorePhotoPath() {
		// The trailing separator lets a bare file name be appended, as uploadDataToServer does.
		return AppSettings.getAppPath() + "Image" + File.separator;
	}

	public static String getUserKeyLogPath() {
		return AppSettings.getAppPath() + "UserKeyLog" + File.separator;
	}

	public static String getPDFDataPath() {
		return AppSettings.getAppPath() + "Pdf" + File.separator;
	}

	public static String uploadDataToServer(Context context, String filename,
			String type, String param) {
		// A random boundary makes it unlikely that the marker also appears inside the file bytes.
		String BOUNDARY = UUID.randomUUID().toString(); // 边界标识 随机生成
		String PREFIX = "--", LINE_END = "\r\n";
		String CONTENT_TYPE = "multipart/form-data"; // 内容类型
		int TIME_OUT = 100000000;
		String CHARSET = "utf-8";
		StringBuffer tokenBuff = new StringBuffer();
		String RequestURL = null;

		// type picks both the endpoint here and the form field name and local folder below; param
		// is appended right after the URL's trailing '?'. With any other type RequestURL stays
		// null, the URL constructor throws, and the method returns an empty string.
		if (UPLOADTICKETPHOTOS.equals(type)) {
			RequestURL = ConfigUtils.getUploadTicketPhotosUrl(context) + param;
		} else if (UPLOADUSERKEYLOG.equals(type)) {
			RequestURL = ConfigUtils.getUploadUserKeyLogUrl(context) + param;
		}
		try {
			URL url = new URL(RequestURL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(TIME_OUT);
			conn.setConnectTimeout(TIME_OUT);
			conn.setDoInput(true); // 允许输入流
			conn.setDoOutput(true); // 允许输出流
			conn.setUseCaches(false); // 不允许使用缓存
			conn.setRequestMethod("POST"); // 请求方式
			conn.setRequestProperty("Charset", CHARSET); // 设置编码

			conn.setRequestProperty("connection", "keep-alive");
			conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary="
					+ BOUNDARY);
			OutputStream outputStream = conn.getOutputStream();

			DataOutputStream dos = new DataOutputStream(outputStream);
			StringBuffer sb = new StringBuffer();
			// Part header: --boundary, the Content-Disposition line, a Content-Type line and a
			// blank line, followed by the raw file bytes.
			sb.append(PREFIX);
			sb.append(BOUNDARY);
			sb.append(LINE_END);
			/**
			 * 这里重点注意： name里面的值为服务器端需要key
			 * 只有这个key才可以得到对应的文件 filename是文件的名字，包含后缀名的 比如:abc.png
			 */
			String filePath = null;
			if (UPLOADTICKETPHOTOS.equals(type)) {
				// The server keys the file on this field name: "img" for ticket photos, "file" for
				// key logs.
				sb.append("Content-Disposition: form-data; name=\"img\"; filename=\""
						+ filename + "\"" + LINE_END);
				filePath = getStorePhotoPath() + filename;
			} else if (UPLOADUSERKEYLOG.equals(type)) {
				sb.append("Content-Disposition: form-data; name=\"file\"; filename=\""
						+ filename + "\"" + LINE_END);
				filePath = getUserKeyLogPath() + filename;
			}
			sb.append("Content-Type: application/octet-stream; charset="
					+ CHARSET + LINE_END);
			sb.append(LINE_END);
			dos.write(sb.toString().getBytes());
			InputStream is = null;
			File upload_file = new File(filePath);
			is = new FileInputStream(upload_file);
			BufferedInputStream bis = new BufferedInputStream(is);

			byte[] bytes = new byte[1024];
			int len = 0;
			// Copies in 1 KB chunks; len covers the shorter final read.
			while ((len = bis.read(bytes)) != -1) {
				dos.write(bytes, 0, len);
			}
			bis.close();

			// The CRLF ends the file part, and the closing boundary carries a trailing "--", e.g.
			// "--B--\r\n" for boundary B, marking the end of the body.
			dos.write(LINE_END.getBytes());
			byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END)
					.getBytes();
			dos.write(end_data);
			dos.flush();

			dos.close();
			BufferedReader bufferReader = null;
			// getResponseCode sends the request and waits; a non-200 reply is read from the error
			// stream so the server's message is still returned.
			int resCode = conn.getResponseCode();
			if (resCode == HttpURLConnection.HTTP_OK) {
				try {
					bufferReader = new BufferedReader(new InputStreamReader(
							conn.getInputStream()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				bufferReader = new BufferedReader(new InputStreamReader(
						conn.getErrorStream()));
			}
			String line = "";
			if (bufferReader != null) {
				// Each line is kept with a trailing newline, so a one-line reply "OK" comes back
				// as "OK\n".
				while ((line = bufferReader.readLine()) != null) {
					tokenBuff.append(line + "\n");
				}
				bufferReader.close();
			}
			conn.disconnect();
		} catch (Exception e) {
			e.getStackTrace();
			String error = e.toString();
			// Timeouts become the TIMEOUTCONNECT or TIMEOUTREQUEST marker, chosen by whether the
			// exception text contains "10000"; any other exception returns whatever reply text was
			// gathered so far, often empty.
			if (error.startsWith("java.net.SocketTimeoutException")) {
				if (error.contains("10000")) {
					tokenBuff.append(TIMEOUTCONNECT);
				} else {
					tokenBuff.append(TIMEOUTREQUEST);
				}
			}
		}
		return tokenBuff.toString();
	}

	public static Drawable convertBitmap2Drawable(Bitmap bitmap) {
		@SuppressWarnings("deprecation")
		BitmapDrawable bd = new BitmapDrawable(bitmap);
		return bd;
	}

	/**
	 * Joins the items with commas, e.g. ["3","7","9"] gives "3,7,9"; an empty list gives "". A
	 * null list throws at the size call.
	 */
	public static String getStringKey(List<String> addList) {
		System.out.println("addList size is : " + addList.size());
		StringBuffer addedBuffer = new StringBuffer();
		String s = "";
		if (addList.size() > 0) {
			for (int i = 0; i < addList.size(); i++) {
				addedBuffer.append(addList.get(i));
				if (i < addList.size() - 1) {
					addedBuffer.append(",");
				}
			}
			s= addedBuffer.toString();
		}
		return s;
	}

	public static JSONArray getRenewData(List<Map<String, byte[]>> renewMapList) {

		JSONArray jsonArray = new JSONArray();
		if (renewMapList != null) {
			try {
				if (renewMapList.size() > 0) {

					for (int i = 0; i < renewMapList.size(); i++) {
						// Each map may hold several rights, and every entry becomes one JSON
						// object keyed by its rights id.
						Set entries = renewMapList.get(i).entrySet();
						if (entries != null) {
							Iterator iterator = entries.iterator();
							while (iterator.hasNext()) {
								Map.Entry entry = (Map.Entry) iterator.next();
								String key = (String) entry.getKey();
								byte[] value = (byte[]) entry
										.getValue();
								JSONObject obj = new JSONObject();
								obj.put("RightsId", key);

								StringBuffer startTimeBuffer = new StringBuffer();
								StringBuffer endTimeBuffer = new StringBuffer();

								// Bytes 19-22 form the start time and bytes 23-26 the end time,
								// each written as signed decimals joined by commas, e.g. bytes
								// 10,2,5,0 give "10,2,5,0". An array shorter than 27 bytes throws,
								// and the catch makes the whole method return null.
								for (int j = 0; j < 4; j++) {
									startTimeBuffer.append(value[j + 19]);
									endTimeBuffer.append(value[j + 23]);
									if (j != 3) {
										startTimeBuffer.append(",");
										endTimeBuffer.append(",");

									}
								}
								obj.put("StartDateTime",
										startTimeBuffer.toString());
								obj.put("EndDateTime", endTimeBuffer.toString());

								jsonArray.put(obj);

							}
						}
					}
					// A null or empty list falls through to null rather than to an empty array.
					return jsonArray;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	public static String updateAccessRightStatusJson(List<String> addList, List<String> deleteList, List<Map<String, byte[]>> renewMapList) {
		JSONObject object = new JSONObject();
		try {

			// A null result (no list, an empty list or a bad entry) is sent as an empty string
			// under successRenewedRightIds.
			JSONArray jsonArray = getRenewData(renewMapList);
			// Added and deleted ids go out as comma-joined strings, while renewed rights go out as
			// a JSON array.
			object.put("successDeletedRightIds", getStringKey(deleteList));

			object.put("successAddedRightIds", getStringKey(addList));
			if (jsonArray == null) {
				object.put("successRenewedRightIds", "");
			} else {
				object.put("successRenewedRightIds", jsonArray);
			}

			System.out.println("json xml is : " + object.toString());
			return  object.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 设置左边图片
	 */
	public static void setDrawableLeft(Context mContext, EditText editText,
									   Drawable drawable) {
		// Compound drawables need explicit bounds, so the icon is sized to its minimum width and
		// height before it is attached.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		editText.setCompoundDrawables(drawable, null, null, null);
	}

	public static String getSimpleDateFormatValue(String time){
		// time is epoch milliseconds as text, and non-numeric input throws NumberFormatException;
		// the output uses the default time zone and stops at minutes.
		Date date = new Date(Long.valueOf(time).longValue());
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		return sf.format(date);
	}

	public static String getSimpleDateFormatValueLong(Long time){
		Date date = new Date(time);
		// Same as above, but takes a Long and includes seconds.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		return sf.format(date);
	}

	/**
	 * Turns "yyyy-MM-dd HH:mm:ss" text back into epoch milliseconds, or returns 0 when parsing
	 * fails.
	 */
	public static long getSimpleDateParseString(String time){
		long time1 = 0;
		try {
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
			time1 = date.getTime();

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time1;
	}

	public static boolean isPasswordMeetRule(String psd){
		//定义一个字符串（正则表达）
		String matchString = "^(?=.*?[a-z])(?=.*?[A-Z])(?=.*?[0-9])(?=.*?[^a-zA-Z0-9]).{6,}$";// 6位及以上，须同时包含小写字母、大写字母、数字及特殊字符。
		//实例化一个pattern对象，是一个正则表达对象
		Pattern pattern = Pattern.compile(matchString);
		//实例化一个matcher对象
		Matcher matcher = pattern.matcher(psd);
		// matches() tests the whole string, e.g. "Ab1!xy" passes while "Ab1xyz" fails for lacking
		// a non-alphanumeric character.
		return matcher.matches();
	}

	/**
	 * 监听focuse改变
	 */
	public static void setFocusChangeListener(final Context mContext,
			final EditText editText, final int drawablePressed,
			final int drawableNormal) {
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The pressed icon is chosen on every focus change; only losing focus with empty
				// text switches to the normal icon, so a filled field keeps the pressed icon.
				drawable = mContext.getResources().getDrawable(drawablePressed);
				if (!hasFocus) {
					String valueString = editText.getText().toString();
					if (valueString == null || "".equals(valueString)) {
						drawable = mContext.getResources().getDrawable(
								drawableNormal);
					}
				}
				setDrawableLeft(mContext, editText, drawable);
			}
		});
	}

	/**
	 * text 改变
	 */
	public static void setTextChangedListener(final Context mContext,
			final EditText editText, final int colorId, final int drawableId) {
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String value = editText.getText().toString();
				// Only non-empty text changes the color and icon; clearing the field leaves
				// whatever was set before.
				if (!(value == null || "".equals(value))) {
					editText.setTextColor(mContext.getResources().getColor(
							colorId));
					drawable = mContext.getResources().getDrawable(drawableId);
					setDrawableLeft(mContext, editText, drawable);
				}
			}
		});
	}

	/**
	 * Writes each byte as a signed decimal, e.g. {1, -1} gives "1,-1"; an empty array gives "".
	 */
	public static String getByteToStringData(byte[] value) {
		StringBuffer sBuffer = new StringBuffer();
		for (int i = 0; i < value.length; i++) {
			sBuffer.append(value[i]);
			if (i < value.length - 1) {
				sBuffer.append(",");
			}
		}
		return sBuffer.toString();
	}
}

/*
 * Shows the help page, help/index.htm under the BizLogic base URL, in a WebView. DOM storage, the
 * database and the app cache are kept in private app directories, and the cache mode depends on
 * connectivity. The version view is visible only while the start page is loaded. Back steps
 * through web history before closing the activity. The done button does the same unless the
 * "guide" argument is true, in which case it does nothing.
 */
package com.mivador.acsysmobile.fragment.pin;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivador.acsysmobile.FragmentContainerActivity;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.bizlogic.BizLogic;
import com.mivador.acsysmobile.fragment.ABaseFragment;
import com.mivador.acsysmobile.utils.FragmentArgs;
import com.mivador.acsysmobile.utils.ViewInject;
import com.mivador.common.utils.NetworkUtils;

public class PinPlusHelpFragment extends ABaseFragment {

	@ViewInject(id =R.id.pph_webview)
	WebView webView;
	
	@ViewInject(id = R.id.appversion)
	View versionView;

	WebSettings webSettings;

	@ViewInject(click = "done", id = R.id.btn01)
	View btn01;
	
	/**
	 * Built when the fragment is created; onPageFinished compares loaded URLs to this exact
	 * string.
	 */
	private String baseUrl = BizLogic.newInstance().getBaseUrl() + "help/index.htm"; 
	
	private WebChromeClient m_chromeClient = new WebChromeClient()
	{
		@Override
		public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// When the app cache is full, the quota is raised to twice the space requested.
			quotaUpdater.updateQuota(spaceNeeded * 2);
		}
	};
	
	public static void launch(Activity from, boolean guide){
		FragmentArgs args = new FragmentArgs();
		// Read again in done to decide whether the button acts.
		args.add("guide", guide);
		FragmentContainerActivity.launch(from, PinPlusHelpFragment.class, args);
	}
	
	
	@Override
	protected int inflateContentView() {
		return R.layout.ui_cgsplus_help;
	}

	@Override
	protected void layoutInit(LayoutInflater inflater, Bundle savedInstanceState) {
		super.layoutInit(inflater, savedInstanceState);
		webSettings = webView.getSettings();
		
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Followed links load inside this WebView instead of being handed to another app.
				view.loadUrl(url);
				return false;
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// An exact string match, so the start page with a query string or a different
				// address hides the version view.
				if(url!=null && url.equals(baseUrl)){
					versionView.setVisibility(View.VISIBLE);
				}else{
					versionView.setVisibility(View.GONE);
				}
			}
        });
		// Storage and cache settings are applied before the first loadUrl so that they cover it.
		html5StoreCache();
        webView.loadUrl(baseUrl);
	}
	
	private void html5StoreCache()
	{
		String dbPath = getActivity().getApplicationContext().getDir("database",
				Activity.MODE_PRIVATE).getPath();
		String appCacheDir = getActivity().getApplicationContext()
				.getDir("cache",
				Activity.MODE_PRIVATE).getPath();

		//设置数据存储
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDatabasePath(dbPath);
		//缓存
		webSettings.setAppCacheEnabled(true);
		// 5 * 1024 * 1024 = 5242880 bytes.
		webSettings.setAppCacheMaxSize(5 * 1024 * 1024);
		webSettings.setAppCachePath(appCacheDir);
		webSettings.setAllowFileAccess(true);
		// Online, the normal cache rules apply; offline, a cached copy is used when there is one.
		if (NetworkUtils.isNetworkAvailable())
		{
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else
		{
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}

		webView.setWebChromeClient(m_chromeClient);
	}

	private void done(View v) {
		Bundle args = getArguments();
		// In guide mode the button does nothing.
		if(args.getBoolean("guide")){
			
		}else{
			onBackClick();
		}
	}

	@Override
	public boolean onBackClick() {
		if(webView.canGoBack()){
			webView.goBack();
		}else{
			getActivity().finish();
		}
		// Always reports back as handled, whether it went back a page or closed the activity.
		return true;
	}
	
}

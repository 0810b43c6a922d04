/*
 * Shows the CGS codes fetched by the fragment tagged "RequestCGSFragment" and counts down their
 * remaining time. When the activity is created, it registers as that fragment's callback and picks
 * a step. With a cached code, it requests over the network. Otherwise it checks signal and
 * network, then sends coordinates now or waits for a GPS broadcast whose fix triggers the request.
 * onReceive draws the codes and starts a one-second Handler loop. Each tick updates the timer
 * text, writes the remaining time into the code list and stores it in AppContext. On expiry it
 * switches back to the request view. onDestroy stops the loop and unregisters the receiver.
 */
package com.mivador.acsysmobile.fragment.pin;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivador.acsysmobile.BaseActivity;
import com.mivador.acsysmobile.FragmentContainerActivity;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.data.CGSCode;
import com.mivador.acsysmobile.data.CGSCodeList;
import com.mivador.acsysmobile.data.CGSCodeWithPin;
import com.mivador.acsysmobile.fragment.ABaseFragment;
import com.mivador.acsysmobile.fragment.BizFragment;
import com.mivador.acsysmobile.service.RequestGPSService;
import com.mivador.acsysmobile.utils.AppContext;
import com.mivador.acsysmobile.utils.ViewInject;
import com.mivador.common.utils.NetworkUtils;

public class CGSCodeWithPinFragment extends ABaseFragment implements
		RequestCGSCodeWithSiteIdAndPinFragment.RequestCGSCallback {

	@ViewInject(id = R.id.layContent)
	View layContent;
	@ViewInject(click = "handleBtnClick", id = R.id.btn01)
	View btn01;
	@ViewInject(id = R.id.txtTimer)
	TextView txtTimer;
	@ViewInject(click = "showHelpDialog", id = R.id.btnHelper)
	View btnHelper;
	@ViewInject(id = R.id.layRequestCGS)
	View layRequestCGS;
	@ViewInject(id = R.id.layCgsContainer)
	LinearLayout layCgsContainer;

	/**
	 * Five minutes, 300000 ms; used when the remaining time cannot be parsed and after expiry.
	 */
	private static final int DEFAULT_TIME = 5 * 60 * 1000;
	/**
	 * Milliseconds left on the countdown, lowered by 1000 on each tick.
	 */
	private int time = DEFAULT_TIME;
	private CGSCodeList mCGSCode;
	private RequestGPSService.GPSBroadcastReceiver gpsBroadcastReceiver;
	private RequestCGSCodeWithSiteIdAndPinFragment requestCgsFragment;

	public static void launch(Activity from) {
		FragmentContainerActivity.launch(from, CGSCodeWithPinFragment.class, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((BaseActivity) getActivity()).setCheckUserSession(false);
		// Makes sure the helper fragment exists before showHelpDialog needs it.
		BizFragment.getBizFragment(getActivity());
		requestCgsFragment = (RequestCGSCodeWithSiteIdAndPinFragment) getActivity()
				.getSupportFragmentManager().findFragmentByTag("RequestCGSFragment");
		if (requestCgsFragment != null) {
			requestCgsFragment.setRequestCGSCallback(this);
		}
		// With a cached code, the request is sent at once, skipping the connectivity and GPS
		// checks below.
		CGSCode result = AppContext.getLastCGSCode();
		if(result!=null){
			requestCgsFragment.requestByNetwork();
		}else{
			// Checked in order: no network and no signal calls signalNotFound, no network alone
			// calls networkNone, and otherwise the code is requested with coordinates.
			if (!NetworkUtils.isNetworkAvailable() && !NetworkUtils.isSignalAvailable()) {
				requestCgsFragment.signalNotFound();
			} else if (!NetworkUtils.isNetworkAvailable()) {
				requestCgsFragment.networkNone();
			} else {
				if (AppContext.getUseGps()) {
					double[] gpsInfo = RequestGPSService.getGPSInfo();
					// A null result means no fix yet: a search starts and the request fragment
					// shows its GPS state, while the actual request waits for the receiver's
					// onSuccess.
					if (gpsInfo == null) {
						searchGPS();
						requestCgsFragment.requestGPS();
					} else {
						requestCgsFragment.setGpsInfo(new String[] {
								String.valueOf(gpsInfo[0]),
								String.valueOf(gpsInfo[1]) });
						requestCgsFragment.requestByNetwork();
					}
				} else {
					// With GPS turned off, the coordinates are sent as "0.0" and "0.0".
					requestCgsFragment.setGpsInfo(new String[] {
							String.valueOf(0.00), String.valueOf(0.00) });
					requestCgsFragment.requestByNetwork();
				}
			}
		}
		
		TextView btnStatus = (TextView)findViewById(R.id.btnStatus);
		// The operation is compared without regard to case: "O" or "o" selects the opened label,
		// and anything else the locked label.
		if("O".equals(AppContext.getOperation().toUpperCase())){
			btnStatus.setText(R.string.str_btn_opened);
		}else{
			btnStatus.setText(R.string.str_btn_locked);
		}
		TextView titleBar = (TextView)findViewById(R.id.txtTitlebar);
		titleBar.setText(R.string.title_cgs_codes);
		View btnHelp = findViewById(R.id.btnHelp);
		btnHelp.setVisibility(View.VISIBLE);
		btnHelp.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				PinPlusHelpFragment.launch(getActivity(), false);
			}
		});
	}

	void handleBtnClick(View v) {
		AppContext.setBackFromOpenCloseDoor(true);
		getActivity().finish();
	}

	private void searchGPS() {
		setGPSBroadcastReceiver();
		RequestGPSService.search();
	}
	

	@Override
	public void onResume() {
		super.onResume();
		// The receiver exists only after a search was started, so returning to the screen with a
		// search still pending retries it 3 seconds later.
		if (gpsBroadcastReceiver != null) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					searchGPS();
				}
			}, 3000);
		}
	}

	private void setGPSBroadcastReceiver() {
		// Only one receiver is registered; later searchGPS calls reuse it.
		if (getActivity() != null && gpsBroadcastReceiver == null) {
			gpsBroadcastReceiver = new RequestGPSService.GPSBroadcastReceiver() {

				@Override
				protected void onSuccess(double longitude, double latitude) {
					// The fix is passed as longitude and then latitude, and the network request
					// follows straight away.
					String[] datas = new String[] {
							String.valueOf(longitude),
							String.valueOf(latitude) };
					requestCgsFragment.setGpsInfo(datas);
					requestCgsFragment.requestByNetwork();
				}

				@Override
				protected void onFailed(String errorCode, String errorMessage) {

				}

				@Override
				protected void onTimeout() {
					// A GPS timeout shows a message and closes the screen.
					Toast.makeText(getActivity(),
							getText(R.string.error_search_timeout),
							Toast.LENGTH_LONG).show();
					getActivity().finish();
				}

			};
			RequestGPSService.registReceiver(gpsBroadcastReceiver,
					getActivity());
		}
	}

	private void destroyGPSBroadcastReceiver() {
		if (gpsBroadcastReceiver != null) {
			RequestGPSService.unregistReceiver(gpsBroadcastReceiver,
					getActivity());
			// Clearing the field lets setGPSBroadcastReceiver register a new receiver later.
			gpsBroadcastReceiver = null;
		}
	}

	@Override
	public void onReceive(CGSCodeList cgsList) {
		if (getActivity() != null) {
			if (cgsList != null) {
				mCGSCode = cgsList;
				String remainTime = mCGSCode.getRemainingTime();
				if(!TextUtils.isEmpty(remainTime)){
					// Parses "H:MM:SS" into milliseconds. For example, "0:04:30" gives (0*3600 +
					// 4*60 + 30)*1000 = 270000. If parsing fails or there are fewer than three
					// parts, time keeps the DEFAULT_TIME set just before.
					String[] timeArr = remainTime.split(":");
					time = DEFAULT_TIME;
					try{
						time = (Integer.parseInt(timeArr[0])*60*60+Integer.parseInt(timeArr[1])*60+Integer.parseInt(timeArr[2]))*1000;
					}catch(Exception e){}
					// Removing the callback before posting keeps just one countdown chain running
					// when codes arrive again.
					mHandler.removeCallbacks(postDelayOneSecond);
					mHandler.post(postDelayOneSecond);
				}
			}
			// The content view is shown even when cgsList is null; in that case the list stays
			// empty.
			layContent.setVisibility(View.VISIBLE);
			layRequestCGS.setVisibility(View.GONE);
			layCgsContainer.removeAllViews();
			for (CGSCodeWithPin cgsCode : cgsList != null ? cgsList.getList() : new CGSCodeWithPin[0]) {
				View view = View.inflate(getActivity(),
						R.layout.cgs_item, null);
				final TextView txtCgs = (TextView) view
						.findViewById(R.id.cgscode);
				// Shows the first ten characters as two groups of five separated by three spaces,
				// so "1234567890" becomes "12345   67890".
				String cgs = cgsCode.getCGSCode().substring(0, 5) +"   "+ cgsCode.getCGSCode().substring(5,10);
				txtCgs.setText(cgs);
				final TextView txtName = (TextView) view
						.findViewById(R.id.name);
				txtName.setText(cgsCode.getAssetType());
				layCgsContainer.addView(view, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}
	}

	void showHelpDialog(View v) {
		BizFragment
				.getBizFragment(this)
				.showDialog(
						getString(R.string.help),
						getString(R.string.str_dialog_message_locked),
						null, getString(R.string.ok), null);
	}

	/**
	 * Created with no arguments, so it runs callbacks on the thread that built the fragment.
	 */
	Handler mHandler = new Handler();

	// counts the remaining time down once per second
	Runnable postDelayOneSecond = new Runnable() {
		@Override
		public void run() {
			// On expiry the loop stops, the time resets, the request view returns, the request
			// fragment is told, and the stored time becomes "00:00:00".
			if (time <= 0) {
				mHandler.removeCallbacks(postDelayOneSecond);
				time = DEFAULT_TIME;
				layContent.setVisibility(View.GONE);
				layRequestCGS.setVisibility(View.VISIBLE);
				requestCgsFragment.cgsExpired();
				mCGSCode.setRemainingTime("00:00:00");
			} else {
				// The time is lowered before display. For example, 270000 becomes 269000, giving
				// hours 0, minutes 4 and seconds 29, which shows as "04:29".
				time = time - 1000;
				int hours = ((time / 60) / 60) / 1000;
				int minutes = ((time / 60) / 1000) % 60;
				int seconds = (time / 1000) % 60;
				if (hours > 0) {
					txtTimer.setText(String.format(
							"%d:%s:%s",
							hours,
							minutes < 10 ? "0" + minutes : String
									.valueOf(minutes),
							seconds < 10 ? "0" + seconds : String
									.valueOf(seconds)));
				} else {
					txtTimer.setText(String.format(
							"%s:%s",
							minutes < 10 ? "0" + minutes : String
									.valueOf(minutes),
							seconds < 10 ? "0" + seconds : String
									.valueOf(seconds)));
				}
				// The stored value always includes hours, as in "0:04:29", which is the format
				// onReceive parses.
				mCGSCode.setRemainingTime(String.format(
						"%d:%s:%s",
						hours,
						minutes < 10 ? "0" + minutes : String
								.valueOf(minutes),
						seconds < 10 ? "0" + seconds : String
								.valueOf(seconds)));
				
				mHandler.postDelayed(postDelayOneSecond, 1000);
			}
			// Stored on every tick, including the expiry tick.
			AppContext.refreshCGSCodeNew(mCGSCode);
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the countdown so no tick touches the views after the fragment is destroyed.
		mHandler.removeCallbacks(postDelayOneSecond);
		destroyGPSBroadcastReceiver();
	}

	@Override
	public void onConfirm() {

	}

	@Override
	protected int inflateContentView() {
		return R.layout.ui_cgs_withpin;
	}
}

/*
 * Fetches the list of CGS codes for the current site and hands it to a RequestCGSCallback. It
 * first tries the network. When only cellular signal is present, it sends an SMS request and
 * parses the gateway's reply from incoming SMS broadcasts. The visibility of three layouts
 * (layRequestCGS, laySearch, layError) shows progress, a signal search or an error. One Handler
 * runs a one-second signal poll and a two-minute timeout on the SMS reply. The broadcast receivers
 * set up for each SMS request are unregistered on a repeated request, on a reply from the gateway,
 * or in onDestroy.
 */
package com.mivador.acsysmobile.fragment.pin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mivador.acsysmobile.BaseActivity;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.bizlogic.BizLogic;
import com.mivador.acsysmobile.data.CGSCodeList;
import com.mivador.acsysmobile.data.CGSCodeWithPin;
import com.mivador.acsysmobile.data.SCell;
import com.mivador.acsysmobile.fragment.ABaseFragment;
import com.mivador.acsysmobile.fragment.BizFragment;
import com.mivador.acsysmobile.utils.AppContext;
import com.mivador.acsysmobile.utils.CommonUtils;
import com.mivador.acsysmobile.utils.ViewInject;
import com.mivador.common.utils.Logger;
import com.mivador.common.utils.NetworkUtils;
import com.mivador.support.task.TaskException;
import com.mivador.support.task.WorkTask;
import com.mivador.ui.common.ViewUtils;
import com.alibaba.fastjson.JSON;

public class RequestCGSCodeWithSiteIdAndPinFragment extends ABaseFragment {
    private static final String TAG = "RequestCGSCode";

    @ViewInject(id = R.id.layRequestCGS)
    View layRequestCGS;
    @ViewInject(id = R.id.laySearch)
    View             laySearch;
    @ViewInject(id = R.id.layError)
    View             layError;

    // broadcast action reporting the result of sending the request SMS
    private final String SMS_SEND  = "cgs_sms_send";
    private SCell        scell;
    /**
     * Most recent code list, set either by the network task or by a parsed gateway SMS, and passed
     * straight to the callback.
     */
    private CGSCodeList  cgsList;
    private RequestCGSCallback requestCGSCallback;

    /**
     * Reports the send status of the request SMS, using the SMS_SEND action.
     */
    private BroadcastReceiver sendSmsReceiver;
    /**
     * Listens for incoming SMS until a gateway reply has been read; setting it to null also tells
     * its own onReceive to ignore later broadcasts.
     */
    private BroadcastReceiver receiveReceiver;
    /**
     * 2 * 60 * 1000 = 120000 ms, the time allowed for the gateway's reply before the no-service
     * dialog is shown again.
     */
    public static final int RECEIVE_SMS_TIMEOUT = 2 * 60 * 1000;

    /**
     * Lets only the first failure broadcast from sendSmsReceiver show a message and the dialog; it
     * is re-armed when the user continues from the no-service dialog.
     */
    private boolean allowShow = true;

    /**
     * Elements 0 and 1 are passed as the two location arguments of requestCGSCode; both are empty
     * strings until setGpsInfo is called.
     */
    private String[] gpsInfo = new String[]{ "", "" };

    @Override
    protected int inflateContentView() {
        return R.layout.ui_request_cgs_plus;
    }

    @Override
    protected void layoutInit(LayoutInflater inflater, Bundle savedInstanceState) {
        super.layoutInit(inflater, savedInstanceState);
        layError.findViewById(R.id.btn01).setOnClickListener(onClickListener);
        layError.findViewById(R.id.layStatus).setOnClickListener(onClickListener);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // layStatus retries the request, while btn01 marks the site status for refetching and
            // closes the host activity.
            if (v.getId() ==  R.id.layStatus) {
                requestCGSCodeAgain();
            } else if (v.getId() == R.id.btn01) {
                AppContext.setNeedGetSiteStatusFromServer(true);
                getActivity().finish();
            }
        }
    };

    /**
     * Picks the channel: with neither network nor signal it opens the signal-search dialog, with
     * signal but no network it offers SMS, and otherwise it asks over the network.
     */
    private void requestCGSCodeAgain() {
        if (!NetworkUtils.isNetworkAvailable() && !NetworkUtils.isSignalAvailable()) {
            signalNotFound();
        } else if (!NetworkUtils.isNetworkAvailable()) {
            networkNone();
        } else {
            requestByNetwork();
        }
    }

    /**
     * Shows the expired hint in the error layout and makes the layStatus retry row visible so the
     * user can request again.
     */
    public void cgsExpired() {
        layRequestCGS.setVisibility(View.GONE);
        laySearch.setVisibility(View.GONE);
        layError.setVisibility(View.VISIBLE);
        ((TextView) layError.findViewById(R.id.txtError)).setText(R.string.str_cgscode_expired_hint);
        layError.findViewById(R.id.layStatus).setVisibility(View.VISIBLE);
    }

    public void requestGPS() {
        layRequestCGS.setVisibility(View.VISIBLE);
        laySearch.setVisibility(View.GONE);
        layError.setVisibility(View.GONE);
    }

    /**
     * Runs requestCGSCode off the main thread with fixed arguments plus gpsInfo, the operation and
     * the site id; nothing is shown on success, the list only goes to the callback.
     */
    public void requestByNetwork() {
        layRequestCGS.setVisibility(View.VISIBLE);
        laySearch.setVisibility(View.GONE);
        layError.setVisibility(View.GONE);
        new WorkTask<Void, Void, CGSCodeList>() {
            @Override
            public CGSCodeList workInBackground(Void... params) throws TaskException {
                return BizLogic.newInstance().requestCGSCode(
                        "5",
                        gpsInfo[0],
                        gpsInfo[1], scell,
                        "1",
                        "Chinese",
                        AppContext.getOperation(),
                        AppContext.getSiteId());
            }

            @Override
            protected void onFailure(TaskException exception) {
                // Once the fragment is detached, getString and the dialogs below cannot be used,
                // so the failure is dropped.
                if (getActivity() == null) {
                    return;
                }
                // Maps the error resource: no service leads to the signal search, timeout or
                // network down leads to the SMS offer, and any other error text is shown in
                // layError.
                if (exception.getCodeRes() == R.string.error_no_service) {
                    signalNotFound();
                } else if (exception.getCodeRes() == R.string.error_timeout ||
                        exception.getCodeRes() == R.string.error_network_down ) {
                    networkNone();
                } else {
                    layRequestCGS.setVisibility(View.GONE);
                    layError.setVisibility(View.VISIBLE);
                    ViewUtils.setTextViewValue(layError, R.id.txtError, exception.getError());
                }
            }

            @Override
            protected void onSuccess(CGSCodeList result) {
                cgsList = result;
                if (requestCGSCallback != null) {
                    requestCGSCallback.onReceive(cgsList);
                }
            }
        }.execute();
    }

    /**
     * The receivers are registered in onPrepareStart with the gateway number, which incoming
     * senders are matched against, and the background step then sends the request.
     */
    public void requestBySMS() {
        layRequestCGS.setVisibility(View.VISIBLE);
        laySearch.setVisibility(View.GONE);
        layError.setVisibility(View.GONE);
        new WorkTask<Void, Void, Boolean>() {
            @Override
            protected void onPrepareStart() {
                initReceiver(AppContext.getGateway());
            }

            @Override
            public Boolean workInBackground(Void... params) throws TaskException {
                return BizLogic.newInstance().requestCGSCodeBySMS("8H");
            }

            @Override
            protected void onFailure(TaskException exception) {
                if (getActivity() == null) {
                    return;
                }
                // These two checks are independent; a failure with any other code only cancels a
                // pending reply timeout and leaves layRequestCGS showing.
                if(R.string.error_gateway == exception.getCodeRes()) {
                    layRequestCGS.setVisibility(View.GONE);
                    layError.setVisibility(View.VISIBLE);
                    ViewUtils.setTextViewValue(layError, R.id.txtError, exception.getError());
                }
                if (R.string.error_no_service == exception.getCodeRes()) {
                    signalNotFound();
                }
                mHandler.removeCallbacks(receiveSMSTimerRunnable);
            }

            @Override
            protected void onSuccess(Boolean result) {
                // if no feedback SMS arrives within the timeout, fall back to the no-service dialog
                mHandler.removeCallbacks(receiveSMSTimerRunnable);
                // Removing first keeps a single pending timeout when the request is sent several
                // times.
                mHandler.postDelayed(receiveSMSTimerRunnable, RECEIVE_SMS_TIMEOUT);
            }
        }.execute();
    }

    /**
     * Created without a Looper, so it posts to the thread that constructs the fragment; every
     * runnable below runs there and may touch views.
     */
    private Handler mHandler = new Handler();

    /**
     * Offers to send the request by SMS; choosing the other button leaves layRequestCGS visible
     * and does nothing.
     */
    public void networkNone() {
        layRequestCGS.setVisibility(View.VISIBLE);
        laySearch.setVisibility(View.GONE);
        layError.setVisibility(View.GONE);
        BizFragment.getBizFragment(this).showDialog(
                getString(R.string.title_signal_not_cover),
                getString(R.string.msg_signal_not_cover),
                null,
                getString(R.string.str_continue),
                new BizFragment.DialogCallback() {
                    @Override
                    public void onYesClicked() {
                        requestBySMS();
                    }

                    @Override
                    public void onNoClicked() {
                    }
                });
    }

    /**
     * Without an activity getString would fail, so the dialog is skipped.
     */
    public void signalNotFound() {
        if (getActivity() == null) {
            return;
        }
        layRequestCGS.setVisibility(View.VISIBLE);
        laySearch.setVisibility(View.GONE);
        layError.setVisibility(View.GONE);
        BizFragment.getBizFragment(this).showDialog(
                getString(R.string.title_no_service),
                getString(R.string.msg_no_service), null,
                getString(R.string.str_continue),
                new BizFragment.DialogCallback() {
                    @Override
                    public void onYesClicked() {
                        layRequestCGS.setVisibility(View.GONE);
                        laySearch.setVisibility(View.VISIBLE);
                        layError.setVisibility(View.GONE);

                        // Re-arms the send-failure guard so that a failure of the next SMS attempt
                        // can open this dialog again.
                        allowShow = true;
                        // Removing before posting prevents two polling loops from running when the
                        // dialog is confirmed more than once.
                        mHandler.removeCallbacks(searchSignalRunnable);
                        mHandler.postDelayed(searchSignalRunnable, 1000);
                    }

                    @Override
                    public void onNoClicked() {
                    }
                });
    }

    private Runnable searchSignalRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls once a second. With network it switches to the network request, with only
            // signal it resends by SMS, and otherwise it reschedules itself; the old reply
            // receiver is dropped in the first two cases.
            if (NetworkUtils.isNetworkAvailable()) {
                requestByNetwork();
                if (receiveReceiver != null) {
                    getActivity().unregisterReceiver(receiveReceiver);
                }
                receiveReceiver = null;
            } else if (NetworkUtils.isSignalAvailable()) {
                if (receiveReceiver != null) {
                    getActivity().unregisterReceiver(receiveReceiver);
                }
                receiveReceiver = null;
                signalFound();
            } else {
                mHandler.removeCallbacks(searchSignalRunnable);
                mHandler.postDelayed(searchSignalRunnable, 1000);
            }
        }
    };

    private void signalFound() {
        layRequestCGS.setVisibility(View.GONE);
        laySearch.setVisibility(View.GONE);
        layError.setVisibility(View.GONE);
        // requestBySMS shows layRequestCGS again, so hiding all three layouts here lasts only
        // until that call.
        requestBySMS();
    }

    /**
     * Any receivers left from a previous request are unregistered first, so only the latest
     * request's reply is listened for.
     */
    private void initReceiver(final String gateway) {
        // a request sent again replaces the receivers of the one before
        if (sendSmsReceiver != null) {
            getActivity().unregisterReceiver(sendSmsReceiver);
        }
        if (receiveReceiver != null) {
            getActivity().unregisterReceiver(receiveReceiver);
        }
        sendSmsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The failure cases fall through to the RADIO_OFF block and log each label below
                // them; for example, GENERIC_FAILURE writes four log lines and NO_SERVICE writes
                // three. A failure message is shown only for generic failure or radio off, and the
                // other failures go straight to the dialog.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        showMessage(R.string.sms_send);
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        CommonUtils.log(TAG, "SMS Generic failure");
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        CommonUtils.log(TAG, "SMS No service");
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        CommonUtils.log(TAG, "SMS Null PDU");
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        CommonUtils.log(TAG, "SMS Radio off");
                        if (allowShow) {
                            allowShow = false;
                            if (getResultCode() == SmsManager.RESULT_ERROR_GENERIC_FAILURE ||
                                    getResultCode() == SmsManager.RESULT_ERROR_RADIO_OFF) {
                                showMessage(R.string.send_sms_failed);
                            }
                            signalNotFound();
                        }
                        break;
                }
            }
        };
        getActivity().registerReceiver(sendSmsReceiver, new IntentFilter(SMS_SEND));

        receiveReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts that are still queued after the reply was handled see null here and
                // are ignored.
                if (receiveReceiver == null) {
                    return;
                }
                Bundle bundle = intent.getExtras();
                SmsMessage[] msgs = null;
                Object[] pdus = null;

                if (bundle != null) {
                    // The "pdus" extra holds one raw PDU per message part; each part is decoded in
                    // the loop below.
                    pdus = (Object[]) bundle.get("pdus");
                    msgs = new SmsMessage[pdus.length];
                }
                if (msgs == null || pdus == null || msgs.length <= 0) {
                    return;
                }
                String body = "";
                for (int i = 0; i < msgs.length; i++) {

                    msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
                    String senderNum = msgs[i].getOriginatingAddress();

                    CommonUtils.log (TAG, "sms from :" + senderNum );

                    // Only parts from a sender containing the gateway number are appended to body,
                    // and the text is parsed only at the last index, once all parts are joined.
                    if (senderNum.contains(gateway)) {
                        // a long reply arrives in several parts, read once all are joined
                        body += msgs[i].getMessageBody();
                        if (i < msgs.length - 1) {
                            continue;
                        }
                        String sms = body;
                        CommonUtils.log(TAG, "get sms, length=" + sms.length());
                        Logger.d(TAG, "get sms, length=" + sms.length());
                        // The expected reply is a JSON array of CGSCodeWithPin, a semicolon, then
                        // the remaining time; for example, "[...];300" splits into two parts. If
                        // any further semicolon appears, the count is not 2 and the reply is only
                        // logged as invalid.
                        if (sms.contains(";")) {
                            String[] infos = sms.split(";");
                            try {
                                if (infos != null && infos.length == 2) {
                                    String listStr = infos[0];
                                    String remainingTime = infos[1];

                                    cgsList = new CGSCodeList();
                                    cgsList.setRemainingTime(remainingTime);
                                    cgsList.setList(JSON.parseObject(listStr, CGSCodeWithPin[].class));

                                    if (requestCGSCallback != null) {
                                        requestCGSCallback.onReceive(cgsList);
                                    }
                                    mHandler.removeCallbacks(receiveSMSTimerRunnable);
                                } else {
                                    CommonUtils.log(TAG, "Invalid SMS, length=" + sms.length());
                                }
                            } catch (Exception e) {
                                if (getActivity() != null) {
                                    mHandler.post(new SMSErrorRunnable(getString(R.string.error_invalid_feedback)));
                                }
                            }
                        } else if (!TextUtils.isEmpty(sms)) {
                            // consider sms as error message here
                            mHandler.post(new SMSErrorRunnable(sms));
                        }
                    }
                }

                if (TextUtils.isEmpty(body)) {
                    // not the gateway's reply: keep waiting for it
                    return;
                }
                // Once gateway text has been read, even if it was invalid or an error, the
                // receiver stops listening, so a later reply is not seen unless the request is
                // sent again.
                if (receiveReceiver != null) {
                    getActivity().unregisterReceiver(receiveReceiver);
                }
                receiveReceiver = null;
            }
        };
        // Standard system broadcast for an arriving SMS; the PDUs are read from its extras above.
        getActivity().registerReceiver(receiveReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity) getActivity()).setCheckUserSession(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending timeout and polling runnables are cancelled so they cannot touch views or the
        // activity after destruction; the receivers are unregistered for the same reason.
        mHandler.removeCallbacks(receiveSMSTimerRunnable);
        mHandler.removeCallbacks(searchSignalRunnable);
        if (sendSmsReceiver != null) {
            getActivity().unregisterReceiver(sendSmsReceiver);
            sendSmsReceiver = null;
        }
        if (receiveReceiver != null) {
            getActivity().unregisterReceiver(receiveReceiver);
            receiveReceiver = null;
        }
    }

    /**
     * Cancels the reply timeout and shows the given text in layError; it is posted to mHandler
     * from the SMS receiver.
     */
    class SMSErrorRunnable implements Runnable {
        private String sms;
        public SMSErrorRunnable(String sms) {
            this.sms = sms;
        }

        @Override
        public void run() {
            mHandler.removeCallbacks(receiveSMSTimerRunnable);
            layRequestCGS.setVisibility(View.GONE);
            laySearch.setVisibility(View.GONE);
            layError.setVisibility(View.VISIBLE);
            ViewUtils.setTextViewValue(layError, R.id.txtError, sms);
        }
    }

    /**
     * A missing reply after RECEIVE_SMS_TIMEOUT leads back to the no-service dialog, from which
     * the signal search can resend.
     */
    private Runnable receiveSMSTimerRunnable = new Runnable() {
        @Override
        public void run() {
            signalNotFound();
        }
    };

    /**
     * onReceive is called from both the network path and the SMS path with the same list type;
     * onConfirm is never called in this class.
     */
    public interface RequestCGSCallback {
        void onConfirm();
        void onReceive(CGSCodeList list);
    }

    /**
     * Must be called before requestByNetwork to take effect, since the array is read when the task
     * runs.
     */
    public void setGpsInfo(String[] gpsInfo) {
        this.gpsInfo = gpsInfo;
    }

    /**
     * Without a callback, received lists are stored in cgsList but nobody is notified.
     */
    public void setRequestCGSCallback(RequestCGSCallback requestCGSCallback) {
        this.requestCGSCallback = requestCGSCallback;
    }
}

/*
 * Lets the user enter a site id and PIN, choose open or close, and go on to the code screen, with
 * the values passed only through AppContext. On each resume, except the one right after a scan, a
 * background task asks the server for the user's required site. By the returned status it shows
 * open only (fields cleared), close only (site id locked), or both buttons, and stores the
 * operation as "O" or "C". The scan button fills the site id from a barcode activity, and the map
 * button fetches the site's coordinates and hands them to a map app. The request-open-code dialog
 * copies the PIN back and forces operation "O".
 */
package com.mivador.acsysmobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivador.acsysmobile.bizlogic.BizLogic;
import com.mivador.acsysmobile.data.SiteLocationBean;
import com.mivador.acsysmobile.data.UserSiteBean;
import com.mivador.acsysmobile.fragment.ABaseFragment;
import com.mivador.acsysmobile.fragment.pin.CGSCodeWithPinFragment;
import com.mivador.acsysmobile.fragment.pin.PinPlusHelpFragment;
import com.mivador.acsysmobile.utils.AppContext;
import com.mivador.acsysmobile.utils.CommonUtils;
import com.mivador.acsysmobile.utils.ViewInject;
import com.mivador.common.GlobalContext;
import com.mivador.support.task.TaskException;
import com.mivador.support.task.WorkTask;
import com.mivador.ui.common.ViewUtils;

public class PinMainFragment extends ABaseFragment implements View.OnClickListener {
    /**
     * Both state buttons route to switchState, which tells them apart by identity; their selected
     * flags decide which operation done() stores.
     */
    @ViewInject(click = "switchState", id = R.id.btnOpen)
    View btnOpen;
    @ViewInject(id = R.id.rm_et_siteid)
    EditText editSiteId;
    @ViewInject(id = R.id.sp_et_password_again)
    EditText editPin;


    /**
     * The keyboard Enter/Done action on the PIN field calls the same done method.
     */
    @ViewInject(click = "done", id = R.id.btn01)
    View btn01;
    @ViewInject(click = "switchState", id = R.id.btnClose)
    View btnClose;
    /**
     * Matched in onActivityResult; SCANRESULT is the key under which the scan activity's result
     * bundle holds the scanned site id.
     */
    private static final int SCAN_REQUEST_CODE = 1;
    public static final String SCANRESULT = "scan_result";

    @ViewInject(id = R.id.pm_scan_tv)
    Button scanButton ;

    @ViewInject(id = R.id.pm_nav_tv)
    Button mapButton;

    /**
     * Holds the scan and map buttons; it is visible only while opening is the selected or only
     * choice.
     */
    @ViewInject(id = R.id.main_menu)
    View menuLayout;
    /**
     * Visible only in the close-only state, where it offers a way to request an open code for the
     * locked site.
     */
    @ViewInject(click = "requestOpenCodeClick", id = R.id.request_layout)
    View requestOpenCodeView;
    /**
     * Each run creates a new task and overwrites the reference, so only the latest run is held
     * here.
     */
    QuerySiteStatusTask querySiteStatusTask;
    QuerySiteLocationTask querySiteLocationTask;
    /**
     * Set by a scan result, so that the resume right after it keeps the scanned site id instead of
     * asking for the status again, whose open-only answer would clear the field.
     */
    private boolean backFromScan;

    private View backLayout;
    Dialog dialog;
    Dialog requestOpenCodeDialog;


    public static void launch(Activity from){
        FragmentContainerActivity.launch(from, PinMainFragment.class, null);
    }

    @Override
    protected int inflateContentView() {
        return R.layout.ui_pin_main;
    }

    @Override
    protected void layoutInit(LayoutInflater inflater, Bundle savedInstanceState) {
        super.layoutInit(inflater, savedInstanceState);
        TextView titleView = (TextView)this.findViewById(R.id.txtTitlebar);
        titleView.setText(R.string.title_request_codes);
        // IME_NULL (Enter) and IME_ACTION_DONE both submit; returning true consumes the action so
        // no default editor behaviour follows.
        editPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_NULL
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    done(editPin);
                    InputMethodManager imm = (InputMethodManager) GlobalContext
                            .getInstance().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    handled = true;
                }
                return handled;
            }
        });
        View btnHelp = findViewById(R.id.btnHelp);
        btnHelp.setVisibility(View.VISIBLE);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PinPlusHelpFragment.launch(PinMainFragment.this.getActivity(), false);
            }
        });
        // Tapping the background hides the keyboard using the tapped view's window token; it does
        // not navigate back.
        backLayout = findViewById(R.id.back_layout);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
        // Both buttons are dispatched by id in onClick, the same path the scan/navigate views use.
        this.scanButton.setOnClickListener(this);
        this.mapButton.setOnClickListener(this);
    }
    /**
     * Checks the site id before the PIN, and a value that is blank after trimming shows a hint and
     * stops. On success it stores operation, PIN and site id in AppContext, refreshes the code
     * with a null argument, and launches the code screen without arguments.
     */
    void done(View v) {
        if (TextUtils.isEmpty(editSiteId.getText().toString().trim())) {
            showMessage(R.string.hint_input_siteid);
        }else if(TextUtils.isEmpty(editPin.getText().toString().trim())){
            showMessage(R.string.hint_input_pincode);
        } else {
            // If neither button is selected, the operation keeps whatever AppContext already
            // holds, for example "None" while the status request is still pending.
            if(btnOpen.isSelected()){
                AppContext.setOperation("O");
            }else if(btnClose.isSelected()){
                AppContext.setOperation("C");
            }
            AppContext.setPIN(editPin.getText().toString().trim());
            AppContext.setSiteId(editSiteId.getText().toString().trim());
            AppContext.refreshCGSCodeNew(null);
            CGSCodeWithPinFragment.launch(PinMainFragment.this.getActivity());
        }
    }

    /**
     * Acts only when the tap changes the operation. Tapping Close while it is "O" switches to
     * close, and tapping Open while it is "C" switches back. Any tap while the operation is "None"
     * is ignored.
     */
    void switchState(View v) {
        if (v == btnClose) {
            if(AppContext.getOperation().equals("O")){
                showInitClose(true);
            }
        } else {
            if(AppContext.getOperation().equals("C")) {
                showInitClose(false);
            }
        }
    }

    void moreClick(View v){
       View view = LayoutInflater.from(getActivity()).inflate(R.layout.pin_scan_nav_layout, null);
        TextView scanTv = (TextView)view.findViewById(R.id.pm_scan_tv);
        scanTv.setOnClickListener(this);
        TextView navTv = (TextView)view.findViewById(R.id.pm_nav_tv);
        navTv.setOnClickListener(this);
        TextView cancelTv = (TextView)view.findViewById(R.id.pm_cancel_tv);
        cancelTv.setOnClickListener(this);
        dialog = new Dialog(getActivity(), R.style.dialog_Fullscreen);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
                    return true;
                }
                return false;
            }
        });
        dialog.show();
    }

    /**
     * Pre-fills the dialog with the current site id and PIN and validates only the PIN. Continue
     * copies that PIN into the main field and forces operation "O". The site id it stores comes
     * from the main field, not from the dialog's own site field.
     */
    void requestOpenCodeClick(View v){
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.request_open_code_dialog, null);
        TextView titleTv = (TextView)view.findViewById(R.id.roc_titleTv);
        final EditText siteEt = (EditText)view.findViewById(R.id.roc_siteEt);
        final EditText pinEt = (EditText)view.findViewById(R.id.roc_pinEt);
        LinearLayout cancelView = (LinearLayout)view.findViewById(R.id.roc_cancel_layout);
        LinearLayout continueView = (LinearLayout)view.findViewById(R.id.roc_continue_layout);
        titleTv.setText(getString(R.string.request_open_code).toUpperCase());
        siteEt.setText(editSiteId.getText().toString().trim());
        pinEt.setText(editPin.getText().toString().trim());
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestOpenCodeDialog.dismiss();
            }
        });
        continueView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(pinEt.getText().toString().trim())) {
                    showMessage(R.string.hint_input_pincode);
                }else{
                    editPin.setText(pinEt.getText().toString().trim());
                    AppContext.setOperation("O");
                    AppContext.setPIN(pinEt.getText().toString().trim());
                    AppContext.setSiteId(editSiteId.getText().toString().trim());
                    AppContext.refreshCGSCodeNew(null);
                    CGSCodeWithPinFragment.launch(PinMainFragment.this.getActivity());
                    requestOpenCodeDialog.dismiss();
                }

            }
        });
        // The listeners above read this field only when clicked, by which point it has been
        // assigned here.
        requestOpenCodeDialog = new Dialog(getActivity(), R.style.CustomDialog);
        requestOpenCodeDialog.setContentView(view);
        requestOpenCodeDialog.setCanceledOnTouchOutside(false);
        // The initial down and the up event of Back both have repeat count 0 and are consumed, so
        // the dialog closes only through Cancel or Continue.
        requestOpenCodeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
                    return true;
                }
                return false;
            }
        });
        requestOpenCodeDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pm_scan_tv:
                // 执行扫码逻辑
                Intent intent = new Intent(getActivity(), ScanBarCodeActivity.class);
                // The result comes back through onActivityResult with SCAN_REQUEST_CODE.
                startActivityForResult(intent, SCAN_REQUEST_CODE);
                break;
            case R.id.pm_nav_tv:
                // 执行地图导航逻辑
                if (TextUtils.isEmpty(editSiteId.getText().toString().trim())) {
                    showMessage(R.string.hint_input_siteid);
                }else{
                    AppContext.setSiteId(editSiteId.getText().toString().trim());
                    getSiteLocationAndGoogleNavigation();
                }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SCAN_REQUEST_CODE:
                // A cancelled scan leaves backFromScan false, so the following resume queries the
                // server again.
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    editSiteId.setText(bundle.getString(SCANRESULT));
                    backFromScan = true;
                    // 处理扫描结果（在界面上显示）
                }
                break;
        }
    }

    private void getSiteLocationAndGoogleNavigation(){
        querySiteLocationTask = new QuerySiteLocationTask();
        querySiteLocationTask.execute("");
    }

    /**
     * Dismissing open dialogs here keeps them from outliving the fragment's window; both
     * references are then cleared.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(dialog != null){
            if(dialog.isShowing()){
                dialog.dismiss();
            }
            dialog = null;
        }
        if(requestOpenCodeDialog != null){
            if(requestOpenCodeDialog.isShowing()){
                requestOpenCodeDialog.dismiss();
            }
            requestOpenCodeDialog = null;
        }
    }

    @Override
    public boolean onBackClick(){
        return true;
    }

    @Override
    public void onResume() {
        // Every other resume, including the first and the return from the code screen, refetches
        // the status and rebuilds the button state.
        super.onResume();
        if (backFromScan) {
            backFromScan = false;
        } else {
            getSiteStatusFromServer();
        }

    }

    private void getSiteStatusFromServer(){
        // The operation stays "None" until the task's success or failure handler sets it, so
        // switchState ignores taps in the meantime.
        AppContext.setOperation("None");
        querySiteStatusTask = new QuerySiteStatusTask();
        querySiteStatusTask.execute("");
    }

    /**
     * Builds a geo query URI from the coordinates. For example, latitude 51.5 and longitude -0.12
     * give "geo:0,0?q=51.5,-0.12". The intent is started only if some app resolves it; otherwise
     * nothing happens.
     */
    private void callGoogleMap(SiteLocationBean siteLocationBean){
        try {
            Double endPointLatitude = siteLocationBean.getLatitude();
            Double endPointLongitude = siteLocationBean.getLongitude();
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("geo:0,0?q="+endPointLatitude+","+endPointLongitude));
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Used for statuses 2 and 3 or when the server names no site; both fields are emptied so the
     * user enters a fresh site.
     */
    private void showOpenStatusOnly(){
        showStatus(true);
        AppContext.setOperation("O");
        editSiteId.setEnabled(true);
        editSiteId.setText("");
        editPin.setText("");
    }

    /**
     * Callers set the site id text first, and disabling the field then keeps the user from
     * changing it.
     */
    private void showCloseStatusEnabledOnly(){
        showStatus(false);
        AppContext.setOperation("C");
        editSiteId.setEnabled(false);
    }
    /**
     * Close is hidden first and shown again only in the close branch, so open-only mode never
     * shows it.
     */
    private void showStatus(boolean isOnlyShowOpen){
        this.btnClose.setVisibility(View.GONE);
        if(isOnlyShowOpen){
            this.btnOpen.setVisibility(View.VISIBLE);
            menuLayout.setVisibility(View.VISIBLE);
            requestOpenCodeView.setVisibility(View.INVISIBLE);
            selectOpen(true);

        }else{
            this.btnOpen.setVisibility(View.GONE);
            menuLayout.setVisibility(View.INVISIBLE);
            requestOpenCodeView.setVisibility(View.VISIBLE);
            this.btnClose.setVisibility(View.VISIBLE);
            selectOpen(false);
        }
    }

    /**
     * Runs only when both buttons are visible. Selecting Close hides the scan/map menu; selecting
     * Open shows it and re-enables the Open button through selectOpen.
     */
    private void showInitClose(boolean isShowClose){
        if(isShowClose){
            menuLayout.setVisibility(View.INVISIBLE);
            requestOpenCodeView.setVisibility(View.INVISIBLE);
            btnClose.setSelected(true);
            btnOpen.setSelected(false);
            AppContext.setOperation("C");
        }else{
            menuLayout.setVisibility(View.VISIBLE);
            requestOpenCodeView.setVisibility(View.INVISIBLE);
            selectOpen(true);
            AppContext.setOperation("O");
        }
    }

    /**
     * Fallback state for unknown statuses and failed requests: both buttons shown, site id
     * editable, Open selected.
     */
    private void initStatus(){
        AppContext.setOperation("O");
        menuLayout.setVisibility(View.VISIBLE);
        requestOpenCodeView.setVisibility(View.INVISIBLE);
        editSiteId.setEnabled(true);
        this.btnOpen.setVisibility(View.VISIBLE);
        this.btnClose.setVisibility(View.VISIBLE);
        selectOpen(true);
    }
    /**
     * The selected flags are kept mutually exclusive, and selectOpen(false) also disables Open so
     * it cannot be tapped in close-only mode.
     */
    private void selectOpen(boolean open){
        this.btnOpen.setEnabled(open);
        this.btnOpen.setClickable(open);
        this.btnOpen.setSelected(open);
        this.btnClose.setSelected(!open);
    }

    /**
     * WorkTask hooks: onPrepareStart shows a progress dialog, workInBackground fetches the site
     * for the stored server id and IMEI, onSuccess or onFailure updates the UI, and onCompleted
     * dismisses the dialog.
     */
    private class QuerySiteStatusTask extends WorkTask<String, String, UserSiteBean> {
        @Override
        public UserSiteBean workInBackground(String... params) throws TaskException {
            return BizLogic.newInstance().getUserRequiredSite(AppContext.getServerId(), AppContext.getIMEI());
        }

        @Override
        protected void onCompleted() {
            super.onCompleted();
            ViewUtils.dismissDialog();
            // Cleared on both success and failure, because onCompleted runs in either case.
            AppContext.setNeedGetSiteStatusFromServer(false);
        }

        @Override
        protected void onSuccess(UserSiteBean userSiteBean) {
            super.onSuccess(userSiteBean);
            if(!TextUtils.isEmpty(userSiteBean.getSiteId())){
                AppContext.setSiteId(userSiteBean.getSiteId());
                // For example, status 1 with site "A12" fills and locks the site field with "A12"
                // and shows only Close, while status 3 clears both fields and shows only Open.
                if(userSiteBean.getStatus() == 3 || userSiteBean.getStatus() == 2){
                    showOpenStatusOnly();
                    AppContext.setOperation("O");

                }else if(userSiteBean.getStatus() == 0 || userSiteBean.getStatus() == 1){
                    editSiteId.setText(userSiteBean.getSiteId());
                    showCloseStatusEnabledOnly();
                    AppContext.setOperation("C");
                }else{
                    initStatus();
                }
            }else {
                showOpenStatusOnly();
                AppContext.setOperation("O");
            }
        }

        @Override
        protected void onFailure(TaskException exception) {
            super.onFailure(exception);
            initStatus();
        }

        @Override
        protected void onPrepareStart() {
            super.onPrepareStart();
            ViewUtils.createProcessingDialog(getActivity(),
                    getString(R.string.info_please_wait));
        }
    }

    /**
     * Reads the site id from AppContext, which onClick sets from the field just before starting
     * this task.
     */
    private class QuerySiteLocationTask extends WorkTask<String, String, SiteLocationBean> {
        @Override
        public SiteLocationBean workInBackground(String... params) throws TaskException {
            return BizLogic.newInstance().getSiteLocation(AppContext.getServerId(), AppContext.getSiteId());
        }

        @Override
        protected void onCompleted() {
            super.onCompleted();
            ViewUtils.dismissDialog();
        }

        @Override
        protected void onSuccess(SiteLocationBean siteLocationBean) {
            super.onSuccess(siteLocationBean);
            // A null result does nothing, so no map opens and no message is shown.
            if(siteLocationBean != null){
               callGoogleMap(siteLocationBean);
            }
        }

        @Override
        protected void onFailure(TaskException exception) {
            super.onFailure(exception);
            // An error toast appears only when the exception carries a non-empty message.
            if(!TextUtils.isEmpty(exception.getError())){
                CommonUtils.showToastMessage(getActivity(),exception.getError());
            }
        }

        @Override
        protected void onPrepareStart() {
            super.onPrepareStart();
            ViewUtils.createProcessingDialog(getActivity(),
                    getString(R.string.info_please_wait));
        }
    }
}

/*
 * Gives each screen fragment a shared setup: the subclass names a layout, which is inflated to
 * fill its parent, has its annotated fields injected, and is then handed to the subclass's
 * layoutInit hook. While attached to a BaseActivity, the fragment registers itself there under its
 * toString() key and unregisters on detach. It also offers root-view lookup, toast helpers and a
 * bottom-button setter.
 */
package com.mivador.acsysmobile.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivador.acsysmobile.BaseActivity;
import com.mivador.acsysmobile.R;
import com.mivador.common.utils.InjectUtility;

public abstract class ABaseFragment extends Fragment {
	private ViewGroup rootView;

	protected abstract int inflateContentView();

	public boolean isCheckUserSession() {
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView;
		// A layout id of zero or less (BizFragment returns -1) skips inflation and uses the
		// default Fragment view, so rootView stays null and findViewById returns null.
		if (inflateContentView() > 0) {
			// Inflating with a null parent drops the XML root's layout params, so MATCH_PARENT is
			// set explicitly on the next line.
			this.rootView = (ViewGroup) inflater.inflate(inflateContentView(),
					null);
			this.rootView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// Injection must run before layoutInit so that subclass fields are already bound when
			// the hook reads them.
			_layoutInit(inflater, savedInstanceState);
			layoutInit(inflater, savedInstanceState);
			rootView = this.rootView;
		} else {
			rootView = super.onCreateView(inflater, container,
					savedInstanceState);
		}
		return rootView;
	}

	protected void setTitleBar(String title) {

	}

	/**
	 * btnView must contain imgIcon and txtTitle children; the colour is resolved from a resource
	 * id, not given as a raw colour value.
	 */
	protected void setBottomBtn(View btnView, int txtRes, int txtColorRes,
			int iconRes) {
		final ImageView imageView = (ImageView) btnView
				.findViewById(R.id.imgIcon);
		imageView.setImageResource(iconRes);
		final TextView txtView = (TextView) btnView.findViewById(R.id.txtTitle);
		txtView.setTextColor(getResources().getColor(txtColorRes));
		txtView.setText(txtRes);
	}

	public ViewGroup getRootView() {
		return this.rootView;
	}

	void _layoutInit(LayoutInflater inflater, Bundle savedInstanceState) {
		InjectUtility.initInjectedView(this, rootView);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	protected void layoutInit(LayoutInflater inflater, Bundle savedInstanceState) {

	}
	
	protected View findViewById(int viewId){
		return rootView==null?null:rootView.findViewById(viewId);
	}
	
	protected void showMessage(CharSequence msg){
		if(getActivity()!=null) Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}
	
	protected void showMessage(int msgId){
		if(getActivity()!=null) showMessage(getString(msgId));
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registration uses toString() as the key, and onDetach removes with the same call, so
		// both sides of the pair use one key.
		if(activity instanceof BaseActivity) ((BaseActivity)activity).addFragment(this.toString(), this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if(getActivity()!=null && getActivity() instanceof BaseActivity) ((BaseActivity)getActivity()).removeFragment(this.toString());
	}
	
	/**
	 * The default reports that back was not handled; PinPlusHelpFragment overrides it to walk web
	 * history.
	 */
	public boolean onBackClick(){
		return false;
	}
}

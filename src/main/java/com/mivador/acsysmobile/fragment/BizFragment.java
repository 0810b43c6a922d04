/*
 * Adds a helper fragment with no view, tagged "BizFragment", to an activity: getBizFragment looks
 * it up by tag and creates it if absent. It starts photo capture through PhotoChoice and passes
 * results back to it. While the camera is open, the BaseActivity session check is turned off, and
 * any activity result turns it back on. It also shows a custom dialog with either one or two
 * buttons, built on the UI thread once a background loop sees the fragment attached.
 */
package com.mivador.acsysmobile.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mivador.acsysmobile.BaseActivity;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.utils.PhotoChoice;

public class BizFragment extends ABaseFragment {
	private PhotoChoice mPhotoChoice;

    public interface DialogCallback{
        void onYesClicked();
        void onNoClicked();
    }

    @Override
    protected int inflateContentView() {
        // Returning -1 makes ABaseFragment skip inflation, so this fragment never has its own
        // layout.
        return -1;
    }

    public static BizFragment getBizFragment(FragmentActivity activity) {
		BizFragment bizFragment = (BizFragment) activity
				.getSupportFragmentManager().findFragmentByTag("BizFragment");
		// The tag lookup finds the fragment only after the add transaction has run, because
		// commit() schedules the transaction rather than running it at once.
		if (bizFragment == null) {
			bizFragment = BizFragment.addToActivity(activity);
		}
		return bizFragment;
	}

	public static BizFragment getBizFragment(ABaseFragment fragment) {
		// The given fragment must be attached, since its host activity is used for the lookup.
		return getBizFragment(fragment.getActivity());
	}

	public static BizFragment addToActivity(FragmentActivity activity) {
		BizFragment b = new BizFragment();
		activity.getSupportFragmentManager().beginTransaction()
				.add(b, "BizFragment").commit();
		return b;
	}

	public void setPhotosView(String imgCode, String carNum,
			final PhotoChoice.PhotoChoiceListener callBack) {
		// Keeping the PhotoChoice in a field lets onActivityResult pass results to it; a later
		// call replaces the earlier one.
		mPhotoChoice = new PhotoChoice(getActivity(), callBack, imgCode,
				carNum);
		// The session check is paused while the camera app is in front, and onActivityResult
		// restores it.
		if (getActivity() != null && getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).setCheckUserSession(false);
		}
		mPhotoChoice.startCamera(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is passed to the most recent PhotoChoice, whatever its request code.
		if (mPhotoChoice != null) {
			mPhotoChoice.onActivityResult(requestCode, resultCode, data);
		}
		// The session check is turned back on for any result, not only the camera's.
		if (getActivity() != null && getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).setCheckUserSession(true);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Holds the dialog now on screen, so that each showDialog call replaces the one before and the
	 * click handlers dismiss the current dialog.
	 */
	Dialog dialog;
	public void showDialog(
			final String title,
			final String message,
			final String strNo,
			final String strYes,
			final DialogCallback callback) {
		new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... params)
			{
				// wait until the fragment is attached to an activity
				while (getActivity() == null)
				{
					// the call makes each pass read the activity again, so the attach is seen
					Thread.yield();
				}

				return true;
			}

			@Override
			protected void onPostExecute(Boolean result)
			{
				super.onPostExecute(result);

				// Any earlier dialog is dismissed and released before the new one is built.
				if (dialog != null)
				{
					if (dialog.isShowing()) dialog.dismiss();
					dialog = null;
				}

				// The background wait finished only once getActivity() returned non-null, so the
				// activity is normally present here.
				Activity activity = getActivity();
				final View view = View.inflate(activity, R.layout.ui_ticket_dialog, null);
				dialog = new Dialog(activity, R.style.CustomDialog);
				final TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
				txtTitle.setText(title);
				final TextView txtMessage = (TextView) view
						.findViewById(R.id.txtMessage);
				txtMessage.setText(message);

				// If either label is empty, one button is shown: it carries strYes and calls
				// onYesClicked. For example, showHelpDialog passes a null strNo and "ok", which
				// gives a single OK button.
				if (TextUtils.isEmpty(strNo) || TextUtils.isEmpty(strYes))
				{
					view.findViewById(R.id.laySecondBtn).setVisibility(View.GONE);
					view.findViewById(R.id.layNoSingle).setVisibility(View.VISIBLE);
					view.findViewById(R.id.layNoSingle).setOnClickListener(new View.OnClickListener()
					{


						@Override
						public void onClick(View v)
						{
							if (callback != null)
							{
								callback.onYesClicked();
							}

							dialog.dismiss();
						}
					});

					final TextView txtNo = (TextView) view.findViewById(R.id.txtNoSingle);
					txtNo.setText(strYes);
				}
				else
				{
					view.findViewById(R.id.laySecondBtn).setVisibility(View.VISIBLE);
					view.findViewById(R.id.layNoSingle).setVisibility(View.GONE);
					final View layNo = view.findViewById(R.id.layNo);
					layNo.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if (callback != null)
							{
								callback.onNoClicked();
							}
							dialog.dismiss();
						}
					});
					final View layYes = view.findViewById(R.id.layYes);
					layYes.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if (callback != null)
							{
								callback.onYesClicked();
							}
							dialog.dismiss();

						}
					});
					final TextView txtNo = (TextView) view.findViewById(R.id.txtNo);
					txtNo.setText(strNo);
					final TextView txtYes = (TextView) view.findViewById(R.id.txtYes);
					txtYes.setText(strYes);
				}

				// The dialog cannot be cancelled, so the user can close it only with one of its
				// buttons.
				dialog.setCancelable(false);
				dialog.setContentView(view);


				dialog.show();
			}
		}.execute();

	}
}

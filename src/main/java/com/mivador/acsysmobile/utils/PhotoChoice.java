package com.mivador.acsysmobile.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.mivador.common.utils.Logger;

import java.io.File;

/**
 * Takes a ticket photo with the system camera app. The photo is written to
 * AppSettings.getTicketPhotosPath() as imgCode_carNum.jpg, and its path goes to the listener once
 * the camera app returns RESULT_OK.
 */
public class PhotoChoice {

	/**
	 * Kept within 16 bits, as support fragments require for startActivityForResult.
	 */
	private static final int REQUEST_CODE_CAMERA = 0x101;

	public interface PhotoChoiceListener {
		void onPhotoChoice(String path);
	}

	private PhotoChoiceListener mListener;
	private File mPhotoFile;

	/**
	 * The activity is the fragment's host; the camera is started from the fragment itself.
	 */
	public PhotoChoice(Activity activity, PhotoChoiceListener listener, String imgCode, String carNum) {
		mListener = listener;
		mPhotoFile = new File(AppSettings.getTicketPhotosPath(), imgCode + "_" + carNum + ".jpg");
	}

	/**
	 * The result comes back through the fragment's onActivityResult, which should call
	 * {@link #onActivityResult(int, int, Intent)}.
	 */
	public void startCamera(Fragment fragment) {
		File dir = mPhotoFile.getParentFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// file:// is accepted here because targetSdkVersion is below 24.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
		try {
			fragment.startActivityForResult(intent, REQUEST_CODE_CAMERA);
		} catch (ActivityNotFoundException e) {
			// No camera app on this device; the listener is never called.
			Logger.d(PhotoChoice.class.getSimpleName(), "no camera app: " + e.getMessage());
		}
	}

	/**
	 * Other request codes and cancelled captures are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK) {
			if (mListener != null) {
				mListener.onPhotoChoice(mPhotoFile.getAbsolutePath());
			}
		}
	}
}

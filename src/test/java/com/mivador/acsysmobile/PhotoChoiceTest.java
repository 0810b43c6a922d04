package com.mivador.acsysmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import com.mivador.acsysmobile.fragment.BizFragment;
import com.mivador.acsysmobile.utils.AppSettings;
import com.mivador.acsysmobile.utils.PhotoChoice;
import com.mivador.common.GlobalContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/**
 * BizFragment.setPhotosView starts the camera app with an output file under
 * AppSettings.getTicketPhotosPath(), and a RESULT_OK from it hands that file's path to the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoChoiceTest {

	private String chosenPath;

	/**
	 * Stands in for the system media provider. Android 11 and later pass a file:// EXTRA_OUTPUT of
	 * apps with an old targetSdkVersion through MediaStore.scanFile before the camera app starts,
	 * and put the Uri it returns in its place. This one gives the file:// Uri back unchanged.
	 */
	public static class MediaProviderStandIn extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// MediaStore.scanFile passes the file's absolute path as arg.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void cameraPhotoGoesToListener() {
		shadowOf(GlobalContext.getInstance()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Robolectric.setupContentProvider(MediaProviderStandIn.class, MediaStore.AUTHORITY);
		// Any BaseActivity can host the view-less BizFragment.
		BaseActivity activity = Robolectric.buildActivity(RegisterFailedActivity.class).setup().get();
		BizFragment bizFragment = BizFragment.getBizFragment(activity);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(bizFragment, activity.getSupportFragmentManager().findFragmentByTag("BizFragment"));

		bizFragment.setPhotosView("T100", "SG1234", new PhotoChoice.PhotoChoiceListener() {
			@Override
			public void onPhotoChoice(String path) {
				chosenPath = path;
			}
		});

		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("file", output.getScheme());
		File photo = new File(output.getPath());
		File photosDir = new File(AppSettings.getTicketPhotosPath());
		assertEquals(photosDir.getAbsolutePath(), photo.getParentFile().getAbsolutePath());
		assertTrue(photosDir.isDirectory());
		assertEquals("T100_SG1234.jpg", photo.getName());

		// Cancelling the camera hands nothing over.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertNull(chosenPath);

		// The camera app returns through the activity, which passes the result to the fragment.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
		assertEquals(photo.getAbsolutePath(), chosenPath);
	}
}

/*
 * Hosts one fragment chosen at launch time. launch puts the fragment's class name and optional
 * FragmentArgs into the intent. onCreate rebuilds the fragment from them and adds it to
 * R.id.fragmentContainer, tagged with its class name. isCheckUserSession then lets that fragment
 * narrow BaseActivity's session check.
 */
package com.mivador.acsysmobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.mivador.acsysmobile.fragment.ABaseFragment;
import com.mivador.acsysmobile.utils.FragmentArgs;

/**
 * Shows one fragment, named in the intent, with the arguments that launch gives it.
 */
public class FragmentContainerActivity extends BaseActivity
{
	private static final String EXTRA_CLASS = "className";
	private static final String EXTRA_ARGS = "args";

	public static void launch(Activity from, Class<? extends Fragment> clazz, FragmentArgs args)
	{
		Intent intent = new Intent(from, FragmentContainerActivity.class);
		intent.putExtra(EXTRA_CLASS, clazz.getName());
		if (args != null)
		{
			intent.putExtra(EXTRA_ARGS, args);
		}
		from.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.ui_fragment_container);
		// On a restore the fragment manager brings the fragment back itself, so adding it again
		// here would stack a second copy.
		if (icicle == null)
		{
			String className = getIntent().getStringExtra(EXTRA_CLASS);
			FragmentArgs args = (FragmentArgs) getIntent().getSerializableExtra(EXTRA_ARGS);
			// With no args the fragment gets null arguments, not an empty Bundle.
			Fragment fragment = Fragment.instantiate(this, className, args == null ? null : args.toBundle());
			getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment, className).commit();
		}
	}

	/** BaseActivity's rule, and the rule of the fragment shown, where it is an ABaseFragment. */
	@Override
	protected boolean isCheckUserSession()
	{
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
		// Both sides must agree; a fragment that is not an ABaseFragment never vetoes.
		return super.isCheckUserSession() && (!(fragment instanceof ABaseFragment) || ((ABaseFragment) fragment).isCheckUserSession());
	}
}

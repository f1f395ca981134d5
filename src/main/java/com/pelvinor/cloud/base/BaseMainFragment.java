/*
 * Same base behavior as BaseMainDialogFragment for plain fragments: a typed ActivityMain reference
 * when the host is one, navigation never locked by default, and an empty result handler.
 */
package com.pelvinor.cloud.base;

import android.content.Intent;
import android.os.Bundle;

import com.pelvinor.cloud.ActivityMain;

import androidx.fragment.app.Fragment;

public class BaseMainFragment extends Fragment
{
		protected ActivityMain mainActivity;

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
				super.onCreate(savedInstanceState);

				if (getActivity() instanceof ActivityMain)
				{
						mainActivity = (ActivityMain) getActivity();

				}
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{

		}

		/**
		 * Returns false for any subclass that does not override it.
		 */
		public boolean isNavigationLocked()
		{
				return false;
		}
}

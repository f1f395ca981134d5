/*
 * Base list fragment that keeps a typed reference to its host when the host is an ActivityMain,
 * and gives subclasses defaults for navigation locking and activity results.
 */
package com.pelvinor.cloud.base;

import android.content.Intent;
import android.os.Bundle;

import com.pelvinor.cloud.ActivityMain;

import androidx.fragment.app.ListFragment;

public class BaseMainDialogFragment extends ListFragment
{
		protected ActivityMain mainActivity;

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
				super.onCreate(savedInstanceState);

				// mainActivity stays null under any other host, so subclasses must check it.
				if (getActivity() instanceof ActivityMain)
				{
						mainActivity = (ActivityMain) getActivity();
				}
		}

		public boolean isNavigationLocked()
		{
				return false;
		}

		/**
		 * Empty and without a super call, so results are dropped unless a subclass overrides this.
		 */
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{

		}
}

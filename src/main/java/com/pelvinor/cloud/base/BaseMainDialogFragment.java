package com.pelvinor.cloud.base;

import android.content.Intent;
import android.os.Bundle;

import com.pelvinor.cloud.ActivityMain;

import d.g.a.r;

public class BaseMainDialogFragment extends r
{
		protected ActivityMain mainActivity;

		@Override
		public void c(Bundle savedInstanceState)
		{
				super.c(savedInstanceState);

				if (d() instanceof ActivityMain)
				{
						mainActivity = (ActivityMain) d();
				}
		}

		public boolean isNavigationLocked()
		{
				return false;
		}

		@Override
		public void a(int requestCode, int resultCode, Intent data)
		{

		}
}

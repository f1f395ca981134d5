package com.pelvinor.cloud.base;

import android.content.Intent;
import android.os.Bundle;

import com.pelvinor.cloud.ActivityMain;

import d.g.a.d_2;

public class BaseMainFragment extends d_2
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

		@Override
		public void a(int requestCode, int resultCode, Intent data)
		{

		}

		public boolean blocksNavigation()
		{
				return false;
		}
}

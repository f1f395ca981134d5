/*
 * ButterKnife view binding for PairingParamListAdapter.ViewHolder: finds desc_tv in the row view
 * and assigns it to descTv, throwing if it is missing.
 */
package com.pelvinor.cloud.customview.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.pelvinor.cloud.R;

public class PairingParamListAdapter$ViewHolder_ViewBinding implements Unbinder {
  public PairingParamListAdapter$ViewHolder_ViewBinding(PairingParamListAdapter.ViewHolder target,
      View source) {
    target.descTv = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.desc_tv, "field 'descTv'", TextView.class);
  }
}

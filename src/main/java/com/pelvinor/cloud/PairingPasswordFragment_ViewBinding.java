/*
 * Stores the password field and the accept and dismiss views of the dialog layout in the
 * fragment's fields; it attaches no listeners, because PairingPasswordFragment sets those itself
 * after binding.
 */
package com.pelvinor.cloud;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class PairingPasswordFragment_ViewBinding implements Unbinder {
    public PairingPasswordFragment_ViewBinding(PairingPasswordFragment target, View source) {
        target.passwordEt = Utils.findRequiredViewAsType(source, R.id.pw_et, "field 'passwordEt'", EditText.class);
        target.acceptTv = Utils.findRequiredViewAsType(source, R.id.accept_tv, "field 'acceptTv'", TextView.class);
        target.dismissTv = Utils.findRequiredViewAsType(source, R.id.dismiss_tv, "field 'dismissTv'", TextView.class);
    }
}

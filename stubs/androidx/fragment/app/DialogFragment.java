// Stand-in for androidx.fragment.app.DialogFragment (AndroidX Fragment, an AAR): only the members this app calls.
// It extends the Fragment stand-in (ActivityMain tests its fragments with instanceof) and, like the real one,
// shows the fragment's view in a Dialog made before onCreateView, shown in onStart and dismissed with the view.
package androidx.fragment.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;

public class DialogFragment extends Fragment implements DialogInterface.OnDismissListener {
    private Dialog dialog;
    private boolean dismissed;

    public void show(FragmentManager manager, String tag) {
        dismissed = false;
        manager.fm.beginTransaction().add(this, tag).commit();
    }

    public void dismiss() {
        if (dismissed) return;
        dismissed = true;
        if (dialog != null) dialog.dismiss();
        if (getFragmentManager() != null) getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    public Dialog getDialog() {
        return dialog;
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        dialog = new Dialog(getActivity());
        dialog.setOwnerActivity(getActivity());
        dialog.setOnDismissListener(this);
        return dialog.getLayoutInflater();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() != null) dialog.setContentView(getView());
    }

    @Override
    public void onStart() {
        super.onStart();
        dialog.show();
    }

    @Override
    public void onStop() {
        super.onStop();
        dialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissed = true;
        dialog.dismiss();
        dialog = null;
    }

    @Override
    public void onDismiss(DialogInterface d) {
        if (d == dialog) dismiss();
    }
}

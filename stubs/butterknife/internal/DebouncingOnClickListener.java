// Stand-in for butterknife.internal.DebouncingOnClickListener (ButterKnife 10, an AAR): only the members this app
// calls. As the real one does, it ignores further clicks until the main looper has run once.
package butterknife.internal;

import android.view.View;

public abstract class DebouncingOnClickListener implements View.OnClickListener {
    private static boolean enabled = true;

    @Override
    public final void onClick(View v) {
        if (enabled) {
            enabled = false;
            v.post(() -> enabled = true);
            doClick(v);
        }
    }

    public abstract void doClick(View v);
}

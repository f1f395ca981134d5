// Stand-in for androidx.fragment.app.FragmentManager (AndroidX Fragment, an AAR): only the members this app calls,
// handed on to the framework FragmentManager.
package androidx.fragment.app;

public class FragmentManager {
    final android.app.FragmentManager fm;

    FragmentManager(android.app.FragmentManager fm) {
        this.fm = fm;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(fm.beginTransaction());
    }

    public Fragment findFragmentById(int id) {
        return (Fragment) fm.findFragmentById(id);
    }

    public void popBackStack(String name, int flags) {
        fm.popBackStack(name, flags);
    }
}

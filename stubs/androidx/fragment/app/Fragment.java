// Stand-in for androidx.fragment.app.Fragment (AndroidX Fragment, an AAR): only the members this app calls.
// Every member the app uses is inherited from the framework Fragment, which the framework drives.
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
}

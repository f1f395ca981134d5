// Stand-in for androidx.fragment.app.ListFragment (AndroidX Fragment, an AAR): only the members this app calls.
// It extends the Fragment stand-in (ActivityMain tests its fragments with instanceof); the subclass layouts hold
// the ListView as @android:id/list, found in onViewCreated as the real one does.
package androidx.fragment.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListFragment extends Fragment {
    private ListView list;
    private ListAdapter adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list = view.findViewById(android.R.id.list);
        list.setOnItemClickListener((parent, v, position, id) -> onListItemClick(list, v, position, id));
        list.setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        list = null;
        super.onDestroyView();
    }

    public void setListAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        if (list != null) list.setAdapter(adapter);
    }

    public ListView getListView() {
        return list;
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
    }
}

package com.pelvinor.cloud;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its users do, from the launcher (ActivityLogin), under Robolectric with the stand-in server on
 * this machine, and prints what the screen shows. Run by the README's start command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server at " + TestEnv.server().baseUrl()
                + " (account " + TestEnv.EMAIL + " / " + TestEnv.PASSWORD + ")");
        ActivityLogin activity = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        View panel = activity.findViewById(R.id.logon_rl);
        TestEnv.waitFor(() -> panel.getVisibility() == View.VISIBLE);
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String name = view.getId() > 0 && view.getId() >>> 24 == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + " " + name + ": \""
                    + (text.getText().length() > 0 ? text.getText() : text.getHint() != null ? "(" + text.getHint() + ")" : "") + "\"");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + (name.isEmpty() ? "" : "  "));
        }
    }
}

// Stand-in for butterknife.ButterKnife (ButterKnife 10, an AAR): only the members this app calls.
// As the real one does, it builds the generated <target class>_ViewBinding(target, View) by reflection.
package butterknife;

import android.app.Activity;
import android.view.View;

public class ButterKnife {

    public static Unbinder bind(Activity target) {
        return bind(target, target.getWindow().getDecorView());
    }

    public static Unbinder bind(Object target, View source) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Class<?> binding = Class.forName(c.getName() + "_ViewBinding", true, c.getClassLoader());
                return (Unbinder) binding.getConstructor(c, View.class).newInstance(target, source);
            } catch (ClassNotFoundException e) {
                // no binding for this class: try its superclass
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Unable to create binding instance.", e);
            }
        }
        return new Unbinder() {
        };
    }
}

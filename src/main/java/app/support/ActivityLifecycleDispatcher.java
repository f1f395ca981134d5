/*
 * Lets callers watch the lifecycle of every activity in the application through an abstract
 * ActivityListener. The dispatcher keeps the application context and, on API 14 and above, creates
 * a LifecycleRegistrar. register wraps each listener in an Application.ActivityLifecycleCallbacks
 * that forwards all seven callbacks to it, registers that wrapper with the application and
 * remembers it so unregister can remove every wrapper at once. Below API 14 no registrar exists,
 * so register returns false and unregister does nothing.
 */
package app.support;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/**
 * Forwards application-wide activity lifecycle callbacks to registered listeners.
 * Registration only works on API level 14 and above.
 */
public class ActivityLifecycleDispatcher {
    private final Application application;
    private LifecycleRegistrar registrar;

    public ActivityLifecycleDispatcher(Context context) {
        // Any Context may be passed because only its application context is kept; the cast throws
        // ClassCastException if that context is not an Application.
        application = (Application) context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= 14) {
            registrar = new LifecycleRegistrar(application);
        }
    }

    public boolean register(ActivityListener listener) {
        // Short-circuits to false when no registrar was created, so the registrar is never touched
        // below API 14.
        return registrar != null && registrar.register(listener);
    }

    public void unregister() {
        if (registrar != null) {
            registrar.unregisterAll();
        }
    }

    /**
     * Only onActivityStarted is abstract and must be implemented; every other method defaults to
     * doing nothing, so subclasses override just the events they need.
     */
    public static abstract class ActivityListener {
        public void onActivityDestroyed(Activity activity) {
        }
        
        public void onActivityCreated(Activity activity, Bundle savedInstanceState){
        }
        
        public void onActivityPaused(Activity activity){
        }
        
        
        public void onActivitySaveInstanceState(Activity activity, Bundle outState){
            
        }
        
        public void onActivityResumed(Activity activity){
            
        }
        
        
        public abstract void onActivityStarted(Activity activity);
        public void onActivityStopped(Activity activity){
            
        }


    }

    private static class LifecycleRegistrar {

        private final Application application;
        /**
         * Holds every wrapper passed to the application so they can all be unregistered later.
         * Each register call creates a new wrapper, so registering the same listener twice yields
         * two entries and two calls per lifecycle event.
         */
        private final Set<Application.ActivityLifecycleCallbacks> callbacks = new HashSet<Application.ActivityLifecycleCallbacks>();

        LifecycleRegistrar(Application application) {
            this.application = application;
        }

        /**
         * The annotation only tells lint the API level; the SDK check in the dispatcher's
         * constructor is what keeps these methods from running below API 14.
         */
        @TargetApi(14)
        private void unregisterAll() {
            for (Application.ActivityLifecycleCallbacks callback : callbacks) {
                application.unregisterActivityLifecycleCallbacks(callback);
            }
        }

        @TargetApi(14)
        private boolean register(final ActivityListener listener) {
            if (application != null) {
                Application.ActivityLifecycleCallbacks callback = new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                        listener.onActivityCreated(activity, savedInstanceState);
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        listener.onActivityDestroyed(activity);
                    }


                    @Override
                    public void onActivityPaused(Activity activity) {
                        listener.onActivityPaused(activity);
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        listener.onActivityResumed(activity);
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                        listener.onActivitySaveInstanceState(activity, outState);
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                        listener.onActivityStarted(activity);
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        listener.onActivityStopped(activity);
                    }
                };
                // The wrapper is registered with the application before being added to the set
                // that unregisterAll walks.
                application.registerActivityLifecycleCallbacks(callback);
                callbacks.add(callback);
            } else {
                return false; 
            }
            return true;
        }

    }
}

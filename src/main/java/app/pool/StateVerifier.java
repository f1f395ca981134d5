/*
 * Tracks whether a pooled object has been released: FactoryPools sets the flag on release and
 * clears it on acquire, and throwIfReleased throws IllegalStateException while it is set.
 */
package app.pool;

public abstract class StateVerifier {
    public abstract void throwIfReleased();

    private StateVerifier() {
    }

    public static StateVerifier create() {
        return new ReleaseCheckingVerifier();
    }

    abstract void setReleased(boolean isReleased);

    private static class ReleaseCheckingVerifier extends StateVerifier {
        /**
         * volatile, so a flag set by a releasing thread is seen by other threads that call
         * throwIfReleased.
         */
        private volatile boolean released;

        ReleaseCheckingVerifier() {
            super();
        }

        @Override
        public void throwIfReleased() {
            if (this.released) {
                throw new IllegalStateException("Already released");
            }
        }

        @Override
        public void setReleased(boolean isReleased) {
            this.released = isReleased;
        }
    }
}

/*
 * Checks the pools that FactoryPools builds, under Robolectric. A list pool hands back the same
 * list after release, emptied. A pool of Poolable items marks each released item through its
 * StateVerifier until the item is acquired again.
 */
package app.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.util.Pools;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FactoryPoolsTest {

    /**
     * A minimal Poolable whose verifier the pool sets on release and clears on acquire.
     */
    static class Item implements FactoryPools.Poolable {
        private final StateVerifier verifier = StateVerifier.create();

        @Override
        public StateVerifier getStateVerifier() {
            return verifier;
        }
    }

    @Test
    public void k3_poolCreatesThenReusesAndResetsOnRelease() {
        // The pool has capacity 2 and starts empty, so the first acquire creates a new list.
        Pools.Pool<List<String>> pool = FactoryPools.createListPool(2);
        List<String> list = pool.acquire();
        list.add("a");
        pool.release(list);

        List<String> again = pool.acquire();
        assertSame(list, again);
        // The release must have cleared the list: "a" was added before release, yet the size is 0
        // after the list is acquired again.
        assertEquals(0, again.size());
        // The pool is empty again, so this acquire creates a fresh list instead of handing out the
        // one still in use.
        assertNotSame(again, pool.acquire());
    }

    @Test
    public void releasedPoolableFailsStateCheckUntilAcquiredAgain() {
        Pools.Pool<Item> pool = FactoryPools.createPool(1, Item::new);
        Item item = pool.acquire();
        item.getStateVerifier().throwIfReleased();
        pool.release(item);
        try {
            // After release the check must throw an IllegalStateException with the message
            // "Already released".
            item.getStateVerifier().throwIfReleased();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Already released", e.getMessage());
        }
        assertSame(item, pool.acquire());
        // Acquiring the same item again resets its verifier, so the check now passes.
        item.getStateVerifier().throwIfReleased();
    }
}

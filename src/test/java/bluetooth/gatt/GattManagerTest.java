/*
 * Tests GattManager, a singleton that keeps one BluetoothGatt per address in the static
 * connections map. It runs queued GATT requests one at a time and posts each GATT callback to the
 * default EventBus as an event object. Each test connects in @Before and disconnects in @After,
 * and the Recorder subscriber collects the classes of the posted events in order. The Robolectric
 * shadow of the gatt lets a test swap the callback to hold back an answer, make a write fail to
 * start, and check that the gatt was closed.
 */
package bluetooth.gatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import bluetooth.gatt.event.CharacteristicReadEvent;
import bluetooth.gatt.event.CharacteristicWriteEvent;
import bluetooth.gatt.event.ConnectionStateChangeEvent;
import bluetooth.gatt.event.ServiceDiscoveredEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GattManagerTest {
    /**
     * One fixed address, so that connect, the connections map and the remote-device lookup all
     * refer to the same gatt.
     */
    private static final String ADDRESS = "00:11:22:33:AA:BB";

    /**
     * Subscribes to Object, so it records every event posted on the default bus, in the order they
     * arrive.
     */
    public static class Recorder {
        public final List<Class<?>> events = new ArrayList<>();

        @Subscribe
        public void onEvent(Object event) {
            events.add(event.getClass());
        }
    }

    private final Recorder recorder = new Recorder();
    private final GattManager manager = GattManager.getInstance();
    private BluetoothGatt gatt;

    @Before
    public void connect() {
        // Registering before connect means any event that connect triggers is recorded as well.
        EventBus.getDefault().register(recorder);
        manager.connect(RuntimeEnvironment.getApplication(), ADDRESS);
        // Keeps the gatt the manager stored for this address, so that tests can reach its shadow.
        gatt = GattManager.connections.get(ADDRESS);
    }

    @After
    public void disconnect() {
        // The singleton manager and the default bus outlive each test instance, so both are reset
        // after every test.
        EventBus.getDefault().unregister(recorder);
        manager.disconnect(ADDRESS);
    }

    /**
     * Builds a primary service with one characteristic that holds the single byte 1, and makes it
     * discoverable on the shadow gatt. discoverServices and the queued requests can then find it.
     * Random UUIDs keep each test's service distinct.
     */
    private BluetoothGattCharacteristic characteristic(int properties) {
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.randomUUID(), properties, 0);
        ch.setValue(new byte[] {1});
        service.addCharacteristic(ch);
        shadowOf(gatt).addDiscoverableService(service);
        return ch;
    }

    @Test
    public void k2_relaysGattCallbacksToEventBusAsEventClasses() {
        BluetoothGattCharacteristic ch = characteristic(
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
        // Simulating the connected state produces the first expected event,
        // ConnectionStateChangeEvent.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS))
                .simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        gatt.discoverServices();
        manager.queue(ADDRESS, GattManager.RequestType.READ_CHARACTERISTIC, ch, null);
        manager.queue(ADDRESS, GattManager.RequestType.WRITE_CHARACTERISTIC, ch, null);

        // There is one event per step, in the order the steps were made: connection, discovery,
        // read, write.
        assertEquals(Arrays.asList(ConnectionStateChangeEvent.class, ServiceDiscoveredEvent.class,
                CharacteristicReadEvent.class, CharacteristicWriteEvent.class), recorder.events);
    }

    @Test
    public void queuedRequestWaitsForTheCallbackOfTheOneInFlight() {
        BluetoothGattCharacteristic ch = characteristic(
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
        BluetoothGattCallback relay = shadowOf(gatt).getGattCallback();
        // With an empty callback in place, the write starts but no answer reaches the manager, so
        // the write stays in flight.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {}); // the write starts, its callback comes later
        manager.queue(ADDRESS, GattManager.RequestType.WRITE_CHARACTERISTIC, ch, null);
        // Restores the manager's own callback, so that the answer delivered by hand later reaches
        // it.
        shadowOf(gatt).setGattCallback(relay);
        manager.queue(ADDRESS, GattManager.RequestType.READ_CHARACTERISTIC, ch, null);
        // The read was queued while the write was still in flight, so it has not started and no
        // event has been posted yet.
        assertEquals(0, recorder.events.size());

        // Delivering the write's answer posts the write event and frees the queue. The queue then
        // runs the read, whose answer comes at once through the restored callback.
        relay.onCharacteristicWrite(gatt, ch, BluetoothGatt.GATT_SUCCESS);
        assertEquals(Arrays.asList(CharacteristicWriteEvent.class, CharacteristicReadEvent.class), recorder.events);
    }

    @Test
    public void k2_aWriteThatCannotStartFailsAtOnceAndTheNextRequestRuns() {
        BluetoothGattCharacteristic ch = characteristic(
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
        // Because writeCharacteristic reports failure, the manager posts a write event at once
        // instead of waiting for a callback that never comes.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE); // writeCharacteristic returns false
        manager.queue(ADDRESS, GattManager.RequestType.WRITE_CHARACTERISTIC, ch, null);
        manager.queue(ADDRESS, GattManager.RequestType.READ_CHARACTERISTIC, ch, null);

        // The read queued behind the failed write still runs, so a write that cannot start does
        // not block the queue.
        assertEquals(Arrays.asList(CharacteristicWriteEvent.class, CharacteristicReadEvent.class), recorder.events);
    }

    @Test
    public void k2_aSecondConnectClosesTheFirstGattWhoseLateAnswerIsOnlyRelayed() {
        // The characteristic is read-only; this test makes only a read.
        BluetoothGattCharacteristic ch = characteristic(BluetoothGattCharacteristic.PROPERTY_READ);
        BluetoothGattCallback relay = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {}); // the read starts, its answer comes later
        // The read is in flight, with its answer held back, when connect is called again for the
        // same address.
        manager.queue(ADDRESS, GattManager.RequestType.READ_CHARACTERISTIC, ch, null);
        manager.connect(RuntimeEnvironment.getApplication(), ADDRESS);
        // The gatt field still refers to the first gatt, which the second connect has closed.
        assertTrue(shadowOf(gatt).isClosed());

        // the answer to the read that connect dropped still goes out as an event
        relay.onCharacteristicRead(gatt, ch, BluetoothGatt.GATT_SUCCESS);
        // Only one event is recorded: the late read answer from the closed gatt. The second
        // connect posts nothing that reaches the recorder here.
        assertEquals(Arrays.asList(CharacteristicReadEvent.class), recorder.events);
    }
}

/*
 * Keeps one BluetoothGatt per device address and relays every GATT callback onto the default
 * EventBus as an event object carrying the gatt and its arguments. Reads and writes go through a
 * FIFO request queue whose head is the request in flight: each read or write completion callback
 * removes that head and executes the next request against the connection looked up by its own
 * address. Connection state, notification, RSSI, reliable-write and service-discovery callbacks
 * only post events and leave the queue alone. connect clears the queue before opening a
 * connection, and disconnect closes the connection and forgets it.
 */
package bluetooth.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import bluetooth.gatt.event.CharacteristicChangedEvent;
import bluetooth.gatt.event.CharacteristicReadEvent;
import bluetooth.gatt.event.CharacteristicWriteEvent;
import bluetooth.gatt.event.ConnectionStateChangeEvent;
import bluetooth.gatt.event.DescriptorReadEvent;
import bluetooth.gatt.event.DescriptorWriteEvent;
import bluetooth.gatt.event.RemoteRssiEvent;
import bluetooth.gatt.event.ReliableWriteEvent;
import bluetooth.gatt.event.ServiceDiscoveredEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class GattManager {
    private static GattManager instance;

    private GattManager() {
    }

    /**
     * Creates the single instance lazily on the first call and returns that same object
     * afterwards.
     */
    public static GattManager getInstance() {
        if (instance == null) {
            instance = new GattManager();
        }
        return instance;
    }

    /**
     * Static, so every caller shares one map keyed by the exact address string given to connect; a
     * second connect with the same address closes the stored gatt and replaces it.
     */
    public static HashMap<String, BluetoothGatt> connections = new HashMap<String, BluetoothGatt>();

    public enum RequestType {
        READ_CHARACTERISTIC,
        READ_DESCRIPTOR,
        WRITE_CHARACTERISTIC,
        WRITE_DESCRIPTOR
    }

    /**
     * Non-static inner class, so a Request can only be created through an existing GattManager
     * instance.
     */
    public class Request {
        RequestType type;
        BluetoothGattDescriptor descriptor;
        BluetoothGattCharacteristic characteristic;
        private String address;

        /**
         * Runs the operation selected by type on the given gatt; for a read of a characteristic or
         * descriptor, or a descriptor write, a false return from the gatt call becomes an
         * IllegalArgumentException thrown to the caller; a characteristic write that cannot start
         * completes at once as failed, so the requests behind it still run.
         */
        public void execute(BluetoothGatt gatt) {
            switch (type) {
                case READ_CHARACTERISTIC:
                    if (!gatt.readCharacteristic(characteristic)) {
                        throw new IllegalArgumentException("Characteristic is not valid: " + characteristic.getUuid().toString());
                    }
                    break;
                case READ_DESCRIPTOR:
                    if (!gatt.readDescriptor(descriptor)) {
                        throw new IllegalArgumentException("Descriptor is not valid");
                    }
                    break;
                case WRITE_CHARACTERISTIC:
                    if (!gatt.writeCharacteristic(characteristic)) {
                        gattCallback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_FAILURE);
                    }
                    break;
                case WRITE_DESCRIPTOR:
                    if (!gatt.writeDescriptor(descriptor)) {
                        throw new IllegalArgumentException("Characteristic is not valid");
                    }
                    break;
            }
        }
    }

    /**
     * The head is the request whose completion callback is awaited; the entries behind it wait
     * their turn in insertion order.
     */
    private final Queue<Request> requestQueue = new LinkedList<>();

    // Drops the finished request and starts the next queued one, if any.
    private synchronized void processNext() {
        // An empty queue means a completion arrived for a request not queued here (one made on the
        // gatt directly, or one dropped by connect): its event is posted and there is nothing to run.
        if (requestQueue.isEmpty()) {
            return;
        }
        requestQueue.remove();
        // The next request is peeked, not removed, so it stays at the head as the in-flight entry
        // until its own callback arrives. For example, with three queued requests A, B and C, A's
        // completion removes A and starts B, leaving B and C queued.
        if (!requestQueue.isEmpty()) {
            Request request = requestQueue.peek();
            request.execute(connections.get(request.address));
        }
    }

    /**
     * Queues a read or write for the connection to address. When nothing is in flight it runs at
     * once; otherwise it runs when the completion callback of the request before it arrives.
     */
    public synchronized void queue(String address, RequestType type, BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor) {
        Request request = new Request();
        request.address = address;
        request.type = type;
        request.characteristic = characteristic;
        request.descriptor = descriptor;
        requestQueue.add(request);
        if (requestQueue.size() == 1) {
            request.execute(connections.get(address));
        }
    }

    public void connect(Context context, String address) {
        // Any queued requests, including one still in flight, are dropped here.
        requestQueue.clear();
        disconnect(address);
        BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // autoConnect false asks for a direct connection; all results then arrive through the
        // shared gattCallback.
        BluetoothGatt gatt = bluetoothDevice.connectGatt(context, false, gattCallback);
        // A null gatt is not stored, so a failed attempt leaves no entry for this address.
        if (gatt != null) {
            connections.put(address, gatt);
        }
    }

    public void disconnect(String address) {
        BluetoothGatt gatt = connections.get(address);
        if (gatt == null) {
            return;
        }
        // The connection is disconnected before it is closed, and the address is then removed so
        // later lookups return null.
        gatt.disconnect();
        gatt.close();
        connections.remove(address);
    }

    /**
     * One callback object serves every connection; each event carries the gatt so subscribers can
     * tell devices apart.
     */
    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            EventBus.getDefault().post(new ConnectionStateChangeEvent(gatt, status, newState));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            EventBus.getDefault().post(new CharacteristicChangedEvent(gatt, characteristic));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            EventBus.getDefault().post(new CharacteristicReadEvent(gatt, characteristic, status));
            processNext();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            EventBus.getDefault().post(new CharacteristicWriteEvent(gatt, characteristic, status));
            processNext();
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            EventBus.getDefault().post(new DescriptorReadEvent(gatt, descriptor, status));
            processNext();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            EventBus.getDefault().post(new DescriptorWriteEvent(gatt, descriptor, status));

            processNext();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            EventBus.getDefault().post(new RemoteRssiEvent(gatt, rssi, status));
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            EventBus.getDefault().post(new ReliableWriteEvent(gatt, status));
        }


        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            EventBus.getDefault().post(new ServiceDiscoveredEvent(gatt, status));
        }

    };
}

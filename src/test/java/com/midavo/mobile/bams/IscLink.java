package com.midavo.mobile.bams;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.midavo.mobile.bams.handler.ShortUuids;
import com.midavo.mobile.bams.standin.IscDevice;

import java.io.IOException;
import java.util.Collections;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * The stand-in ISC device paired at one address, behind Robolectric's Bluetooth socket. Robolectric
 * hands out a single socket until it is reset, so rearm() gives the device a fresh one for the next
 * connection, as a peripheral that is switched on again.
 */
final class IscLink {
    static final String ADDRESS = "00:12:F3:0A:0B:0C";

    final IscDevice device = new IscDevice();
    private final BluetoothDevice remote;

    IscLink() {
        // Newer Android versions refuse the Bluetooth calls below without these permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        remote = adapter.getRemoteDevice(ADDRESS);
        // The paired set holds only this device, so the app can find no other.
        shadowOf(adapter).setBondedDevices(Collections.singleton(remote));
        rearm();
    }

    void rearm() {
        // Clears the socket Robolectric handed out last, so the socket created next is the one the
        // app gets.
        ShadowBluetoothDevice.reset();
        try {
            BluetoothSocket socket = remote.createRfcommSocketToServiceRecord(ShortUuids.uuid4353);
            ShadowBluetoothSocket link = shadowOf(socket);
            // The device reads what the app writes into the socket and feeds its replies into the
            // app's input.
            device.attach(link.getOutputStreamSink(), link.getInputStreamFeeder());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device is out of reach: the next connection fails. */
    void unreachable() {
        // Drops the working socket, so the failing one below is the one handed out next.
        ShadowBluetoothDevice.reset();
        try {
            BluetoothSocket socket = remote.createRfcommSocketToServiceRecord(ShortUuids.uuid4353);
            // Robolectric's socket fails its connect only once it is closed
            shadowOf(socket).setConnectException(new IOException("no answer from the peripheral"));
            socket.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    void close() {
        // Stops the device first, then clears the socket so the next test starts without it.
        device.stop();
        ShadowBluetoothDevice.reset();
    }
}

/*
 * Tests the launcher's controller panel under Robolectric: pressing both volume keys opens and
 * closes it, a pad's card bounces when that pad presses a button, the bridge service is started
 * and stopped, and Bluetooth search and pairing work. Pads are added to the shadow InputManager,
 * and Bluetooth devices, bond states and broadcasts come from the shadow adapter and devices. Each
 * step runs the main looper before reading the panel's text, because the panel's work is posted to
 * it. The panel is closed through a static call after each test.
 */
package me.calrevex.opensmash;

import static me.calrevex.opensmash.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {

    /** The system's answer when no app holds the Procon2 Bridge service. */
    public static class NoBridge extends LauncherActivity {
        /**
         * A null return is how startForegroundService says no component matched, and the panel
         * answers that with its not-installed message.
         */
        @Override public ComponentName startForegroundService(Intent service) { return null; }
    }

    /** The launcher's onDestroy closes the panel; no test destroys its launcher. */
    @After public void close() {
        ControllerPanel.close();
        // Runs whatever the close posted, so nothing from this panel is left for the next test.
        idle();
    }

    /**
     * Sends the same action for both volume keys; open and the end of the first test send the
     * downs of both keys and then the ups to toggle the panel.
     */
    private static void volumes(Activity a, int action) {
        a.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_VOLUME_UP));
        a.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_VOLUME_DOWN));
    }

    private static Dialog open(Activity a) {
        volumes(a, KeyEvent.ACTION_DOWN);
        volumes(a, KeyEvent.ACTION_UP);
        // The panel is shown through the looper, so without this idle the latest dialog could be
        // missing or stale.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void pad(Activity a, int id, String name, int vendor, int product) {
        // The id, vendor and product passed here are what the panel's cards show, for example
        // "2dc8:6001" from vendor 0x2dc8 and product 0x6001.
        shadowOf(a.getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder().setId(id)
                .setName(name).setVendorId(vendor).setProductId(product).setSources(InputDevice.SOURCE_GAMEPAD).build());
    }

    private static void press(Dialog d, int device) {
        long t = SystemClock.uptimeMillis();
        // The event carries the pad's device id and the gamepad source, so the panel can tell
        // which card to bounce.
        d.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, device, 0, 0,
                InputDevice.SOURCE_GAMEPAD));
        // Advances the paused looper's clock by 60 ms so the bounce animation runs its frames and
        // calls the update listeners.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
    }

    /** The smallest scale that the view's animations reach. */
    private static float[] smallest(View v) {
        // A one-element array lets the lambda update the minimum; it starts at 1 so a view that
        // never animates reads exactly 1.
        float[] min = { 1f };
        v.animate().setUpdateListener(an -> min[0] = Math.min(min[0], v.getScaleX()));
        return min;
    }

    /**
     * A card is the parent of its title text; the second pad's card in the first test sits one
     * level higher, so that test climbs two parents.
     */
    private static View card(Dialog d, String title) { return (View) find(d.getWindow().getDecorView(), title).getParent(); }

    @Test public void bothVolumeKeysOpenThePanelWithThePadsThatBounceOnAPress() {
        LauncherActivity a = launcher();
        pad(a, 5, "Pro Controller 2", 0x057e, 0x2069);
        pad(a, 6, "8BitDo Ultimate", 0x2dc8, 0x6001);
        Dialog d = open(a);
        assertTrue(d.isShowing());
        String panel = screen(d);
        // The known pad's card lists its title, its transport line, its state and then the pad's
        // own name, in this order.
        assertTrue(panel, panel.contains("Procon 2 · Switch 2 Pro\nBluetooth LE, through the Procon2 Bridge app\nConnected\nPro Controller 2"));
        // An unknown pad shows its name, then its vendor and product ids in hex with its state.
        assertTrue(panel, panel.contains("8BitDo Ultimate\n2dc8:6001 · connected"));
        assertTrue(panel, panel.contains("Not paired"));
        View pro2 = card(d, "Procon 2"), other = (View) find(d.getWindow().getDecorView(), "8BitDo").getParent().getParent();
        float[] pro2Scale = smallest(pro2), otherScale = smallest(other);
        press(d, 5);
        // 0.93 is the lowest scale the bounce reaches, and only the pressed pad's card goes down.
        assertEquals(0.93f, pro2Scale[0], 0.001f);
        assertEquals(1f, otherScale[0], 0f);
        press(d, 6);
        assertEquals(0.93f, otherScale[0], 0.001f);
        // By the second press the first card's bounce has ended and its scale is back to 1.
        assertEquals(1f, pro2.getScaleX(), 0f);
        volumes(a, KeyEvent.ACTION_DOWN);
        volumes(a, KeyEvent.ACTION_UP);
        assertFalse(d.isShowing());
    }

    @Test public void startsAndStopsTheBridgeServiceOrSaysItIsNotInstalled() {
        LauncherActivity a = launcher();
        Dialog d = open(a);
        click(d, "Start");
        // The shadow records the service intent the panel sent; it carries the START action and
        // the bridge's component.
        Intent started = shadowOf(a).getNextStartedService();
        assertEquals("com.procon2droid.gatt.START", started.getAction());
        assertEquals(new ComponentName("com.procon2droid.gatt", "com.procon2droid.gatt.BridgeService"), started.getComponent());
        assertTrue(screen(d).contains("Starting. Press a button on the controller."));
        click(d, "Stop");
        assertEquals("com.procon2droid.gatt.STOP", shadowOf(a).getNextStartedService().getAction());
        assertTrue(screen(d).contains("Bridge stopped."));
        // Closes the first panel before a second launcher opens its own, so the latest dialog is
        // the new one.
        ControllerPanel.close();
        Dialog none = open(Robolectric.buildActivity(NoBridge.class).setup().get());
        click(none, "Start");
        assertTrue(screen(none).contains("The Procon2 Bridge app is not installed."));
    }

    private static void found(Activity a, BluetoothDevice device, String name) {
        // Sends the discovery broadcast with the device and its advertised name, then idles so the
        // panel's receiver runs.
        a.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_NAME, name));
        idle();
    }

    private static BluetoothDevice device(String address, String name, int type) {
        BluetoothDevice b = org.robolectric.shadows.ShadowBluetoothDevice.newInstance(address);
        shadowOf(b).setName(name);
        shadowOf(b).setType(type);
        return b;
    }

    /**
     * Goes from missing permissions to a disabled adapter, then discovery, found devices, pairing
     * and the bond broadcast, checking the panel's answer at each step.
     */
    @Test public void searchesForAProcon1AndPairsIt() {
        LauncherActivity a = launcher();
        Dialog d = open(a);
        click(d, "Search");
        assertArrayEquals(new String[] { "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT" },
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertTrue(screen(d).contains("Allow Bluetooth for the panel"));
        shadowOf(a.getApplication()).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        BluetoothAdapter bt = a.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(bt).setEnabled(false);
        click(d, "Search");
        // With the permissions granted but the adapter off, Search asks the system to turn
        // Bluetooth on.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(bt).setEnabled(true);
        click(d, "Search");
        assertTrue(bt.isDiscovering());
        BluetoothDevice pro = device("98:B6:E9:00:00:01", "Pro Controller", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        found(a, pro, "Pro Controller");
        // The same device is found twice, an LE device uses the same name and another device has a
        // different name, yet the list below shows one entry only.
        found(a, pro, "Pro Controller");
        found(a, device("98:B6:E9:00:00:02", "Pro Controller", BluetoothDevice.DEVICE_TYPE_LE), "Pro Controller");
        found(a, device("11:22:33:44:55:66", "Headphones", BluetoothDevice.DEVICE_TYPE_CLASSIC), "Headphones");
        a.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        String panel = screen(d);
        assertTrue(panel, panel.contains("Tap the controller to pair it.\nSearch\nPair Pro Controller · 98:B6:E9:00:00:01\nOther"));
        // Makes createBond succeed on the shadow, so the bond state turns to bonded.
        shadowOf(pro).setCreatedBond(true);
        click(d, "Pair Pro Controller");
        // Pairing stops the running discovery.
        assertFalse(bt.isDiscovering());
        assertEquals(BluetoothDevice.BOND_BONDED, pro.getBondState());
        // The bonded set and the bond broadcast together update the card to paired but not
        // connected.
        shadowOf(bt).setBondedDevices(Collections.singleton(pro));
        a.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        idle();
        panel = screen(d);
        assertTrue(panel, panel.contains("Paired, not connected\nPaired. Press a button on the controller to connect it."));
    }
}

/*
 * Shows a dialog of connected game controllers, toggled by holding both volume keys together.
 * onKey tracks the two keys in static state and creates or dismisses the single Panel kept in
 * shown; the dismiss listener clears shown and calls leave() to release the listeners. While the
 * panel is open, refresh() rebuilds the cards on every input-device change and bond-state
 * broadcast. It also maps each device id to the view that bounces when that device sends a fresh
 * button, hat or trigger press. The procon1Card also drives Bluetooth Classic discovery and
 * bonding, and their broadcasts update its hint text.
 */
package me.calrevex.opensmash;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.input.InputManager;
import android.os.Build;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * A small panel for controllers, opened by pressing both volume buttons at once.
 *
 * It shows what is connected: the Procon 2 through the Procon2 Bridge app over Bluetooth LE, and
 * the Procon 1 over Bluetooth Classic, which this panel searches for and pairs. Any other game
 * controller is listed as connected.
 */
final class ControllerPanel {

    /**
     * Matched as a product id together with NINTENDO as the vendor id in refresh(), which routes
     * such a device to procon2Card.
     */
    static final int PRO2 = 0x2069;
    static final int NINTENDO = 0x057e;

    /** Held state of the volume keys, and whether the chord of both has already fired. */
    private static boolean volUp, volDown, chord;
    /**
     * The open panel, or null; onKey uses it to choose between opening and closing. The dismiss
     * listener clears it only while it still points at that same panel.
     */
    private static Panel shown;

    private ControllerPanel() {
    }

    /**
     * Watch the activity's own key events for the volume buttons; pressing both toggles the panel.
     *
     * @return true if the event was consumed.
     */
    static boolean onKey(final Activity activity, final KeyEvent event) {
        final int code = event.getKeyCode();
        final boolean up = code == KeyEvent.KEYCODE_VOLUME_UP;
        final boolean down = code == KeyEvent.KEYCODE_VOLUME_DOWN;
        // Other keys return false untouched, so the activity or dialog handles them as usual.
        if (!(up || down)) return false;
        // Actions other than down and up are ignored and leave the held flags unchanged.
        if (event.getAction() != KeyEvent.ACTION_DOWN && event.getAction() != KeyEvent.ACTION_UP) {
            return false;
        }
        // An auto-repeated ACTION_DOWN sets pressed to true again, so the held state does not
        // change.
        final boolean pressed = event.getAction() == KeyEvent.ACTION_DOWN;
        if (up) volUp = pressed;
        if (down) volDown = pressed;

        // The chord re-arms only once both keys are up. E.g. with down held, pressing up toggles
        // the panel once; releasing up and pressing it again while down is still held does
        // nothing, because chord stays true.
        if (!volUp && !volDown) {
            chord = false;
        } else if (volUp && volDown && !chord) {
            chord = true;
            if (shown != null) shown.dismiss();
            else {
                shown = new Panel(activity);
                shown.show();
            }
        }
        // Returns the flag after the update, so presses and releases during an active chord are
        // consumed. The final release, which resets chord, returns false, and so does a lone key
        // pressed before any chord.
        return chord;
    }

    /** Close the panel and forget any held chord. */
    static void close() {
        if (shown != null) shown.dismiss();
        // Clearing the flags makes the next chord start from both keys up.
        chord = volUp = volDown = false;
    }

    /**
     * Owns its input listener and broadcast receiver from construction until dismissal; leave()
     * releases them only through the dismiss listener.
     */
    private static final class Panel extends Dialog {

        /** Which card each device's own input bounces, so a press on the Procon 2 moves the Procon 2
         *  entry and one on any other pad moves that pad's entry. */
        private final SparseArray<View> bounceByDevice = new SparseArray<>();

        /** Last known button and hat state per device, so motion events bounce only on a newly
         *  pressed button and not on every frame while one is held. */
        private final SparseIntArray held = new SparseIntArray();

        /** MAC addresses already listed for pairing, so a device reported twice in one search gets
         *  one entry. */
        private final Set<String> found = new HashSet<>();
        /** Set once pair() has started a bond, so the end of the search it cancelled keeps the
         *  pairing hint. */
        private boolean bonding;

        private final Activity owner;
        private final Ui ui;
        private final InputManager im;
        /**
         * Null when no BluetoothManager exists. search(), stopSearch() and pairedProcon1() each
         * check for that.
         */
        private final BluetoothAdapter bt;

        /**
         * Assigned once by sheet() during construction; refresh() and the receiver only refill or
         * relabel them.
         */
        private LinearLayout procon2Card, procon1Card, otherList, nearby;
        private TextView procon2State, procon2Hint, procon1State, procon1Hint;

        /**
         * Registered in the constructor and unregistered in leave(); it runs on the main thread,
         * so it touches the views directly.
         */
        private final BroadcastReceiver radio = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context c, final Intent i) {
                final String act = i.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(act)) {
                    final BluetoothDevice d = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // The name is read from the broadcast extra; a device reported without one is
                    // skipped.
                    final String name = i.getStringExtra(BluetoothDevice.EXTRA_NAME);
                    // Classic only; an LE-only device with this name is not listed.
                    if (d == null || name == null || !name.startsWith(PRO1_NAME)) return;
                    if (d.getType() == BluetoothDevice.DEVICE_TYPE_LE) return;
                    addFound(d, name);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(act) && !bonding) {
                    // search() empties nearby before discovery starts, so an empty column means no
                    // matching device turned up in this search.
                    procon1Hint.setText(nearby.getChildCount() == 0
                            ? "Nothing found. Hold the sync button on the Switch 1 Pro, then "
                                    + "search again."
                            : "Tap the controller to pair it.");
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(act)) {
                    // A missing bond state defaults to BOND_NONE. Only BONDED changes the hint,
                    // but every bond change refreshes, so the pill can move to "Paired, not
                    // connected".
                    if (i.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)
                            == BluetoothDevice.BOND_BONDED) {
                        procon1Hint.setText(
                                "Paired. Press a button on the controller to connect it.");
                    }
                    refresh();
                }
            }
        };

        /**
         * Any add, remove or change rebuilds every entry, which keeps bounceByDevice in step with
         * the device list.
         */
        private final InputManager.InputDeviceListener devices = new InputManager.InputDeviceListener() {
            public void onInputDeviceAdded(final int id) { refresh(); }
            public void onInputDeviceRemoved(final int id) { refresh(); }
            public void onInputDeviceChanged(final int id) { refresh(); }
        };

        Panel(final Activity activity) {
            super(activity);
            owner = activity;
            ui = new Ui(activity);
            im = (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
            final BluetoothManager bm = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
            bt = bm == null ? null : bm.getAdapter();

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(sheet());
            // ColorDrawable(0) is fully transparent, so only the content's own background is
            // drawn.
            getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
            // Width is 90% of the display width in pixels, multiplied before dividing, and capped
            // at ui.dp(540). E.g. a 1080 px wide display gives 1080 * 9 / 10 = 972.
            getWindow().setLayout(
                    Math.min(activity.getResources().getDisplayMetrics().widthPixels * 9 / 10,
                            ui.dp(540)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            setCanceledOnTouchOutside(true);
            // Runs on every dismissal, including a touch outside or the back key, so cleanup does
            // not depend on the volume chord.
            setOnDismissListener(d -> {
                if (shown == Panel.this) shown = null;
                leave();
            });

            // Rebuild the lists whenever an input device is added, removed or changed.
            im.registerInputDeviceListener(devices, null);

            final IntentFilter f = new IntentFilter();
            f.addAction(BluetoothDevice.ACTION_FOUND);
            f.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            f.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            if (Build.VERSION.SDK_INT >= 33) {
                activity.registerReceiver(radio, f, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(radio, f);
            }
            // The first fill happens after both registrations, so a device change from then on
            // triggers another rebuild.
            refresh();
        }

        private View sheet() {
            // Every view that refresh(), the receiver and the buttons later update is created here
            // exactly once.
            final LinearLayout c = ui.column();
            c.setPadding(ui.dp(18), ui.dp(18), ui.dp(18), ui.dp(18));
            c.setBackground(Ui.round(Ui.BG, ui.dp(26)));

            final TextView heading = ui.text("Controllers", 20, Ui.TEXT);
            heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            c.addView(heading);
            c.addView(ui.text("Press both volume buttons again to close. A press on a controller "
                    + "makes its entry bounce.", 13, Ui.TEXT2));

            procon2Card = ui.card(c, "Procon 2 · Switch 2 Pro",
                    "Bluetooth LE, through the Procon2 Bridge app");
            procon2State = ui.pill("", Ui.TEXT2);
            procon2Card.addView(procon2State);
            procon2Hint = ui.text("", 13, Ui.TEXT2);
            ui.add(procon2Card, procon2Hint, 6);
            ui.add(procon2Card, ui.pair(
                    ui.filled("Start", v -> bridge(true)),
                    ui.tonal("Stop", v -> bridge(false))), 12);

            procon1Card = ui.card(c, "Procon 1 · Switch 1 Pro",
                    "Bluetooth Classic: searched for and paired here");
            procon1State = ui.pill("", Ui.TEXT2);
            procon1Card.addView(procon1State);
            procon1Hint = ui.text("Hold the sync button on the controller until its lights flash, "
                    + "then search.", 13, Ui.TEXT2);
            ui.add(procon1Card, procon1Hint, 6);
            ui.add(procon1Card, ui.filled("Search", v -> search()), 12);
            nearby = ui.column();
            ui.add(procon1Card, nearby, 6);

            final LinearLayout other = ui.card(c, "Other controllers",
                    "Any other game controller connected to this device");
            otherList = ui.column();
            other.addView(otherList);

            // The scroll view lets the column fit short screens while the window height stays
            // wrap-content.
            final ScrollView scroll = new ScrollView(owner);
            scroll.addView(c);
            return scroll;
        }

        /** Rebuild the device cards from the current InputDevice list. */
        private void refresh() {
            // The map is cleared first so removed devices stop bouncing; the fixed cards are
            // re-mapped below only while their devices are still present.
            bounceByDevice.clear();
            otherList.removeAllViews();

            String p2 = null, p1 = null;
            for (final int id : InputDevice.getDeviceIds()) {
                final InputDevice d = InputDevice.getDevice(id);
                // Skips virtual devices and any device whose sources match neither joystick nor
                // gamepad.
                if (d == null || d.isVirtual() || !isPad(d)) continue;
                // Vendor NINTENDO with product PRO2 goes to procon2Card, and with PRO1_PROXY or
                // PRO1_STOCK to procon1Card; anything else gets its own row. If two devices match
                // one card, the last name wins and both ids bounce that card.
                final boolean nintendo = d.getVendorId() == NINTENDO;
                if (nintendo && d.getProductId() == PRO2) {
                    p2 = d.getName();
                    bounceByDevice.put(id, procon2Card);
                } else if (nintendo && (d.getProductId() == PRO1_PROXY
                        || d.getProductId() == PRO1_STOCK)) {
                    p1 = d.getName();
                    bounceByDevice.put(id, procon1Card);
                } else {
                    final View row = padRow(d);
                    bounceByDevice.put(id, row);
                    ui.add(otherList, row, 8);
                }
            }
            // A placeholder line when no other pad is present.
            if (otherList.getChildCount() == 0) {
                otherList.addView(ui.text("None", 13, Ui.TEXT2));
            }

            if (p2 != null) ui.setPill(procon2State, "Connected", Ui.OK);
            else ui.setPill(procon2State, "Not connected", Ui.TEXT2);
            procon2Hint.setText(p2 == null
                    ? "Tap Start, then press a button on the controller." : p2);

            // Connected outranks paired: a bonded Classic device counts as "Paired, not connected"
            // only when no matching input device is present.
            if (p1 != null) {
                ui.setPill(procon1State, "Connected", Ui.OK);
            } else if (pairedProcon1()) {
                ui.setPill(procon1State, "Paired, not connected", Ui.WARN);
            } else {
                ui.setPill(procon1State, "Not paired", Ui.TEXT2);
            }
        }

        private View padRow(final InputDevice d) {
            final LinearLayout r = ui.row();
            r.setBackground(Ui.round(Ui.CARD_HI, ui.dp(14)));
            r.setPadding(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(12));
            final LinearLayout col = ui.column();
            col.addView(ui.text(d.getName(), 15, Ui.TEXT));
            // Prints the ids as four-digit lowercase hex in the root locale; e.g. vendor 0x1234
            // and product 0xab give 1234:00ab.
            col.addView(ui.text(String.format(java.util.Locale.ROOT, "%04x:%04x · connected",
                    d.getVendorId(), d.getProductId()), 12, Ui.TEXT2));
            // Zero width with weight 1 lets the text column take the row's free width.
            r.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            return r;
        }

        @Override
        public boolean dispatchKeyEvent(final KeyEvent e) {
            // Stay closable while open.
            if (onKey(owner, e)) return true;
            // Only first presses from pad sources bounce, so auto-repeats and releases do not. The
            // event still goes to super, so normal dialog key handling such as back-to-dismiss
            // keeps working.
            if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0
                    && fromPad(e.getSource())) {
                pressed(e.getDeviceId());
            }
            return super.dispatchKeyEvent(e);
        }

        /** The hat and triggers arrive as axes rather than key events, so bounce on their newly
         *  pressed edges. */
        @Override
        public boolean dispatchGenericMotionEvent(final MotionEvent e) {
            // Only joystick sources are read. A hat value beyond ±0.5 or a trigger above 0.5
            // counts as pressed, each with its own bit.
            if ((e.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
                final float hx = e.getAxisValue(MotionEvent.AXIS_HAT_X);
                final float hy = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
                int mask = 0;
                if (hx < -0.5f) mask |= 1;          // left
                if (hx > 0.5f) mask |= 2;           // right
                if (hy < -0.5f) mask |= 4;          // up
                if (hy > 0.5f) mask |= 8;           // down
                if (e.getAxisValue(MotionEvent.AXIS_LTRIGGER) > 0.5f) mask |= 16;
                if (e.getAxisValue(MotionEvent.AXIS_RTRIGGER) > 0.5f) mask |= 32;

                final int dev = e.getDeviceId();
                // fresh keeps the bits set now that were clear in this device's previous event;
                // held.get returns 0 for a device not seen yet. E.g. previous mask 4, now 20:
                // fresh = 20 & ~4 = 16, so it bounces, and a following event still at 20 gives 0.
                final int fresh = mask & ~held.get(dev);
                held.put(dev, mask);
                if (fresh != 0) pressed(dev);
            }
            return super.dispatchGenericMotionEvent(e);
        }

        /**
         * Ids missing from the map, such as devices skipped in refresh(), do nothing.
         */
        private void pressed(final int deviceId) {
            final View card = bounceByDevice.get(deviceId);
            if (card != null) bounce(card);
        }

        private void bridge(final boolean start) {
            // An explicit component targets the bridge service directly, and the action selects
            // start or stop.
            final Intent i = new Intent(start ? BRIDGE_START : BRIDGE_STOP)
                    .setComponent(new ComponentName(BRIDGE_PKG, BRIDGE_SERVICE));
            ComponentName run = null;
            try {
                // Returns null when no matching service exists; a thrown RuntimeException is
                // reported the same way.
                run = owner.startForegroundService(i);
            } catch (final RuntimeException ignored) {
                // Treated as not installed.
            }
            procon2Hint.setText(run == null
                    ? "The Procon2 Bridge app is not installed."
                    : start ? "Starting. Press a button on the controller." : "Bridge stopped.");
        }

        /**
         * Checks run in order: permissions, adapter, then enabled. Each failure sets a hint and
         * returns, so the user taps Search again, and discovery starts only when all three pass.
         */
        private void search() {
            final String[] needed = missingPermissions();
            if (needed.length > 0) {
                owner.requestPermissions(needed, REQ_BT);
                procon1Hint.setText("Allow Bluetooth for the panel, then tap Search again.");
                return;
            }
            if (bt == null) {
                procon1Hint.setText("This device has no Bluetooth.");
                return;
            }
            if (!bt.isEnabled()) {
                owner.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                procon1Hint.setText("Turn Bluetooth on, then tap Search again.");
                return;
            }
            // Resetting found and nearby lets a device from an earlier search be listed again.
            // Resetting bonding lets this search's finished broadcast set the hint.
            found.clear();
            bonding = false;
            nearby.removeAllViews();
            // Cancels any discovery still running before starting a new one.
            stopSearch();
            final boolean started = bt.startDiscovery();
            procon1Hint.setText(started
                    ? "Searching. Hold the sync button on the Switch 1 Pro until its lights flash."
                    : "The search could not start. Try again.");
        }

        @SuppressLint("MissingPermission") // checked in search() before this can be reached
        private void addFound(final BluetoothDevice d, final String name) {
            // HashSet.add returns false for an address already listed, so a repeat report adds no
            // second button.
            if (!found.add(d.getAddress())) return;
            final Button b = ui.tonal("Pair " + name + " · " + d.getAddress(),
                    v -> pair(d));
            ui.add(nearby, b, 8);
        }

        @SuppressLint("MissingPermission")
        private void pair(final BluetoothDevice d) {
            // Discovery is cancelled before bonding. Its finished broadcast is delivered later on
            // the main thread, after bonding has been set here.
            stopSearch();
            try {
                final boolean ok = d.createBond();
                bonding = ok;
                procon1Hint.setText(ok
                        ? "Pairing. Accept on the phone if it asks."
                        : "Pairing could not start.");
            } catch (final SecurityException e) {
                procon1Hint.setText("Allow Bluetooth for the panel, then try again.");
            }
        }

        @SuppressLint("MissingPermission")
        private boolean pairedProcon1() {
            if (bt == null) return false;
            try {
                for (final BluetoothDevice d : bt.getBondedDevices()) {
                    final String n = d.getName();
                    if (n != null && n.startsWith(PRO1_NAME)
                            && d.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
                        return true;
                    }
                }
            } catch (final SecurityException ignored) {
            }
            return false;
        }

        private String[] missingPermissions() {
            final String[] want;
            // API 31 and later need BLUETOOTH_SCAN and BLUETOOTH_CONNECT, while earlier releases
            // need fine location for discovery.
            if (Build.VERSION.SDK_INT >= 31) {
                want = new String[] {
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT,
                };
            } else {
                want = new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
            }
            final ArrayList<String> missing = new ArrayList<>();
            for (final String p : want) {
                if (owner.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(p);
                }
            }
            // Returns only the permissions not yet granted, and an empty array when all are
            // granted.
            return missing.toArray(new String[0]);
        }

        @SuppressLint("MissingPermission")
        private void stopSearch() {
            // Does nothing without an adapter; a missing permission is swallowed, so callers need
            // no check of their own.
            if (bt == null) return;
            try {
                bt.cancelDiscovery();
            } catch (final SecurityException ignored) {
            }
        }

        /**
         * Undoes the constructor's registrations. unregisterReceiver throws
         * IllegalArgumentException for a receiver that is not registered, and that exception is
         * ignored.
         */
        private void leave() {
            im.unregisterInputDeviceListener(devices);
            try {
                owner.unregisterReceiver(radio);
            } catch (final IllegalArgumentException ignored) {
            }
            stopSearch();
        }

        /** Whether a key event came from a joystick, gamepad or d-pad source. */
        private static boolean fromPad(final int source) {
            // Unlike isPad, this also accepts d-pad sources, since it tests where a key event came
            // from.
            return (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                    || (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (source & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD;
        }
    }

    /** True if a device reports itself as a joystick or a gamepad. */
    static boolean isPad(final InputDevice d) {
        // Compares whole masks, since each SOURCE constant combines a class bit with a device bit;
        // a source that shares only the class bit, such as a keyboard, does not match.
        final int s = d.getSources();
        return (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                || (s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
    }

    /** A light bounce so a press is visible on the controller's own card. */
    static void bounce(final View view) {
        // Cancelling first lets a new press restart the bounce from the current scale. The view
        // shrinks to 93% in 70 ms, then returns to full size over 340 ms with an overshoot past 1.
        view.animate().cancel();
        view.animate().scaleX(0.93f).scaleY(0.93f).setDuration(70)
                .withEndAction(() -> view.animate().scaleX(1f).scaleY(1f).setDuration(340)
                        .setInterpolator(new OvershootInterpolator(3f)).start())
                .start();
    }

    /** Name prefix of a Switch 1 Pro over Bluetooth Classic. */
    static final String PRO1_NAME = "Pro Controller";

    /** Request code for the Bluetooth permissions. */
    static final int REQ_BT = 9;

    /** The Procon2 Bridge app's service, which the panel starts and stops. */
    static final String BRIDGE_PKG = "com.procon2droid.gatt";
    /**
     * The service name and both actions are all built from the package name.
     */
    static final String BRIDGE_SERVICE = BRIDGE_PKG + ".BridgeService";
    static final String BRIDGE_START = BRIDGE_PKG + ".START";
    static final String BRIDGE_STOP = BRIDGE_PKG + ".STOP";

    /** Product ids under which a Procon 1 shows up. */
    static final int PRO1_PROXY = 0x2098;
    /**
     * The second of the two product ids that refresh() routes to procon1Card.
     */
    static final int PRO1_STOCK = 0x2009;
}

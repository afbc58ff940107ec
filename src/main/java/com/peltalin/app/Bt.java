package com.peltalin.app;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

// Bluetooth RFCOMM sync between two Android devices. Both phones derive the
// service UUID from the same numeric code; one side listens on it, the other
// connects to it. Messages travel as frames: magic, length, UTF-8 JSON.
final class Bt {

  interface Out { void js(String json); }

  // Frame header marker and the largest payload accepted in either direction.
  static final int MAGIC = 1497451825;
  static final int MAX = 2097152;
  // One thread writes every frame, so the peer gets messages in the order send() took them.
  private static final ExecutorService SENDER = Executors.newSingleThreadExecutor(r -> new Thread(r, "bt-send"));

  // Request codes for the Activity's permission and activity results, routed back
  // through onPermission() and onResult().
  static final int REQ_PERM = 7301;
  static final int REQ_ON = 7302;       // turning the adapter on
  static final int REQ_DISC = 7303;     // making this device discoverable

  private final Activity activity;
  private final Out out;
  private final BluetoothAdapter adapter;

  private volatile int gen;                // bumped by stop(); guards against a stale callback acting
  private volatile BluetoothServerSocket server;
  private volatile BluetoothSocket sock;
  private volatile DataOutputStream dos;
  private String action = "";              // "listen" | "join" | "connect"
  private String code = "";
  private String addr = "";
  private boolean visible;
  private boolean asked;
  private BroadcastReceiver receiver;

  Bt(Activity a, Out out) {
    this.activity = a;
    this.out = out;
    BluetoothAdapter ga;
    try { ga = BluetoothAdapter.getDefaultAdapter(); } catch (Exception e) { ga = null; }
    this.adapter = ga; // null when the device has no Bluetooth
  }

  // Both sides compute the same service UUID from the code, so the code itself is
  // never sent over the air.
  static UUID uuidFor(String code) {
    return UUID.nameUUIDFromBytes(("peltalin-sync-" + code).getBytes(StandardCharsets.UTF_8));
  }

  private void emit(String t, String... kv) {
    try {
      JSONObject o = new JSONObject().put("t", t);
      for (int i = 0; i + 1 < kv.length; i += 2) o.put(kv[i], kv[i + 1]);
      out.js(o.toString());
    } catch (Exception ignored) {}
  }

  private String[] missing() {
    List<String> need = new ArrayList<>();
    if (Build.VERSION.SDK_INT >= 31) {
      need.add(Manifest.permission.BLUETOOTH_CONNECT);
      need.add(Manifest.permission.BLUETOOTH_SCAN);
      if (visible) need.add(Manifest.permission.BLUETOOTH_ADVERTISE);
    } else if ("join".equals(action)) {
      // Before Android 12, discovery needs location access.
      need.add(Manifest.permission.ACCESS_FINE_LOCATION);
    }
    List<String> miss = new ArrayList<>();
    for (String p : need) if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) miss.add(p);
    return miss.toArray(new String[0]);
  }

  String state() {
    try {
      return new JSONObject()
          .put("has", adapter != null)
          .put("on", adapter != null && adapter.isEnabled())
          .put("live", sock != null && dos != null)
          .toString();
    } catch (Exception e) { return "{}"; }
  }

  // "Listen": advertise the service for this code and wait for the other phone to
  // connect. visible asks the OS to make this device discoverable too.
  void listen(String c, boolean visible) {
    start("listen", c, "", visible);
  }

  // "Join": discover nearby devices, add the bonded ones, and try the code's
  // service on each of them in turn.
  void join(String c) {
    start("join", c, "", false);
  }

  // "Connect": try the code's service on one device given by its address.
  void connect(String a, String c) {
    start("connect", c, a, false);
  }

  private void start(String act, String c, String a, boolean vis) {
    stop();
    action = act;
    code = c == null ? "" : c.replaceAll("[^0-9]", "");
    addr = a == null ? "" : a;
    visible = vis;
    asked = false;
    if (code.length() < 4) { emit("state", "s", "fail", "m", "code"); return; }
    go();
  }

  private void go() {
    if (adapter == null) { emit("state", "s", "none"); return; }
    String[] miss = missing();
    if (miss.length > 0 && !asked) {
      asked = true;
      activity.requestPermissions(miss, REQ_PERM);
      return;
    }
    if (miss.length > 0 && (Build.VERSION.SDK_INT >= 31 || "join".equals(action))) {
      // Already asked once and the permissions are still missing.
      emit("state", "s", "perm");
      return;
    }
    if (!adapter.isEnabled()) {
      try {
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQ_ON);
      } catch (Exception e) { emit("state", "s", "off"); }
      return;
    }
    if ("listen".equals(action)) doListen();
    else if ("join".equals(action)) doJoin();
    else if ("connect".equals(action)) doConnect();
  }

  void onPermission() { if (!action.isEmpty()) go(); }

  boolean onResult(int req) {
    if (req == REQ_ON) {
      if (adapter != null && adapter.isEnabled()) go(); else emit("state", "s", "off");
      return true;
    }
    if (req == REQ_DISC) return true; // discoverable request — handled by the OS; nothing to do
    return false;
  }

  private void doListen() {
    final int g = gen;
    if (visible) {
      try {
        Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        i.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
        activity.startActivityForResult(i, REQ_DISC);
      } catch (Exception ignored) {}
    }
    final UUID uuid = uuidFor(code);
    new Thread(() -> {
      BluetoothServerSocket ss = null;
      try {
        // Secure: the OS pairs the two phones and encrypts the link; peers match by the code's UUID.
        ss = adapter.listenUsingRfcommWithServiceRecord("PeltaLinSync", uuid);
        server = ss;
        String me = "";
        try { me = adapter.getName(); } catch (Exception ignored) {}
        emit("state", "s", "wait", "code", code, "name", me == null ? "" : me);
        BluetoothSocket s = ss.accept(visible ? 300000 : 3600000); // 5 min when discoverable, otherwise an hour
        if (g != gen) { close(s); return; }
        live(s, g); // blocks for this round's lifetime, then returns
      } catch (IOException e) {
        if (g == gen) emit("state", "s", "fail", "m", "timeout");
      } catch (SecurityException e) {
        emit("state", "s", "perm");
      } finally {
        close(ss);
        if (server == ss) server = null;
      }
    }, "bt-listen").start();
  }

  // Collects the bonded devices plus any found by discovery, then tries each one.
  private void doJoin() {
    final int g = gen;
    final Map<String, BluetoothDevice> found = new LinkedHashMap<>();
    try {
      for (BluetoothDevice d : adapter.getBondedDevices()) found.put(d.getAddress(), d);
    } catch (SecurityException e) { emit("state", "s", "perm"); return; }
    receiver = new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent i) {
        String act = i.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(act)) {
          BluetoothDevice d = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
          if (d != null) synchronized (found) { found.put(d.getAddress(), d); }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(act)) {
          unregister();
          final List<BluetoothDevice> list;
          synchronized (found) { list = new ArrayList<>(found.values()); }
          new Thread(() -> tryAll(list, g), "bt-join").start();
        }
      }
    };
    IntentFilter f = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    f.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    activity.registerReceiver(receiver, f);
    try {
      if (!adapter.startDiscovery()) throw new SecurityException(); // couldn't even start — fall through to the bonded list right away
      emit("state", "s", "search");
    } catch (SecurityException e) {
      unregister();
      // Discovery unavailable: try the bonded devices only.
      final List<BluetoothDevice> list;
      synchronized (found) { list = new ArrayList<>(found.values()); }
      new Thread(() -> tryAll(list, g), "bt-join").start();
    }
  }

  // Tries the code's service on each device in turn until one connects.
  private void tryAll(List<BluetoothDevice> devices, int g) {
    UUID uuid = uuidFor(code);
    for (BluetoothDevice d : devices) {
      if (g != gen) return;
      emit("state", "s", "try", "name", name(d));
      BluetoothSocket s = null;
      try {
        s = d.createRfcommSocketToServiceRecord(uuid);
        sock = s;
        s.connect();
        live(s, g);
        return;
      } catch (IOException | SecurityException e) {
        close(s);
        if (sock == s) sock = null;
      }
    }
    if (g == gen) emit("state", "s", "notfound");
  }

  // A single connect attempt to the device at addr.
  private void doConnect() {
    final int g = gen;
    final String a = addr;
    new Thread(() -> {
      BluetoothSocket s = null;
      try {
        BluetoothDevice d = adapter.getRemoteDevice(a);
        emit("state", "s", "try", "name", name(d));
        s = d.createRfcommSocketToServiceRecord(uuidFor(code));
        sock = s;
        s.connect();
        live(s, g);
      } catch (IOException | SecurityException | IllegalArgumentException e) {
        close(s);
        if (sock == s) sock = null;
        if (g == gen) emit("state", "s", "away");
      }
    }, "bt-connect").start();
  }

  // Both roles end up here once connected: reads framed messages until the round
  // is stopped or the stream fails.
  private void live(BluetoothSocket s, int g) throws IOException {
    sock = s;
    DataInputStream dis = new DataInputStream(s.getInputStream());
    dos = new DataOutputStream(s.getOutputStream());
    emit("state", "s", "live", "name", name(s.getRemoteDevice()), "addr", s.getRemoteDevice().getAddress());
    try {
      while (g == gen) {
        int magic = dis.readInt();
        if (magic != MAGIC) throw new IOException("not ours");
        int len = dis.readInt();
        if (len < 0 || len > MAX) throw new IOException("too big");
        byte[] b = new byte[len];
        dis.readFully(b);
        emit("msg", "data", new String(b, StandardCharsets.UTF_8));
      }
    } catch (IOException e) {
      if (g == gen) emit("state", "s", "lost"); // bad frame or the stream ended
    } finally {
      dos = null;
      close(s);
      if (sock == s) sock = null;
    }
  }

  boolean send(String json) {
    DataOutputStream d = dos;
    if (d == null || json == null) return false;
    byte[] b = json.getBytes(StandardCharsets.UTF_8);
    if (b.length > MAX) return false; // the other side would reject it anyway
    SENDER.execute(() -> {
      try {
        synchronized (d) { d.writeInt(MAGIC); d.writeInt(b.length); d.write(b); d.flush(); }
      } catch (IOException e) { close(sock); } // the read side sees this too and reports "lost" the normal way
    });
    return true;
  }

  private static String name(BluetoothDevice d) {
    try { String n = d.getName(); return n == null || n.isEmpty() ? d.getAddress() : n; }
    catch (Exception e) { return ""; }
  }

  private static void close(Closeable c) {
    if (c == null) return;
    try { c.close(); } catch (Exception ignored) {}
  }

  private void unregister() {
    if (receiver == null) return;
    try { activity.unregisterReceiver(receiver); } catch (Exception ignored) {}
    receiver = null;
  }

  void stop() {
    gen++;
    unregister();
    try { if (adapter != null) adapter.cancelDiscovery(); } catch (Exception ignored) {}
    close(server); server = null;
    close(sock); sock = null;
    dos = null;
    action = "";
  }
}

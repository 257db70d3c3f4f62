/*
 * Exposes Bluetooth printing to JavaScript as a Weex module whose results come back as JSON
 * objects carrying an "event" key. init must run first, because it creates mClient, which every
 * other method uses, and stores mCallback for the permission result. connect, test and print all
 * go through makeSureConnected, which waits on a background thread for a settled connection state
 * and retries failed connects up to five attempts. test and print then probe every characteristic
 * with testChannel. print writes the comma-separated byte string, in 20-byte chunks, to the first
 * characteristic that accepts a probe. scan reports each device found, then how the search ended.
 */
package io.dcloud.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.beacon.Beacon;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.inuker.bluetooth.library.utils.BluetoothLog;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.UUID;

public class BluetoothPrint extends WXModule {
    private static final String TAG = "FUWAIKA";
    /**
     * Created only in init, so calling scan or any connecting method before init finds it null.
     */
    private BluetoothClient mClient;
    /**
     * Callback from init; onRequestPermissionsResult reports the location permission outcome
     * through it.
     */
    private JSCallback mCallback;
    private Context mContext;

    /**
     * Consecutive failed connects, shared by every makeSureConnected call on this module and
     * changed from library callbacks; reset to 0 on success or when giving up.
     */
    private int retries = 0;

    /**
     * 初始化蓝牙打印
     *
     * @param options  配置
     * @param callback 回调
     */
    @JSMethod(uiThread = true)
    public void init(JSONObject options, JSCallback callback) {
        mCallback = callback;
        // The client is built on the application context, but the permission request below casts
        // getContext() to Activity, so that context must be an Activity.
        mContext = mWXSDKInstance.getContext().getApplicationContext();
        mClient = new BluetoothClient(mContext);

        //申请位置权限
        ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION
        }, 10000);
    }

    /**
     * 打印
     *
     * @param options JSONObject
     * @param callback 回调
     */
    @JSMethod(uiThread = true)
    public void print(JSONObject options, JSCallback callback) {
        final String mac = options.getString("address");
        makeSureConnected(mac, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                // Any non-zero code is a failure that remains after makeSureConnected has used up
                // its retries.
                if (code != 0) {
                    callbackEvent(callback, "ACTION_BLE_UNCONNECTED");
                } else {
                    // write probes the channels first, then sends each chunk with this response,
                    // so ACTION_BLE_CODE arrives once per chunk with that chunk's result code.
                    write(options.getString("address"), options.getString("bytes"), data, new BleWriteResponse() {
                        @Override
                        public void onResponse(int code) {
                            synchronized (BluetoothPrint.class) {
                                JSONObject object = new JSONObject();
                                object.put("event", "ACTION_BLE_CODE");
                                object.put("code", code);
                                callback.invokeAndKeepAlive(object);
                            }
                        }
                    });
                    // Sent once write has been called, whatever the chunk writes later report.
                    callbackEvent(callback, "ACTION_BLE_PRINTED");
                }
            }
        });
    }

    /**
     * 扫描蓝牙设备
     *
     * @param options  配置
     * @param callback 回调
     */
    @JSMethod(uiThread = true)
    public void scan(JSONObject options, JSCallback callback) {
        // Search phases run in the order added: LE, classic, then LE again, with durations in
        // milliseconds.
        SearchRequest request = new SearchRequest.Builder()
                .searchBluetoothLeDevice(3000, 3)
                .searchBluetoothClassicDevice(5000).searchBluetoothLeDevice(2000).build();

        mClient.search(request, new SearchResponse() {
            @Override
            public void onSearchStarted() {
            }

            @Override
            public void onDeviceFounded(SearchResult result) {
                // The parsed beacon is only used for the log line below.
                Beacon beacon = new Beacon(result.scanRecord);
                BluetoothLog.v(String.format("beacon for %s\n%s", result.getAddress(), beacon.toString()));

                // The class lock keeps events from different threads from being sent at the same
                // time.
                synchronized (BluetoothPrint.class) {
                    JSONObject object = new JSONObject();
                    object.put("event", "ACTION_BLE_FOUNDED");
                    object.put("name", result.getName());
                    object.put("address", result.getAddress());
                    callback.invokeAndKeepAlive(object);
                }
            }

            @Override
            public void onSearchStopped() {
                // Stopped and canceled are reported as separate events, so JS can tell a finished
                // search from a canceled one.
                callbackEvent(callback, "ACTION_BLE_STOPPED");
            }

            @Override
            public void onSearchCanceled() {
                callbackEvent(callback, "ACTION_BLE_CANCELED");
            }
        });
    }

    /**
     * 测试
     */
    @JSMethod(uiThread = true)
    public void test(JSONObject options, JSCallback callback) {
        // Connects, then reports which service and characteristic first accepted the probe byte.
        makeSureConnected(options.getString("address"), new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                if (code != 0) {
                    callbackEvent(callback, "ACTION_BLE_UNCONNECTED");
                } else {
                    //测试通道
                    testChannel(options.getString("address"), data, new ServiceFounded() {
                        @Override
                        public void onResponse(boolean found, UUID service, UUID character) {
                            JSONObject object = new JSONObject();
                            object.put("event", "ACTION_BLE_TEST");
                            object.put("found", found);
                            // Both UUIDs are null when found is false.
                            object.put("service", service != null ? service.toString() : null);
                            object.put("character", character != null ? character.toString() : null);
                            callback.invokeAndKeepAlive(object);
                        }
                    });
                }
            }
        });

    }

    /**
     * 连接设备
     *
     * @param options  配置
     * @param callback 回调
     */
    @JSMethod(uiThread = true)
    public void connect(JSONObject options, JSCallback callback) {
        // Only the outcome is reported; the returned profile is not kept.
        makeSureConnected(options.getString("address"), new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                if (code == 0) {
                    callbackEvent(callback, "ACTION_BLE_CONNECTED");
                } else {
                    callbackEvent(callback, "ACTION_BLE_UNCONNECTED");
                }
            }
        });
    }

    /**
     * If no characteristic accepts the probe, nothing is written and resp is never called.
     */
    private void write(final String mac, String commands, BleGattProfile profile,
                       final BleWriteResponse resp) {
        testChannel(mac, profile, new ServiceFounded() {
            @Override
            public void onResponse(boolean found, UUID matchedService, UUID matchedCharacter) {
                if (!found) {
                    return;
                }
                Log.i(TAG, "Match service: " + matchedService + ", match character:" + matchedCharacter);
                // Each 20-byte row is a separate write, so 45 values give three writes, the last
                // padded with 25 zeros.
                for (byte[] bytes : chunkString(commands)) {
                    mClient.write(mac, matchedService, matchedCharacter, bytes, resp);
                }
            }
        });
    }

    /**
     * Parses a comma-separated list of decimal byte values into rows of 20 bytes. The row count is
     * length/20 rounded up, so 45 values give 3 rows. Slots that are never filled stay 0 and are
     * sent as well.
     */
    private byte[][] chunkString(String command) {
        // An empty command still splits into one empty entry, which makes parseInt throw.
        String[] results = command.split(",");
        int mtu = 20;
        byte[][] bytes = new byte[(int) Math.ceil(results.length / (double) mtu)][mtu];
        //按照mtu分割成数组
        for (int i = 0; i < results.length; i++) {
            // The int value is cast to a byte, so 255 is stored as -1. Spaces around it are ignored,
            // and a non-numeric entry throws NumberFormatException.
            bytes[i / mtu][i % mtu] = (byte) Integer.parseInt(results[i].trim());
        }
        return bytes;
    }

    /**
     * invokeAndKeepAlive lets the same JS callback receive more events later; the class-wide lock
     * serializes sends from library and worker threads.
     */
    private void callbackEvent(JSCallback callback, String event) {
        synchronized (BluetoothPrint.class) {
            JSONObject object = new JSONObject();
            object.put("event", event);
            callback.invokeAndKeepAlive(object);
        }
    }

    /**
     * Writes a single 0x00 byte to every characteristic of every service. The first one that
     * answers with code 0 is reported. Later successes are ignored because of found[0]. Not-found
     * is reported once every probe has answered with a failure.
     */
    private void testChannel(final String mac, BleGattProfile profile, final ServiceFounded serviceFounded) {
        // One-element arrays let the anonymous callbacks below change these values.
        final boolean[] found = {false};
        // Probes are counted before any write so pending starts at the full total, and an early
        // failure cannot bring it to zero too soon.
        int probes = 0;
        for (BleGattService service : profile.getServices()) {
            probes += service.getCharacters().size();
        }
        // Counts the probes whose answer has not arrived yet.
        final int[] pending = {probes};
        for (final BleGattService service : profile.getServices()) {
            Log.v(TAG, String.format("Service: %s", service.getUUID()));

            for (final BleGattCharacter character : service.getCharacters()) {
                Log.v(TAG, String.format("  Characteristic: %s", character.getUuid()));
                // The probe sends one 0x00 byte to each characteristic, so the device does receive
                // it.
                mClient.writeNoRsp(mac, service.getUUID(), character.getUuid(), new byte[]{0x00}, new BleWriteResponse() {
                    @Override
                    public void onResponse(int code) {
                        // After a success, every later answer is dropped, including failures, so
                        // not-found cannot follow found.
                        if (found[0]) return;
                        if (code == 0) {
                            found[0] = true;
                            serviceFounded.onResponse(true, service.getUUID(), character.getUuid());
                        } else if (--pending[0] == 0) {
                            serviceFounded.onResponse(false, null, null);
                        }
                    }
                });
            }
        }

        // With no characteristics, no probe answers will arrive, so not-found is reported here
        // directly.
        if (probes == 0) {
            serviceFounded.onResponse(false, null, null);
        }
    }

    /**
     * service and character are null when success is false.
     */
    private interface ServiceFounded {
        void onResponse(boolean success, UUID service, UUID character);
    }

    /**
     * Runs on a new thread because the loop sleeps. The thread waits until the device is connected
     * or disconnected, calling disconnect between checks, and only then calls connect.
     */
    private void makeSureConnected(final String mac, final BleConnectResponse resp) {
        new Thread() {
            @Override
            public void run() { //在后台线程等待连接状态并连接
                while (true) {
                    // Any other state, such as connecting or disconnecting, leads to a disconnect
                    // and a 500 ms wait before checking again; exceptions are ignored and the loop
                    // goes on.
                    int connectStatus = mClient.getConnectStatus(mac);
                    if (connectStatus == BluetoothProfile.STATE_CONNECTED
                            || connectStatus == BluetoothProfile.STATE_DISCONNECTED) {
                        // An already connected device also leaves the loop, and connect is still
                        // called on it.
                        break;
                    } else {
                        try {
                            mClient.disconnect(mac);
                            Thread.sleep(500);
                        } catch (Exception e) {
                        }
                    }
                }

                Log.i(TAG, "尝试连接:" + (retries + 1));
                mClient.connect(mac, new BleConnectResponse() {
                    @Override
                    public void onResponse(int code, BleGattProfile profile) {
                        Log.i(TAG, "code:" + code);
                        if (code == 0) {
                            Log.i(TAG, "连接成功");
                            // Reset so the next call starts its own count of five attempts.
                            retries = 0;
                            resp.onResponse(code, profile);
                        }

                        if (code != 0) {
                            // The check uses the value before the increment. Failures at counts 0
                            // to 3 retry, and the fifth consecutive failure gives up with its code,
                            // so there are at most 5 attempts.
                            if (retries++ > 3) {
                                Log.i(TAG, "连接失败，超过最大重试次数");
                                retries = 0;
                                resp.onResponse(code, profile);
                                return;
                            }
                            Log.i(TAG, "连接失败重试");
                            // The retry starts a new thread that waits for a settled state again,
                            // while retries keeps its count because it is a field.
                            makeSureConnected(mac, resp);
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 10000) {
            // Only the first result is checked, matching the single permission requested; an empty
            // result array counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callbackEvent(mCallback, "USER_PERMISSION_GRANTED");
            } else {
                callbackEvent(mCallback, "USER_PERMISSION_DENIED");
            }
        }
    }
}

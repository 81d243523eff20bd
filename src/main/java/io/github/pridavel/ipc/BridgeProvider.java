/*
 * Serves the bridge methods through ContentProvider.call, backed by a LocalStore built from the
 * provider's Context. Each call reads the wall-clock time once, dispatches on the method name and
 * answers with a Bundle encoded by BridgeContract; the intercept and session methods reply with
 * the resulting daily usage. Query, insert, update, delete and getType return null or 0 without
 * touching the store.
 */
package io.github.pridavel.ipc;

import kotlin.jvm.internal.Intrinsics;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import kotlin.LazyKt;

import io.github.pridavel.DelegatingSupplier;
import io.github.pridavel.core.model.HeartbeatInfo;
import io.github.pridavel.core.model.TimerSnapshot;

import kotlin.Lazy;

public final class BridgeProvider extends ContentProvider {

    private final Lazy storeLazy = LazyKt.lazy(new DelegatingSupplier(this, 1));

    /**
     * Returns null while the provider has no Context, and call() then answers null for every
     * method.
     */
    private static final LocalStore createStore(BridgeProvider provider) {
        Context context = provider.getContext();
        if (context != null) {
            return new LocalStore(context);
        }
        return null;
    }

    public static LocalStore buildStore(BridgeProvider provider) {
        return createStore(provider);
    }

    private final LocalStore getStore() {
        return (LocalStore) this.storeLazy.getValue();
    }

    /**
     * No setup here; call() obtains the store through getStore.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Intrinsics.checkNotNullParameter(method, "method");
        LocalStore store = getStore();
        if (store == null) {
            return null;
        }
        // Read once per call, so the usage day and the fallback timestamps for settle and
        // heartbeat all use the same instant.
        long currentTimeMillis = System.currentTimeMillis();
        switch (method) {
            case BridgeContract.METHOD_GET_VERSION:
                Bundle bundle = new Bundle();
                bundle.putLong(BridgeContract.KEY_CONFIG_VERSION, store.readConfigVersion());
                return bundle;
            case BridgeContract.METHOD_GET_CONFIG:
                return BridgeContract.INSTANCE.configToBundle(store.readConfig());
            case BridgeContract.METHOD_GET_TODAY_USAGE:
                return BridgeContract.INSTANCE.usageToBundle(store.readTodayUsage(currentTimeMillis));
            case BridgeContract.METHOD_REPORT_INTERCEPT:
                return BridgeContract.INSTANCE.usageToBundle(store.recordIntercept(currentTimeMillis));
            case BridgeContract.METHOD_REPORT_SESSION_START:
                // Without extras no session is recorded and the reply is just today's usage, the
                // same as getTodayUsage.
                TimerSnapshot snapshot = extras != null ? BridgeContract.INSTANCE.bundleToTimer(extras) : null;
                if (snapshot != null) {
                    return BridgeContract.INSTANCE.usageToBundle(store.recordSessionStart(currentTimeMillis, snapshot));
                }
                return BridgeContract.INSTANCE.usageToBundle(store.readTodayUsage(currentTimeMillis));
            case BridgeContract.METHOD_REPORT_SESSION_SETTLE:
                // Settle without extras records nothing and replies with Bundle.EMPTY instead of a
                // usage Bundle.
                if (extras == null) {
                    return Bundle.EMPTY;
                }
                // Missing fields take defaults: start time becomes now, planned and actual minutes
                // 0, ended-early false, and the snapshot is decoded from the same extras.
                return BridgeContract.INSTANCE.usageToBundle(store.recordSessionSettle(
                        currentTimeMillis,
                        extras.getLong(BridgeContract.KEY_STARTED_WALL_MS, currentTimeMillis),
                        extras.getInt(BridgeContract.KEY_PLANNED_MIN, 0),
                        extras.getInt(BridgeContract.KEY_ACTUAL_MIN, 0),
                        extras.getBoolean(BridgeContract.KEY_ENDED_EARLY, false),
                        BridgeContract.INSTANCE.bundleToTimer(extras)
                ));
            case BridgeContract.METHOD_REPORT_HEARTBEAT:
                // A heartbeat is stored only when extras exist; missing fields become an empty
                // name, version 0, now and pid 0, and the reply is Bundle.EMPTY either way.
                if (extras != null) {
                    String versionName = extras.getString(BridgeContract.KEY_HOST_VERSION_NAME, "");
                    HeartbeatInfo info = new HeartbeatInfo(
                            versionName != null ? versionName : "",
                            extras.getLong(BridgeContract.KEY_HOST_VERSION_CODE, 0L),
                            extras.getLong(BridgeContract.KEY_TIMESTAMP_MS, currentTimeMillis),
                            extras.getInt(BridgeContract.KEY_HOST_PID, 0)
                    );
                    store.recordHeartbeat(info);
                }
                return Bundle.EMPTY;
            // Unknown method names get null, the same reply as when no store exists, so a caller
            // cannot tell the two apart.
            default:
                return null;
        }
    }

    /**
     * Table-style access is not served; these overrides return null or 0 regardless of their
     * arguments.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return null;
    }

    @Override
    public String getType(Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return 0;
    }
}

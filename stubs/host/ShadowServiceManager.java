package host;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device's service manager, which Robolectric leaves out (it only records
 * startService and bindService). As on Android for a targetSdk 19 app, an implicit intent is
 * resolved through the manifest's intent-filters; startService creates the real service and runs
 * onStartCommand, bindService creates it when needed and hands the binder of onBind to
 * onServiceConnected, and stopService/unbindService end it once nothing keeps it. Every
 * life-cycle call runs later on the main thread of the service's process (the main looper, or a
 * thread of its own for a service the manifest puts in another process), never inside the caller;
 * a client in another process gets the binder as a proxy. Running services are reported through
 * ActivityManager.getRunningServices. It also installs the device's security providers
 * (HostSecurity) and maps the device path of the app's files to this machine.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowServiceManager extends ShadowContextImpl {

    private static final class Record {
        Service service;
        IBinder binder;
        String process;
        boolean started;
        int startId;
        final List<ServiceConnection> connections = new ArrayList<ServiceConnection>();
        final Map<ServiceConnection, String> clients = new LinkedHashMap<ServiceConnection, String>();
    }

    private static final Map<ComponentName, Record> sServices = new LinkedHashMap<ComponentName, Record>();

    private static final Map<String, HandlerThread> sProcesses = new LinkedHashMap<String, HandlerThread>();

    /** The device path of the app's files, which the code names directly. */
    public static final File FILES_DIR = new File("/data/data/com.zalvidor.mvpn/files");

    static {
        HostSecurity.install();
    }

    public static synchronized void resetServices() {
        // The app's files dir exists from installation on, empty on a fresh device.
        deleteTree(FILES_DIR);
        FILES_DIR.mkdirs();
        // A new boot: the support library's process-wide broadcast manager starts anew too.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        sServices.clear();
        for (HandlerThread thread : sProcesses.values()) {
            thread.quit();
        }
        sProcesses.clear();
    }

    /** Returns the running instance of a service class, or null. */
    public static synchronized <T extends Service> T getService(Class<T> cls) {
        for (Record record : sServices.values()) {
            if (cls.isInstance(record.service)) {
                return cls.cast(record.service);
            }
        }
        return null;
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** As on the device, the app's files live at /data/data/com.zalvidor.mvpn/files. */
    @Implementation
    protected File getFilesDir() {
        // The same fixed path comes back for every context and package, unlike Android, which
        // derives the files directory from the context's own data directory.
        FILES_DIR.mkdirs();
        return FILES_DIR;
    }

    /** Whether the service was started and not stopped since. */
    public static synchronized boolean isStarted(Service service) {
        for (Record record : sServices.values()) {
            if (record.service == service) {
                return record.started;
            }
        }
        return false;
    }

    /**
     * Any service intent passes whatever the targetSdk, unlike Android, which rejects an implicit
     * one with IllegalArgumentException for apps targeting Lollipop or later.
     */
    @Override
    @Implementation
    protected void validateServiceIntent(Intent intent) {
        // Implicit intents are allowed for the app's targetSdk 19.
    }

    @Override
    @Implementation
    protected ComponentName startService(final Intent intent) {
        final ComponentName name = resolve(intent);
        if (name != null) {
            handlerOf(processOf(name)).post(new Runnable() {
                public void run() {
                    Record record = create(name, intent);
                    record.started = true;
                    // The value onStartCommand returns is dropped, unlike Android, where
                    // START_STICKY, START_NOT_STICKY or START_REDELIVER_INTENT decides whether the
                    // service is restarted after its process is killed.
                    record.service.onStartCommand(intent, 0, ++record.startId);
                }
            });
        }
        return name;
    }

    @Override
    @Implementation
    protected boolean stopService(Intent intent) {
        final ComponentName name = resolve(intent);
        final Record running = (name == null) ? null : find(name);
        if (running != null) {
            handlerOf(running.process).post(new Runnable() {
                public void run() {
                    running.started = false;
                    destroyIfUnused(name, running);
                }
            });
        }
        return running != null;
    }

    @Override
    @Implementation
    protected boolean bindService(final Intent intent, final ServiceConnection connection, final int flags) {
        final ComponentName name = resolve(intent);
        if (name == null) {
            return false;
        }
        final String client = currentProcess();
        handlerOf(processOf(name)).post(new Runnable() {
            public void run() {
                Record record = find(name);
                if (record == null) {
                    // Without BIND_AUTO_CREATE the connection is forgotten when the service isn't
                    // running, unlike Android, which keeps it and calls onServiceConnected once
                    // the service is later started.
                    if ((flags & Context.BIND_AUTO_CREATE) == 0) {
                        return;
                    }
                    record = create(name, intent);
                }
                // One binder serves every intent while the service stays bound, unlike Android,
                // which calls onBind once for each distinct intent (as Intent.filterEquals judges)
                // and reuses that result.
                if (record.binder == null) {
                    record.binder = record.service.onBind(intent);
                }
                if (record.connections.contains(connection) || record.binder == null) {
                    return;
                }
                record.connections.add(connection);
                record.clients.put(connection, client);
                // A client in another process gets a proxy, as the binder driver would hand it.
                final IBinder binder = client.equals(record.process) ? record.binder : new RemoteBinder(record.binder);
                handlerOf(client).post(new Runnable() {
                    public void run() {
                        connection.onServiceConnected(name, binder);
                    }
                });
            }
        });
        return true;
    }

    @Override
    @Implementation
    protected void unbindService(final ServiceConnection connection) {
        // A connection that was never bound is silently ignored here, unlike Android, which throws
        // IllegalArgumentException for a ServiceConnection it has not registered.
        List<Map.Entry<ComponentName, Record>> entries;
        synchronized (ShadowServiceManager.class) {
            entries = new ArrayList<Map.Entry<ComponentName, Record>>(sServices.entrySet());
        }
        for (final Map.Entry<ComponentName, Record> entry : entries) {
            final Record record = entry.getValue();
            handlerOf(record.process).post(new Runnable() {
                public void run() {
                    record.clients.remove(connection);
                    if (record.connections.remove(connection) && record.connections.isEmpty()) {
                        // onUnbind gets a fresh intent holding only the component, and its return
                        // value is ignored, so onRebind is never called. Android passes the
                        // binding intent and calls onRebind on the next bind when onUnbind
                        // returned true.
                        record.service.onUnbind(new Intent().setComponent(entry.getKey()));
                        record.binder = null;
                        destroyIfUnused(entry.getKey(), record);
                    }
                }
            });
        }
    }

    /**
     * The process of a running service dies: the service is gone without onDestroy, and each
     * client in another process hears onServiceDisconnected on its main thread.
     */
    public static void dies(Class<? extends Service> cls) {
        final Record record;
        synchronized (ShadowServiceManager.class) {
            Map.Entry<ComponentName, Record> found = null;
            for (Map.Entry<ComponentName, Record> entry : sServices.entrySet()) {
                if (cls.isInstance(entry.getValue().service)) {
                    found = entry;
                }
            }
            if (found == null) {
                return;
            }
            sServices.remove(found.getKey());
            record = found.getValue();
        }
        publishRunning();
        for (final Map.Entry<ServiceConnection, String> client : record.clients.entrySet()) {
            if (!client.getValue().equals(record.process)) {
                final ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), cls);
                handlerOf(client.getValue()).post(new Runnable() {
                    public void run() {
                        client.getKey().onServiceDisconnected(name);
                    }
                });
            }
        }
    }

    /**
     * A binder as another process sees it: no local interface, so the caller goes through the
     * interface's Proxy and every call is marshalled into parcels and back.
     */
    private static final class RemoteBinder extends Binder {
        private final IBinder mTarget;

        RemoteBinder(IBinder target) {
            mTarget = target;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return mTarget.transact(code, data, reply, flags);
        }
    }

    /** The process a service runs in, from its manifest entry. */
    private static String processOf(ComponentName name) {
        try {
            return RuntimeEnvironment.getApplication().getPackageManager().getServiceInfo(name, 0).processName;
        } catch (PackageManager.NameNotFoundException e) {
            return name.getPackageName();
        }
    }

    /** Each process has its own main thread: the main looper for the app's, a thread for others. */
    private static synchronized Handler handlerOf(String process) {
        if (process.equals(RuntimeEnvironment.getApplication().getPackageName())) {
            return new Handler(Looper.getMainLooper());
        }
        HandlerThread thread = sProcesses.get(process);
        if (thread == null) {
            thread = new HandlerThread(process);
            thread.start();
            sProcesses.put(process, thread);
        }
        return new Handler(thread.getLooper());
    }

    /** The process whose main thread is calling; any other thread belongs to the app's process. */
    private static synchronized String currentProcess() {
        for (Map.Entry<String, HandlerThread> entry : sProcesses.entrySet()) {
            if (entry.getValue() == Thread.currentThread()) {
                return entry.getKey();
            }
        }
        return RuntimeEnvironment.getApplication().getPackageName();
    }

    private static ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        List<ResolveInfo> infos = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(intent, 0);
        if (infos == null || infos.isEmpty()) {
            return null;
        }
        return new ComponentName(infos.get(0).serviceInfo.packageName, infos.get(0).serviceInfo.name);
    }

    private static synchronized Record find(ComponentName name) {
        return sServices.get(name);
    }

    private static Record create(ComponentName name, Intent intent) {
        Record record = find(name);
        if (record == null) {
            record = new Record();
            record.process = processOf(name);
            try {
                Class<? extends Service> cls = Class.forName(name.getClassName()).asSubclass(Service.class);
                // Attached to the application, not yet created.
                record.service = Robolectric.buildService(cls, intent).get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            synchronized (ShadowServiceManager.class) {
                sServices.put(name, record);
            }
            publishRunning();
            record.service.onCreate();
        }
        return record;
    }

    private static void destroyIfUnused(ComponentName name, Record record) {
        if (!record.started && record.connections.isEmpty()) {
            synchronized (ShadowServiceManager.class) {
                sServices.remove(name);
            }
            publishRunning();
            record.service.onDestroy();
        }
    }

    private static void publishRunning() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<ActivityManager.RunningServiceInfo>();
        synchronized (ShadowServiceManager.class) {
            for (ComponentName name : sServices.keySet()) {
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = name;
                running.add(info);
            }
        }
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(running);
    }
}

package host;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the device's inotify behind FileObserver, where Robolectric reports only create,
 * modify and delete: a file written in a watched directory is reported once as CLOSE_WRITE when
 * its writes have settled, as the device reports a closed write.
 */
@Implements(FileObserver.class)
public class ShadowDeviceFileObserver {

    private static final long SETTLE_MILLIS = 200;

    @RealObject
    private FileObserver mRealObject;

    private final List<File> mDirectories = new ArrayList<File>();
    private int mMask;
    private WatchService mWatchService;

    @Implementation
    protected void __constructor__(String path, int mask) {
        mDirectories.add(new File(path));
        mMask = mask;
    }

    @Implementation
    protected void __constructor__(List<File> files, int mask) {
        mDirectories.addAll(files);
        mMask = mask;
    }

    @Implementation
    protected synchronized void startWatching() throws IOException {
        // Only CLOSE_WRITE is ever reported here, and nothing at all when the mask lacks it, while
        // Android's FileObserver reports every event kind in its mask.
        if (mWatchService != null || (mMask & FileObserver.CLOSE_WRITE) == 0) {
            return;
        }
        final WatchService watchService = FileSystems.getDefault().newWatchService();
        for (File directory : mDirectories) {
            // Path.register accepts only directories, so a file path makes startWatching throw
            // NotDirectoryException, while Android's FileObserver can also watch a single file.
            directory.toPath().register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_MODIFY);
        }
        mWatchService = watchService;
        Thread thread = new Thread(() -> watch(watchService), "FileObserver");
        thread.setDaemon(true);
        thread.start();
    }

    @Implementation
    protected synchronized void stopWatching() {
        if (mWatchService != null) {
            try {
                mWatchService.close();
            } catch (IOException e) {
                // already closed
            }
            mWatchService = null;
        }
    }

    private void watch(WatchService watchService) {
        try {
            while (true) {
                Set<String> written = new LinkedHashSet<String>();
                WatchKey key = watchService.take();
                do {
                    for (WatchEvent<?> event : key.pollEvents()) {
                        if (event.context() instanceof Path) {
                            written.add(event.context().toString());
                        }
                    }
                    key.reset();
                    // Further writes within the settling time belong to the same closed write.
                    key = watchService.poll(SETTLE_MILLIS, java.util.concurrent.TimeUnit.MILLISECONDS);
                } while (key != null);
                for (String name : written) {
                    mRealObject.onEvent(FileObserver.CLOSE_WRITE, name);
                }
            }
        } catch (InterruptedException | ClosedWatchServiceException e) {
            // stopped
        }
    }
}

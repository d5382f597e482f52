package host;

import android.net.Credentials;
import android.net.LocalSocketAddress;
import android.os.Process;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the device's Unix-domain local sockets, which Robolectric leaves out ("socket not
 * created"): sockets live in this JVM, found by their abstract name. connect fails with an
 * IOException when nobody listens, a name in use refuses a second server, descriptors set with
 * setFileDescriptorsForSend travel with the next write and come out of getAncillaryFileDescriptors
 * after the read that reaches them, close gives the peer end-of-stream, and an accepted socket
 * reports the credentials of the process that connected (every peer here is this app's).
 */
@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {

    private static final Map<String, ShadowLocalSocketImpl> sServers = new HashMap<String, ShadowLocalSocketImpl>();

    /** Sockets made before the last reset belong to an earlier device and stay unconnected. */
    private static int sGeneration;

    @RealObject
    private Object mRealObject;

    private final int mGeneration = sGeneration;
    private String mName;
    private LinkedBlockingQueue<ShadowLocalSocketImpl> mPending;
    private Pipe mIn;
    private Pipe mOut;
    private FileDescriptor[] mFdsForSend;
    private FileDescriptor[] mInboundFds;
    private boolean mClosed;
    private Credentials mPeerCredentials;

    /** One direction of a connection: bytes, each write's descriptors kept with its first byte. */
    private static final class Pipe {
        private final ArrayDeque<byte[]> mChunks = new ArrayDeque<byte[]>();
        private final ArrayDeque<FileDescriptor[]> mChunkFds = new ArrayDeque<FileDescriptor[]>();
        private int mOffset;
        private boolean mEof;

        synchronized void write(byte[] data, FileDescriptor[] fds) throws IOException {
            if (mEof) {
                throw new IOException("Broken pipe");
            }
            mChunks.add(data);
            mChunkFds.add(fds == null ? new FileDescriptor[0] : fds);
            notifyAll();
        }

        synchronized int read(byte[] buffer, int off, int len, ShadowLocalSocketImpl reader) throws IOException {
            while (mChunks.isEmpty() && !mEof) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted");
                }
            }
            if (mChunks.isEmpty()) {
                return -1;
            }
            int count = 0;
            while (count < len && !mChunks.isEmpty()) {
                byte[] chunk = mChunks.peek();
                if (mOffset == 0 && mChunkFds.peek().length > 0) {
                    if (count > 0) {
                        break;
                    }
                    reader.mInboundFds = mChunkFds.peek();
                }
                int n = Math.min(len - count, chunk.length - mOffset);
                System.arraycopy(chunk, mOffset, buffer, off + count, n);
                count += n;
                mOffset += n;
                if (mOffset == chunk.length) {
                    mChunks.poll();
                    mChunkFds.poll();
                    mOffset = 0;
                }
            }
            return count;
        }

        synchronized int available() {
            int total = -mOffset;
            for (byte[] chunk : mChunks) {
                total += chunk.length;
            }
            return total;
        }

        synchronized void close() {
            mEof = true;
            notifyAll();
        }
    }

    public static synchronized void reset() {
        for (ShadowLocalSocketImpl server : sServers.values()) {
            server.mClosed = true;
        }
        sServers.clear();
        sGeneration++;
    }

    private static ShadowLocalSocketImpl shadowOf(Object impl) {
        return (ShadowLocalSocketImpl) Shadow.extract(impl);
    }

    /**
     * The socket type is ignored: every socket here behaves as a byte stream, unlike Android,
     * where the type chooses a stream, datagram or seqpacket socket with its own message
     * boundaries.
     */
    @Implementation
    protected void create(int sockType) throws IOException {
    }

    @Implementation
    protected void bind(LocalSocketAddress endpoint) throws IOException {
        synchronized (ShadowLocalSocketImpl.class) {
            if (mGeneration != sGeneration) {
                throw new IOException("socket not created");
            }
            if (sServers.containsKey(endpoint.getName())) {
                throw new IOException("Address already in use");
            }
            mName = endpoint.getName();
            mPending = new LinkedBlockingQueue<ShadowLocalSocketImpl>();
            sServers.put(mName, this);
        }
    }

    /**
     * The backlog is ignored and pending connections queue without bound, unlike Android, where
     * the backlog is handed to the kernel's listen call.
     */
    @Implementation
    protected void listen(int backlog) throws IOException {
    }

    @Implementation
    protected void connect(LocalSocketAddress address, int timeout) throws IOException {
        ShadowLocalSocketImpl server;
        synchronized (ShadowLocalSocketImpl.class) {
            // Servers are found by name alone, so the address's namespace is ignored, unlike
            // Android, where one name in the abstract, reserved and filesystem namespaces stands
            // for different sockets.
            server = (mGeneration == sGeneration) ? sServers.get(address.getName()) : null;
        }
        if (server == null || server.mClosed) {
            throw new IOException("Connection refused");
        }
        ShadowLocalSocketImpl peer = new ShadowLocalSocketImpl();
        mIn = new Pipe();
        mOut = new Pipe();
        peer.mIn = mOut;
        peer.mOut = mIn;
        // Only the accepted end gets credentials in this stub, and the uid is given again as the
        // gid. On Android both ends can read their peer's pid, uid and gid, so the connecting
        // side's getPeerCredentials throws here where Android answers.
        peer.mPeerCredentials = new Credentials(Process.myPid(), Process.myUid(), Process.myUid());
        server.mPending.add(peer);
    }

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object acceptedImpl) throws IOException {
        ShadowLocalSocketImpl peer;
        try {
            peer = mPending.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted");
        }
        if (mClosed) {
            throw new IOException("Socket closed");
        }
        ShadowLocalSocketImpl accepted = shadowOf(acceptedImpl);
        accepted.mIn = peer.mIn;
        accepted.mOut = peer.mOut;
        accepted.mPeerCredentials = peer.mPeerCredentials;
    }

    @Implementation
    protected void close() throws IOException {
        synchronized (ShadowLocalSocketImpl.class) {
            if (mName != null && sServers.get(mName) == this) {
                sServers.remove(mName);
            }
        }
        mClosed = true;
        if (mPending != null) {
            // Wakes a blocked accept.
            mPending.add(new ShadowLocalSocketImpl());
        }
        if (mIn != null) {
            mIn.close();
        }
        if (mOut != null) {
            mOut.close();
        }
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        if (mIn == null) {
            throw new IOException("socket not created");
        }
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) == -1 ? -1 : (one[0] & 0xff);
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return len == 0 ? 0 : mIn.read(b, off, len, ShadowLocalSocketImpl.this);
            }

            @Override
            public int available() {
                return mIn.available();
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (mOut == null) {
            throw new IOException("socket not created");
        }
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                byte[] copy = new byte[len];
                System.arraycopy(b, off, copy, 0, len);
                FileDescriptor[] fds = mFdsForSend;
                mOut.write(copy, fds);
            }
        };
    }

    @Implementation
    protected int available() throws IOException {
        return mIn == null ? 0 : mIn.available();
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        if (mIn != null) {
            mIn.close();
        }
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        if (mOut != null) {
            mOut.close();
        }
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
        mFdsForSend = fds;
    }

    @Implementation
    protected FileDescriptor[] getAncillaryFileDescriptors() throws IOException {
        FileDescriptor[] result = mInboundFds;
        mInboundFds = null;
        return result;
    }

    /**
     * Every option reads as 0 in this stub, unlike Android, which reads the option from the socket
     * and throws IOException for an ID it does not know.
     */
    @Implementation
    protected Object getOption(int optID) throws IOException {
        return 0;
    }

    /**
     * Options are dropped in this stub, unlike Android. A read timeout set through SO_TIMEOUT
     * therefore has no effect, and a read waits until data or end of stream arrives.
     */
    @Implementation
    protected void setOption(int optID, Object value) throws IOException {
    }

    @Implementation
    protected Credentials getPeerCredentials() throws IOException {
        if (mPeerCredentials == null) {
            throw new IOException("socket not connected");
        }
        return mPeerCredentials;
    }

    @Implementation
    protected LocalSocketAddress getSockAddress() throws IOException {
        return mName == null ? null : new LocalSocketAddress(mName);
    }
}

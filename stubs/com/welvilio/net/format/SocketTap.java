// Stand-in for the hook part of the native capture library (the .so that hooks connect, send,
// recv, close and getaddrinfo). On the JVM it taps the process's client sockets through
// Socket.setSocketImplFactory (a socket implementation over a SocketChannel whose streams copy the
// bytes out) and its DNS look-ups through InetAddress's name service (needs
// --add-opens java.base/java.net=ALL-UNNAMED; without it only sockets are tapped). Events go to
// one sink as Object[] of JDK types, so that one tap serves every class loader of the process.
package com.welvilio.net.format;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.SocketImplFactory;
import java.net.SocketOptions;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Routes the JVM's client sockets through this class, and also its host look-ups when
 * InetAddress's name service can be reached by reflection; each event goes as an Object[] to the
 * one sink given to start. start installs this class as the socket implementation factory, so
 * every later Socket gets a TapImpl over a SocketChannel's socket. A TapImpl reports connect (type
 * 2), then each write (5), each read (7), end of stream (23) and close (9), all stamped by now();
 * a socket whose connect was never reported emits nothing else. stop only clears the sink: the
 * factory and the name-service proxy stay in place and pass traffic on unreported. Unlike a plain
 * Socket, a TapImpl refuses datagram use, listen and accept.
 */
public final class SocketTap implements SocketImplFactory {

    /** Socket event: {"socket", type, errCode, socketId, localIp, localPort, remoteIp, remotePort, startUs, endUs, tid, content}. */
    public static final String SOCKET = "socket";
    /** DNS event: {"dns", hostname, ips joined by "@", errCode, errMsg, startUs, endUs, tid}. */
    public static final String DNS = "dns";

    private static volatile Consumer<Object[]> sink;
    private static boolean socketsHooked;
    private static boolean dnsHooked;
    private static final AtomicInteger ids = new AtomicInteger(1000);
    private static final AtomicLong lastUs = new AtomicLong();
    private static final long offsetUs = System.currentTimeMillis() * 1000L - System.nanoTime() / 1000L;

    /** Starts delivering events to consumer; true when the socket tap is in place. */
    public static synchronized boolean start(Consumer<Object[]> consumer) {
        if (!socketsHooked) {
            try {
                // Socket allows one factory per JVM. If one is already set, this throws,
                // socketsHooked stays false and start returns false, though the DNS tap is still
                // tried and the sink is still set.
                Socket.setSocketImplFactory(new SocketTap());
                socketsHooked = true;
            } catch (IOException e) {
                System.err.println("SocketTap: socket factory not set: " + e);
            }
        }
        if (!dnsHooked) {
            dnsHooked = hookDns();
        }
        sink = consumer;
        return socketsHooked;
    }

    public static synchronized void stop() {
        sink = null;
    }

    public static boolean isDnsHooked() {
        return dnsHooked;
    }

    /** Wall-clock microseconds, strictly increasing over all calls. */
    public static long now() {
        final long t = offsetUs + System.nanoTime() / 1000L;
        return lastUs.updateAndGet(last -> Math.max(last + 1, t));
    }

    private static void emit(Object... event) {
        Consumer<Object[]> consumer = sink;
        if (consumer != null) {
            try {
                consumer.accept(event);
            } catch (Throwable ignored) {
                // capture must never break the app's own I/O
            }
        }
    }

    private static int tid() {
        return (int) Thread.currentThread().getId();
    }

    private static boolean hookDns() {
        try {
            final Class<?> nameService = Class.forName("java.net.InetAddress$NameService");
            Field field = InetAddress.class.getDeclaredField("nameService");
            field.setAccessible(true);
            final Object original = field.get(null);
            Object tap = java.lang.reflect.Proxy.newProxyInstance(null, new Class<?>[] {nameService},
                    (proxy, method, args) -> lookUp(original, method, args));
            field.set(null, tap);
            return true;
        } catch (Throwable e) {
            System.err.println("SocketTap: DNS look-ups not tapped: " + e);
            return false;
        }
    }

    private static Object lookUp(Object original, Method method, Object[] args) throws Throwable {
        method.setAccessible(true);
        if (!"lookupAllHostAddr".equals(method.getName())) {
            try {
                return method.invoke(original, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        String host = (String) args[0];
        long start = now();
        try {
            InetAddress[] found = (InetAddress[]) method.invoke(original, args);
            StringBuilder ips = new StringBuilder();
            for (InetAddress a : found) {
                ips.append(ips.length() == 0 ? "" : "@").append(a.getHostAddress());
            }
            emit(DNS, host, ips.toString(), 0, null, start, now(), tid());
            return found;
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // EAI_NONAME of getaddrinfo for an unknown name
            emit(DNS, host, "", 8, String.valueOf(cause.getMessage()), start, now(), tid());
            throw cause;
        }
    }

    @Override
    public SocketImpl createSocketImpl() {
        return new TapImpl();
    }

    /** errno the native hook reports for a failed connect. */
    static int errno(IOException e) {
        if (e instanceof ConnectException) {
            return 111; // ECONNREFUSED
        }
        if (e instanceof SocketTimeoutException) {
            return 110; // ETIMEDOUT
        }
        if (e instanceof NoRouteToHostException) {
            return 113; // EHOSTUNREACH
        }
        return 5; // EIO
    }

    /** A client socket over a SocketChannel's socket; reports what passes through it. */
    static final class TapImpl extends SocketImpl {
        private final int id = ids.incrementAndGet();
        private Socket inner;
        private InputStream in;
        private OutputStream out;
        private String localIp = "";
        private String remoteIp = "";
        private int remotePort;
        private boolean reported;
        private boolean closed;

        @Override
        protected void create(boolean stream) throws IOException {
            if (!stream) {
                throw new SocketException("datagram sockets are not tapped");
            }
            inner = SocketChannel.open().socket();
        }

        @Override
        protected void connect(String host, int port) throws IOException {
            connect(new InetSocketAddress(InetAddress.getByName(host), port), 0);
        }

        @Override
        protected void connect(InetAddress address, int port) throws IOException {
            connect(new InetSocketAddress(address, port), 0);
        }

        @Override
        protected void connect(SocketAddress endpoint, int timeout) throws IOException {
            InetSocketAddress target = (InetSocketAddress) endpoint;
            if (target.isUnresolved()) {
                throw new UnknownHostException(target.getHostName());
            }
            if (!inner.isBound()) {
                inner.bind(null);
            }
            localport = inner.getLocalPort();
            localIp = inner.getLocalAddress().getHostAddress();
            remoteIp = target.getAddress().getHostAddress();
            remotePort = target.getPort();
            long start = now();
            try {
                inner.connect(target, timeout);
            } catch (IOException e) {
                report(2, errno(e), start, now(), null);
                throw e;
            }
            address = target.getAddress();
            port = target.getPort();
            localIp = inner.getLocalAddress().getHostAddress();
            report(2, 0, start, now(), null);
            in = new TapIn(inner.getInputStream());
            out = new TapOut(inner.getOutputStream());
        }

        private void report(int type, int err, long start, long end, byte[] content) {
            if (type == 2) {
                reported = true;
            } else if (!reported) {
                return;
            }
            emit(SOCKET, type, err, id, localIp, localport, remoteIp, remotePort,
                    start, end, tid(), content);
        }

        @Override
        protected void bind(InetAddress host, int port) throws IOException {
            inner.bind(new InetSocketAddress(host, port));
            localport = inner.getLocalPort();
        }

        @Override
        protected void listen(int backlog) throws IOException {
            throw new SocketException("client sockets only");
        }

        @Override
        protected void accept(SocketImpl s) throws IOException {
            throw new SocketException("client sockets only");
        }

        @Override
        protected InputStream getInputStream() throws IOException {
            if (in == null) {
                throw new SocketException("not connected");
            }
            return in;
        }

        @Override
        protected OutputStream getOutputStream() throws IOException {
            if (out == null) {
                throw new SocketException("not connected");
            }
            return out;
        }

        @Override
        protected int available() throws IOException {
            return in == null ? 0 : in.available();
        }

        @Override
        protected void close() throws IOException {
            synchronized (this) {
                if (closed) {
                    return;
                }
                closed = true;
            }
            long start = now();
            if (inner != null) {
                inner.close();
            }
            report(9, 0, start, now(), null);
        }

        @Override
        protected void shutdownInput() throws IOException {
            inner.shutdownInput();
        }

        @Override
        protected void shutdownOutput() throws IOException {
            inner.shutdownOutput();
        }

        @Override
        protected void sendUrgentData(int data) throws IOException {
            inner.sendUrgentData(data);
        }

        @Override
        public void setOption(int optID, Object value) throws SocketException {
            switch (optID) {
                case SocketOptions.TCP_NODELAY:
                    inner.setTcpNoDelay((Boolean) value);
                    break;
                case SocketOptions.SO_TIMEOUT:
                    inner.setSoTimeout((Integer) value);
                    break;
                case SocketOptions.SO_KEEPALIVE:
                    inner.setKeepAlive((Boolean) value);
                    break;
                case SocketOptions.SO_LINGER:
                    inner.setSoLinger(value instanceof Integer, value instanceof Integer ? (Integer) value : 0);
                    break;
                case SocketOptions.SO_RCVBUF:
                    inner.setReceiveBufferSize((Integer) value);
                    break;
                case SocketOptions.SO_SNDBUF:
                    inner.setSendBufferSize((Integer) value);
                    break;
                case SocketOptions.SO_REUSEADDR:
                    inner.setReuseAddress((Boolean) value);
                    break;
                case SocketOptions.SO_OOBINLINE:
                    inner.setOOBInline((Boolean) value);
                    break;
                case SocketOptions.IP_TOS:
                    inner.setTrafficClass((Integer) value);
                    break;
                default:
                    throw new SocketException("option " + optID + " not supported");
            }
        }

        @Override
        public Object getOption(int optID) throws SocketException {
            switch (optID) {
                case SocketOptions.TCP_NODELAY:
                    return inner.getTcpNoDelay();
                case SocketOptions.SO_TIMEOUT:
                    return inner.getSoTimeout();
                case SocketOptions.SO_KEEPALIVE:
                    return inner.getKeepAlive();
                case SocketOptions.SO_LINGER:
                    int linger = inner.getSoLinger();
                    return linger < 0 ? (Object) Boolean.FALSE : (Object) linger;
                case SocketOptions.SO_RCVBUF:
                    return inner.getReceiveBufferSize();
                case SocketOptions.SO_SNDBUF:
                    return inner.getSendBufferSize();
                case SocketOptions.SO_REUSEADDR:
                    return inner.getReuseAddress();
                case SocketOptions.SO_OOBINLINE:
                    return inner.getOOBInline();
                case SocketOptions.IP_TOS:
                    return inner.getTrafficClass();
                case SocketOptions.SO_BINDADDR:
                    return inner.getLocalAddress();
                default:
                    throw new SocketException("option " + optID + " not supported");
            }
        }

        /** Received bytes, stamped when they arrived. */
        final class TapIn extends InputStream {
            private final InputStream stream;
            private boolean eof;

            TapIn(InputStream stream) {
                this.stream = stream;
            }

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = stream.read(b, off, len);
                long arrived = now();
                if (n > 0) {
                    report(7, 0, arrived, now(), Arrays.copyOfRange(b, off, off + n));
                } else if (n < 0 && !eof) {
                    eof = true;
                    report(23, 0, arrived, now(), null);
                }
                return n;
            }

            @Override
            public int available() throws IOException {
                return stream.available();
            }

            @Override
            public void close() throws IOException {
                TapImpl.this.close();
            }
        }

        /** Sent bytes. */
        final class TapOut extends OutputStream {
            private final OutputStream stream;

            TapOut(OutputStream stream) {
                this.stream = stream;
            }

            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                long start = now();
                stream.write(b, off, len);
                if (len > 0) {
                    report(5, 0, start, now(), Arrays.copyOfRange(b, off, off + len));
                }
            }

            @Override
            public void flush() throws IOException {
                stream.flush();
            }

            @Override
            public void close() throws IOException {
                TapImpl.this.close();
            }
        }
    }
}

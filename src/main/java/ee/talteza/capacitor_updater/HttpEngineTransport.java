package ee.talteza.capacitor_updater;

import android.content.Context;
import android.net.http.HttpEngine;
import android.net.http.HttpException;
import android.net.http.NetworkException;
import android.net.http.UrlRequest;
import android.net.http.UrlResponseInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Okio;

/**
 * <p>
 * {@link Http3.Transport} backed by the platform {@link HttpEngine}. Response
 * bodies are exposed as streams.
 * </p>
 *
 * <p>
 * The async {@link UrlRequest.Callback}s are bridged onto OkHttp's blocking call
 * via an event queue; while the caller waits for headers or body data, a stall
 * monitor aborts requests that make no progress.
 * </p>
 */
final class HttpEngineTransport implements Http3.Transport {

    private static final int READ_BUFFER_BYTES = 32 * 1024;
    /** Ceiling on the wait for response headers and for each body read. */
    static final long MAX_HEADER_WAIT_MS = 600_000L;
    /**
     * Upper bound on each blocking poll, and so on how late cancellation and stalls are noticed.
     */
    private static final long POLL_MS = 50L;
    private static final long STORAGE_BYTES = 1024L * 1024L;
    /** Directory under noBackupFilesDir holding the engine's on-disk storage. */
    static final String STORAGE_DIR = "capgo_httpengine";

    static final Clock SYSTEM_CLOCK = new Clock() {
        @Override
        public long nanoTime() {
            return System.nanoTime();
        }

        @Override
        public Object poll(BlockingQueue<Object> events, long timeoutMs) throws InterruptedException {
            return events.poll(timeoutMs, TimeUnit.MILLISECONDS);
        }
    };

    private final HttpEngine engine;
    private final Executor callbackExecutor;
    /** One liveness shared by every in-flight request of this transport. */
    private final Liveness liveness = new Liveness();

    private HttpEngineTransport(HttpEngine engine, Executor callbackExecutor) {
        this.engine = engine;
        this.callbackExecutor = callbackExecutor;
    }

    static Http3.Transport create(Context context, Logger logger) {
        // noBackupFilesDir is app-private and excluded from backups.
        File storage = new File(context.getNoBackupFilesDir(), STORAGE_DIR);
        // An existing directory passes without calling mkdirs, which would report false for it.
        if (!storage.isDirectory() && !storage.mkdirs()) {
            throw new IllegalStateException("cannot create " + storage.getAbsolutePath());
        }
        HttpEngine engine = new HttpEngine.Builder(context)
                .setStoragePath(storage.getAbsolutePath())
                // On-disk storage without caching HTTP responses.
                .setEnableHttpCache(HttpEngine.Builder.HTTP_CACHE_DISK_NO_HTTP, STORAGE_BYTES)
                .setEnableQuic(true)
                .setEnableHttp2(true)
                .build();
        // A single thread runs every callback of this transport in order, so the non-volatile hop
        // fields are written from only one callback thread. Daemon so it never keeps the process
        // alive.
        ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "capgo-httpengine");
            thread.setDaemon(true);
            return thread;
        });
        return new HttpEngineTransport(engine, executor);
    }

    @Override
    public Response execute(Request request, int connectTimeoutMs, int readTimeoutMs, Call call) throws IOException {
        // Every call shares this transport's liveness, so progress on any request counts toward
        // warmth and stall checks. The stall window is 500 ms.
        EngineCall engineCall = new EngineCall(request.url().toString(), call, liveness, Http3.STALL_MS);
        UrlRequest.Builder builder = engine.newUrlRequestBuilder(
                request.url().toString(),
                callbackExecutor,
                engineCall);
        // Requests are always sent as GET; no request body is forwarded.
        builder.setHttpMethod("GET");
        Headers headers = request.headers();
        for (int i = 0; i < headers.size(); i++) {
            builder.addHeader(headers.name(i), headers.value(i));
        }
        UrlRequest urlRequest = builder.build();
        engineCall.start(urlRequest);

        // A budget of 0 means no deadline. The header wait then ends only on an event,
        // cancellation or a stall.
        UrlResponseInfo info = engineCall.awaitResponse(headerWaitBudgetMs(connectTimeoutMs, readTimeoutMs));
        String negotiatedProtocol = info.getNegotiatedProtocol();
        Http3.logProtocol("HttpEngine", negotiatedProtocol, request.url(), info.getHttpStatusCode());

        Headers responseHeaders = Http3.responseHeaders(info.getHeaders().getAsList());
        String mediaType = responseHeaders.get("Content-Type");
        String contentLength = responseHeaders.get("Content-Length");
        // -1 tells OkHttp the length is unknown. A missing or malformed Content-Length gives -1.
        long length = -1L;
        if (contentLength != null) {
            try {
                length = Long.parseLong(contentLength.trim());
            } catch (NumberFormatException ignored) {
                length = -1L;
            }
        }
        String statusText = info.getHttpStatusText();

        // Record the actually-served (post-redirect) URL and negotiated protocol on
        // the Response, tagged as served by the engine.
        Request.Builder finalRequest = request.newBuilder().tag(Http3.ServedByEngine.class, Http3.ServedByEngine.TAG);
        String responseUrl = info.getUrl();
        // The original URL is kept when the served URL matches it or does not parse.
        if (responseUrl != null && !responseUrl.equals(request.url().toString())) {
            HttpUrl parsedFinal = HttpUrl.parse(responseUrl);
            if (parsedFinal != null) {
                finalRequest.url(parsedFinal);
            }
        }
        // No body data is requested here. The first read of the stream issues the first engine
        // read.
        InputStream body = engineCall.bodyStream(readTimeoutMs);
        return new Response.Builder()
                .request(finalRequest.build())
                .protocol(Http3.protocolFor(negotiatedProtocol))
                .code(info.getHttpStatusCode())
                .message(statusText != null ? statusText : "")
                .headers(responseHeaders)
                .body(ResponseBody.create(
                        Okio.buffer(Okio.source(body)),
                        mediaType != null ? MediaType.parse(mediaType) : null,
                        length))
                .build();
    }

    static IOException translate(HttpException exception) {
        if (exception instanceof NetworkException) {
            NetworkException network = (NetworkException) exception;
            return networkError(network.getErrorCode(), exception.getMessage(), exception);
        }
        return new IOException("HttpEngine request failed: " + exception.getMessage(), exception);
    }

    /** Maps a NetworkException error code to the matching java.net exception type. */
    static IOException networkError(int errorCode, String detail, Throwable cause) {
        String message = "HttpEngine request failed: " + detail;
        IOException mapped;
        // Codes not listed below fall through to a plain IOException that takes the cause through
        // its constructor.
        switch (errorCode) {
            case NetworkException.ERROR_HOSTNAME_NOT_RESOLVED:
                mapped = new UnknownHostException(message);
                break;
            case NetworkException.ERROR_TIMED_OUT:
            case NetworkException.ERROR_CONNECTION_TIMED_OUT:
                mapped = new SocketTimeoutException(message);
                break;
            case NetworkException.ERROR_CONNECTION_REFUSED:
                mapped = new ConnectException(message);
                break;
            case NetworkException.ERROR_INTERNET_DISCONNECTED:
            case NetworkException.ERROR_NETWORK_CHANGED:
            case NetworkException.ERROR_CONNECTION_CLOSED:
            case NetworkException.ERROR_CONNECTION_RESET:
            case NetworkException.ERROR_ADDRESS_UNREACHABLE:
            case NetworkException.ERROR_QUIC_PROTOCOL_FAILED:
                mapped = new SocketException(message);
                break;
            default:
                return new IOException(message, cause);
        }
        // The mapped types are built from the message only, so the cause is attached afterwards.
        // It is a fresh exception, so initCause runs at most once.
        if (cause != null) {
            mapped.initCause(cause);
        }
        return mapped;
    }

    /** Bound for the wait on response headers: connect plus read timeout, capped at
     *  {@link #MAX_HEADER_WAIT_MS}; 0 (no deadline) when either timeout is unset. */
    static long headerWaitBudgetMs(int connectTimeoutMs, int readTimeoutMs) {
        // Example: connect 10000 and read 30000 give 40000. 500000 and 200000 give 700000, capped
        // to 600000. The sum is taken in long so large ints cannot overflow.
        if (connectTimeoutMs <= 0 || readTimeoutMs <= 0) {
            return 0L;
        }
        return Math.min(MAX_HEADER_WAIT_MS, (long) connectTimeoutMs + readTimeoutMs);
    }

    static int bodyReadTimeoutMs(int readTimeoutMs) {
        if (readTimeoutMs <= 0) {
            return 0;
        }
        // The cast is lossless because the result is at most MAX_HEADER_WAIT_MS.
        return (int) Math.min(MAX_HEADER_WAIT_MS, readTimeoutMs);
    }

    /**
     * Byte liveness shared by every in-flight HttpEngine request, tracked both
     * globally and per connection key.
     *
     * The monitor reads the clock through {@link Clock} so tests can drive time
     * deterministically; production uses {@link #SYSTEM_CLOCK}.
     */
    static final class Liveness {

        final Clock clock;

        Liveness(Clock clock) {
            this.clock = clock;
        }

        Liveness() {
            this(SYSTEM_CLOCK);
        }

        /**
         * Before the first mark, lastNanos holds 0, which is not a clock reading. seen tells
         * callers whether it is meaningful.
         */
        private volatile boolean seen;
        private final AtomicLong lastNanos = new AtomicLong();
        // Per-connection last-progress timestamps.
        private final ConcurrentHashMap<String, Long> connectionNanos = new ConcurrentHashMap<>();

        void mark(String connection) {
            long now = clock.nanoTime();
            lastNanos.set(now);
            connectionNanos.put(connection, now);
            seen = true;
        }

        Long lastNanos(String connection) {
            return connectionNanos.get(connection);
        }

        boolean seen() {
            return seen;
        }

        long lastNanos() {
            return lastNanos.get();
        }
    }

    /**
     * Bridges one engine call onto a synchronous caller. Callbacks run on the
     * transport's single callback executor thread and hand events to the waiting
     * caller through a queue.
     */
    static final class EngineCall implements UrlRequest.Callback {

        private static final class Started {
            final UrlResponseInfo info;

            Started(UrlResponseInfo info) {
                this.info = info;
            }
        }

        private static final class ReadDone {
            final ByteBuffer buffer;

            ReadDone(ByteBuffer buffer) {
                this.buffer = buffer;
            }
        }

        private static final class Failed {
            final IOException error;

            Failed(IOException error) {
                this.error = error;
            }
        }

        /**
         * Success is compared by identity against this single instance.
         */
        private static final Object SUCCEEDED = new Object();

        private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        // Original URL identifies the call; currentUrl/currentConnection track the hop in flight.
        private final String url;
        private volatile String currentUrl;
        private volatile String currentConnection;
        private volatile UrlRequest request;
        private final Call call;
        private final long stallNanos;
        private final Liveness liveness;
        // Start of the current redirect hop; only meaningful once redirected is set.
        private long hopStartNanos;
        private boolean redirected;
        private volatile IOException redirectError;
        // Cached warmth decision and the hop start it was made for.
        private boolean hopWarm;
        private long warmHopStart;
        private boolean warmDecided;

        EngineCall(String url, Call call, Liveness liveness, long stallMs) {
            this.url = url;
            this.currentUrl = url;
            this.currentConnection = Http3.connectionKey(url);
            this.call = call;
            this.liveness = liveness;
            this.stallNanos = TimeUnit.MILLISECONDS.toNanos(stallMs);
        }

        EngineCall(String url, Call call) {
            this(url, call, new Liveness(), Http3.STALL_MS);
        }

        /**
         * The request is published before start so that cancel() from the waiting thread can reach
         * it.
         */
        void start(UrlRequest urlRequest) {
            this.request = urlRequest;
            urlRequest.start();
        }

        @Override
        public void onRedirectReceived(UrlRequest req, UrlResponseInfo info, String newLocationUrl) {
            // The redirect response counts as progress on the connection that served it, before
            // the hop moves to the new location.
            synchronized (liveness) {
                liveness.mark(currentConnection);
            }
            IOException error = Http3.redirectError(currentUrl, newLocationUrl);
            // The error is stored before cancelling so that onCanceled reports it instead of a
            // plain "Canceled".
            if (error != null) {
                redirectError = error;
                req.cancel();
                return;
            }
            currentUrl = newLocationUrl;
            synchronized (liveness) {
                // Update the hop state under the monitor so the poll loop never sees
                // it half-updated.
                currentConnection = Http3.connectionKey(newLocationUrl);
                hopStartNanos = liveness.clock.nanoTime();
                redirected = true;
                decideHopWarmth(hopStartNanos);
            }
            req.followRedirect();
        }

        @Override
        public void onResponseStarted(UrlRequest req, UrlResponseInfo info) {
            publish(new Started(info));
        }

        @Override
        public void onReadCompleted(UrlRequest req, UrlResponseInfo info, ByteBuffer buffer) {
            publish(new ReadDone(buffer));
        }

        @Override
        public void onSucceeded(UrlRequest req, UrlResponseInfo info) {
            publish(SUCCEEDED);
        }

        @Override
        public void onFailed(UrlRequest req, UrlResponseInfo info, HttpException error) {
            publish(new Failed(HttpEngineTransport.translate(error)));
        }

        @Override
        public void onCanceled(UrlRequest req, UrlResponseInfo info) {
            // This offers directly without marking liveness. A cancellation caused by a rejected
            // redirect surfaces that redirect's error.
            IOException redirectFailure = redirectError;
            events.offer(new Failed(redirectFailure != null ? redirectFailure : new IOException("Canceled")));
        }

        /**
         * Marking progress and enqueueing happen under one monitor, so the poller sees both or
         * neither.
         */
        private void publish(Object event) {
            // Atomic with pollOrDetectStall()'s empty-queue check: a callback lands
            // before the monitor either finds an event or checks liveness, never in
            // the gap between them.
            synchronized (liveness) {
                // Every callback counts as progress for the current connection.
                liveness.mark(currentConnection);
                events.offer(event);
            }
        }

        /** Polls the next engine event, checking cancellation/stall first. */
        private Object next(long timeoutMs, boolean warmStart) throws IOException {
            Clock clock = liveness.clock;
            long callStartNanos;
            synchronized (liveness) {
                callStartNanos = clock.nanoTime();
                // Without a redirect, warmth is judged from this wait's own start.
                if (!redirected) {
                    decideHopWarmth(callStartNanos);
                }
            }
            long deadlineNanos = timeoutMs > 0L
                    ? callStartNanos + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
                    : Long.MAX_VALUE;
            while (true) {
                try {
                    // Cancellation of the OkHttp call is checked on every loop pass, at most
                    // POLL_MS apart.
                    if (call != null && call.isCanceled()) {
                        cancel();
                        throw new IOException("Canceled");
                    }
                    Object event = pollOrDetectStall(callStartNanos, warmStart);
                    if (event != null) {
                        return event;
                    }
                    long waitMs;
                    synchronized (liveness) {
                        long remainingNanos = timeoutMs > 0L
                                ? deadlineNanos - clock.nanoTime()
                                : TimeUnit.MILLISECONDS.toNanos(POLL_MS);
                        if (remainingNanos <= 0L) {
                            // Once the deadline has passed, one final non-blocking poll is made. A
                            // null here ends the wait, and callers treat it as a header or read
                            // timeout.
                            return events.poll();
                        }
                        // The remaining time is rounded up to whole milliseconds and clamped to
                        // [1, POLL_MS]. Example: 1.2 ms left waits 2 ms, 0.3 ms waits 1 ms, 400 ms
                        // waits 50 ms. The wait never reaches zero, and cancellation and stalls
                        // are rechecked at least every POLL_MS.
                        waitMs = Math.min(POLL_MS, Math.max(1L, (remainingNanos + 999_999L) / 1_000_000L));
                    }
                    event = clock.poll(events, waitMs);
                    if (event != null) {
                        return event;
                    }
                } catch (InterruptedException interrupted) {
                    // The interrupt flag is restored before the request is cancelled and the
                    // interruption reported.
                    Thread.currentThread().interrupt();
                    cancel();
                    throw new InterruptedIOException("interrupted");
                }
            }
        }

        /** One event poll with liveness-stall detection, as one atomic step.
         *  Holding liveness's monitor across the check keeps a callback from
         *  landing between "queue looks empty" and "timeline looks stalled".
         *  Returns the event, or null to keep waiting. */
        private Object pollOrDetectStall(long callStartNanos, boolean warmStart)
                throws Http3.EngineStalledException {
            long stalledMs;
            synchronized (liveness) {
                Object event = events.poll();
                if (event != null) {
                    return event;
                }
                long now = liveness.clock.nanoTime();
                boolean hasSeen = liveness.seen();
                long monitorNanos = hasSeen ? liveness.lastNanos() : callStartNanos;
                long effectiveHopStart = redirected ? hopStartNanos : callStartNanos;
                // The warmth decision is cached per hop start. It is recomputed only when a
                // redirect has moved the hop start since the last decision.
                if (!warmDecided || warmHopStart != effectiveHopStart) {
                    decideHopWarmth(effectiveHopStart);
                }
                // Header waits arm on a warm hop; body waits defer to Http3's stall confirmation.
                boolean armed = warmStart ? hopWarm : Http3.isStallConfirmed(now);
                // Silence is measured from the later of the last progress and this wait's start,
                // so progress from before the wait began never counts as silence within it. The
                // test uses a difference of nanoTime values rather than a direct comparison, so it
                // stays correct if the counter wraps. Example: last progress 2 s before the wait
                // began, stall window 500 ms: the stall fires 500 ms into the wait, not at once.
                long silenceAnchor = monitorNanos - callStartNanos >= 0L ? monitorNanos : callStartNanos;
                if (!armed || now - silenceAnchor < stallNanos) {
                    return null;
                }
                stalledMs = TimeUnit.NANOSECONDS.toMillis(now - silenceAnchor);
            }
            // Cancelling happens outside the monitor. The stall duration was captured while the
            // monitor was held.
            cancel();
            throw new Http3.EngineStalledException(
                    "HttpEngine made no progress for " + stalledMs + " ms on " + Http3.safeHost(url));
        }

        /** A hop is warm when its connection showed progress within the stall window
         *  before the hop began. */
        private void decideHopWarmth(long hopStartNanos) {
            Long connectionTime = liveness.lastNanos(currentConnection);
            // The hop is warm only when its connection's last progress lies in [hopStart - stall
            // window, hopStart]. Both bounds are tested as differences so wraparound cannot flip
            // them. Example: 500 ms window, progress 300 ms before the hop: warm. Progress 800 ms
            // before, or none recorded: cold.
            hopWarm = connectionTime != null
                    && connectionTime - (hopStartNanos - stallNanos) >= 0L
                    && hopStartNanos - connectionTime >= 0L;
            warmHopStart = hopStartNanos;
            warmDecided = true;
        }

        UrlResponseInfo awaitResponse(long timeoutMs) throws IOException {
            Object event = next(timeoutMs, true);
            if (event instanceof Started) {
                return ((Started) event).info;
            }
            if (event instanceof Failed) {
                throw ((Failed) event).error;
            }
            // Reached on a null event (deadline passed) or on any event other than Started or
            // Failed.
            cancel();
            throw new Http3.EngineHeaderTimeoutException(
                    "HttpEngine timeout waiting for response headers from " + Http3.safeHost(url));
        }

        InputStream bodyStream(int readTimeoutMs) {
            return new BodyStream(readTimeoutMs);
        }

        void cancel() {
            UrlRequest current = request;
            // Requests that already finished are not cancelled again.
            if (current != null && !current.isDone()) {
                current.cancel();
            }
        }

        private final class BodyStream extends InputStream {

            /**
             * The engine's read writes into a direct ByteBuffer. Each engine read delivers at most
             * 32 KiB.
             */
            private final ByteBuffer buffer = ByteBuffer.allocateDirect(READ_BUFFER_BYTES);
            private final int readTimeoutMs;
            private boolean done;
            private boolean closed;

            BodyStream(int readTimeoutMs) {
                this.readTimeoutMs = HttpEngineTransport.bodyReadTimeoutMs(readTimeoutMs);
                // Start empty so the first read requests data from the engine.
                ((Buffer) buffer).limit(0);
            }

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                int n = read(one, 0, 1);
                // Masking returns the byte as 0..255, keeping -1 free for end of stream.
                return n == -1 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] target, int offset, int length) throws IOException {
                if (closed) {
                    throw new IOException("closed");
                }
                // A zero-length read returns 0 without issuing an engine read.
                if (length == 0) {
                    return 0;
                }
                while (!buffer.hasRemaining()) {
                    // After success, failure or timeout the stream stays at end and returns -1
                    // without contacting the engine.
                    if (done) {
                        return -1;
                    }
                    ((Buffer) buffer).clear();
                    // Only one engine read is outstanding at a time. A new one is issued only
                    // after the previous bytes are fully consumed.
                    request.read(buffer);
                    Object event = next(readTimeoutMs, false);
                    if (event instanceof ReadDone) {
                        ((Buffer) buffer).flip();
                    } else if (event == SUCCEEDED) {
                        done = true;
                        ((Buffer) buffer).limit(0);
                    } else if (event instanceof Failed) {
                        done = true;
                        ((Buffer) buffer).limit(0);
                        throw ((Failed) event).error;
                    } else {
                        // Read wait exceeded its timeout: abort the stream and report
                        // the timeout to Http3.
                        done = true;
                        ((Buffer) buffer).limit(0);
                        cancel();
                        // The body timeout's clock reading is handed to Http3 before the timeout
                        // is raised.
                        Http3.suspendAfterBodyTimeout(liveness.clock.nanoTime());
                        throw new SocketTimeoutException("HttpEngine read timeout");
                    }
                }
                int count = Math.min(length, buffer.remaining());
                buffer.get(target, offset, count);
                return count;
            }

            @Override
            public int available() {
                return buffer.remaining();
            }

            @Override
            public void close() {
                if (closed) {
                    return;
                }
                closed = true;
                // Cancel only while the body is still streaming.
                if (!done) {
                    cancel();
                }
            }
        }
    }

    /** Monotonic clock and event wait; injectable so stall-monitor tests are
     *  time-independent. */
    interface Clock {
        long nanoTime();

        /** Waits up to {@code timeoutMs} for the next engine event and returns it,
         *  or null if none arrives. */
        Object poll(BlockingQueue<Object> events, long timeoutMs) throws InterruptedException;
    }
}

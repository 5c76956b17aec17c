// Stand-in for the platform HttpEngine: runs each UrlRequest for real on OkHttp, one hop at a time,
// with every callback on the caller's executor. Only what the download layer calls is there.
package android.net.http;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

final class StandInHttpEngine extends HttpEngine {

    /** Redirects are handed to the callback; like the platform engine, no read timeout. */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build();

    @Override
    public UrlRequest.Builder newUrlRequestBuilder(String url, Executor executor, UrlRequest.Callback callback) {
        return new Builder(url, executor, callback);
    }

    @Override
    public void shutdown() {
        // Throws in this stub, unlike the platform HttpEngine, whose shutdown stops the engine.
        throw new UnsupportedOperationException();
    }

    @Override
    public URLConnection openConnection(URL url) {
        // The platform engine returns a URLConnection here, while this stub throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public URLStreamHandlerFactory createUrlStreamHandlerFactory() {
        throw new UnsupportedOperationException();
    }

    @Override
    public BidirectionalStream.Builder newBidirectionalStreamBuilder(
            String url, Executor executor, BidirectionalStream.Callback callback) {
        throw new UnsupportedOperationException();
    }

    private final class Builder extends UrlRequest.Builder {
        private final String url;
        private final Executor executor;
        private final UrlRequest.Callback callback;
        private final Request.Builder request = new Request.Builder();

        Builder(String url, Executor executor, UrlRequest.Callback callback) {
            this.url = url;
            this.executor = executor;
            this.callback = callback;
        }

        @Override
        public UrlRequest.Builder setHttpMethod(String method) {
            request.method(method, null);
            return this;
        }

        @Override
        public UrlRequest.Builder addHeader(String name, String value) {
            request.addHeader(name, value);
            return this;
        }

        @Override
        public UrlRequest build() {
            return new Exchange(url, request, executor, callback);
        }

        @Override
        public UrlRequest.Builder setCacheDisabled(boolean disable) {
            // This setter and the ones below throw in this stub, while the platform builder
            // accepts them and returns itself.
            throw new UnsupportedOperationException();
        }

        @Override
        public UrlRequest.Builder setPriority(int priority) {
            throw new UnsupportedOperationException();
        }

        @Override
        public UrlRequest.Builder setUploadDataProvider(UploadDataProvider provider, Executor executor) {
            throw new UnsupportedOperationException();
        }

        @Override
        public UrlRequest.Builder setDirectExecutorAllowed(boolean allowed) {
            throw new UnsupportedOperationException();
        }

        @Override
        public UrlRequest.Builder bindToNetwork(android.net.Network network) {
            throw new UnsupportedOperationException();
        }

        @Override
        public UrlRequest.Builder setTrafficStatsTag(int tag) {
            throw new UnsupportedOperationException();
        }

        @Override
        public UrlRequest.Builder setTrafficStatsUid(int uid) {
            throw new UnsupportedOperationException();
        }
    }

    /** One request: each hop is an OkHttp call; body reads run on OkHttp's dispatcher threads. */
    private final class Exchange extends UrlRequest implements okhttp3.Callback {
        private final Request.Builder request;
        private final Executor executor;
        private final UrlRequest.Callback callback;
        private final AtomicBoolean done = new AtomicBoolean();
        private String url;
        private String redirectUrl;
        private volatile Call call;
        private volatile Response response;
        private volatile Info info;

        Exchange(String url, Request.Builder request, Executor executor, UrlRequest.Callback callback) {
            this.url = url;
            this.request = request;
            this.executor = executor;
            this.callback = callback;
        }

        @Override
        public void start() {
            call = client.newCall(request.url(url).build());
            call.enqueue(this);
        }

        @Override
        public void followRedirect() {
            url = redirectUrl;
            start();
        }

        @Override
        public void onResponse(Call hop, Response hopResponse) {
            if (done.get()) {
                hopResponse.close();
                return;
            }
            info = new Info(hopResponse);
            String location = hopResponse.header("Location");
            if (hopResponse.isRedirect() && location != null) {
                hopResponse.close();
                HttpUrl next = hopResponse.request().url().resolve(location);
                redirectUrl = next != null ? next.toString() : location;
                deliver(() -> callback.onRedirectReceived(this, info, redirectUrl));
            } else {
                response = hopResponse;
                deliver(() -> callback.onResponseStarted(this, info));
            }
        }

        @Override
        public void onFailure(Call hop, IOException e) {
            fail(e);
        }

        @Override
        public void read(ByteBuffer buffer) {
            // Each read blocks an OkHttp dispatcher thread until data arrives, because the client
            // has no read timeout.
            client.dispatcher().executorService().execute(() -> {
                try {
                    if (response.body().source().read(buffer) != -1) {
                        deliver(() -> callback.onReadCompleted(this, info, buffer));
                    } else if (done.compareAndSet(false, true)) {
                        response.close();
                        executor.execute(() -> callback.onSucceeded(this, info));
                    }
                } catch (IOException e) {
                    fail(e);
                }
            });
        }

        @Override
        public void cancel() {
            if (!done.compareAndSet(false, true)) {
                return;
            }
            call.cancel();
            closeResponse();
            executor.execute(() -> callback.onCanceled(this, info));
        }

        @Override
        public boolean isDone() {
            return done.get();
        }

        private void fail(Exception e) {
            if (done.compareAndSet(false, true)) {
                closeResponse();
                executor.execute(() -> callback.onFailed(this, info, new Failure(e)));
            }
        }

        private void closeResponse() {
            Response current = response;
            if (current != null) {
                current.close();
            }
        }

        /** Runs a callback step on the executor unless the request has ended; a throwing step fails it. */
        private void deliver(Step step) {
            executor.execute(() -> {
                if (done.get()) {
                    return;
                }
                try {
                    step.run();
                } catch (Exception e) {
                    fail(e);
                }
            });
        }

        @Override
        public String getHttpMethod() {
            throw new UnsupportedOperationException();
        }

        @Override
        public HeaderBlock getHeaders() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isCacheDisabled() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isDirectExecutorAllowed() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getPriority() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasTrafficStatsTag() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getTrafficStatsTag() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasTrafficStatsUid() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getTrafficStatsUid() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void getStatus(StatusListener listener) {
            // The platform request reports its status to the listener, while this stub throws.
            throw new UnsupportedOperationException();
        }
    }

    private interface Step {
        void run() throws Exception;
    }

    /** One hop's response: URL, status, headers and the protocol that OkHttp negotiated. */
    private static final class Info extends UrlResponseInfo {
        private final Response response;

        Info(Response response) {
            this.response = response;
        }

        @Override
        public String getUrl() {
            return response.request().url().toString();
        }

        @Override
        public int getHttpStatusCode() {
            return response.code();
        }

        @Override
        public String getHttpStatusText() {
            return response.message();
        }

        @Override
        public HeaderBlock getHeaders() {
            okhttp3.Headers raw = response.headers();
            List<Map.Entry<String, String>> headers = new ArrayList<>();
            for (int i = 0; i < raw.size(); i++) {
                headers.add(Map.entry(raw.name(i), raw.value(i)));
            }
            return new HeaderBlock() {
                @Override
                public List<Map.Entry<String, String>> getAsList() {
                    return headers;
                }

                @Override
                public Map<String, List<String>> getAsMap() {
                    // The platform header block also offers a map view, which throws in this stub.
                    throw new UnsupportedOperationException();
                }
            };
        }

        @Override
        public String getNegotiatedProtocol() {
            // Gives OkHttp's protocol names, so never an HTTP/3 one, unlike the platform engine,
            // which can report h3.
            return response.protocol().toString();
        }

        @Override
        public List<String> getUrlChain() {
            // The platform returns the URLs followed so far, while this stub throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean wasCached() {
            throw new UnsupportedOperationException();
        }

        @Override
        public long getReceivedByteCount() {
            throw new UnsupportedOperationException();
        }
    }

    /** The failure's error code follows the IOException, as the platform engine reports it. */
    private static final class Failure extends NetworkException {
        Failure(Exception cause) {
            super(String.valueOf(cause.getMessage()), cause);
        }

        @Override
        public int getErrorCode() {
            // Maps only these three exception types and reports ERROR_OTHER for everything else,
            // while the platform engine reports many more specific codes.
            Throwable cause = getCause();
            if (cause instanceof UnknownHostException) {
                return ERROR_HOSTNAME_NOT_RESOLVED;
            }
            if (cause instanceof SocketTimeoutException) {
                return ERROR_TIMED_OUT;
            }
            return cause instanceof ConnectException ? ERROR_CONNECTION_REFUSED : ERROR_OTHER;
        }

        @Override
        public boolean isImmediatelyRetryable() {
            // The platform returns whether an immediate retry may succeed, while this stub throws.
            throw new UnsupportedOperationException();
        }
    }
}

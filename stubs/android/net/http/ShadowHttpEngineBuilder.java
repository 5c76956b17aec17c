// Stand-in for the platform HttpEngine: under Robolectric the platform's native network stack is
// not there, so build() hands out StandInHttpEngine, which serves requests through OkHttp.
package android.net.http;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Registered for every Robolectric run in robolectric.properties. */
@Implements(HttpEngine.Builder.class)
public class ShadowHttpEngineBuilder {

    @Implementation
    protected HttpEngine build() {
        // Ignores all builder settings, unlike the platform builder.
        return new StandInHttpEngine();
    }
}

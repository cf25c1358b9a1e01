/*
 * Pairs a fixed host and path prefix with the chain that answers matching requests; only the
 * handler varies between instances.
 */
package loader;

/** One asset rule: https requests to {@link #authority} under {@link #pathPrefix} go to {@link #handler}. */
public final class RequestInterceptor {
    public final String authority = "appassets.androidplatform.net";
    public final String pathPrefix = "/assets/";
    public final InterceptorChain handler;

    public RequestInterceptor(InterceptorChain handler) {
        this.handler = handler;
    }
}

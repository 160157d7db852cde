// Stand-in for the platform's request context: the current user and org of the host run.
package kd.bos.context;

import kd.bos.host.Host;

public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return Host.userId();
    }

    public String getUserId() {
        return String.valueOf(Host.userId());
    }

    public long getOrgId() {
        return Host.orgId();
    }

    public String getLang() {
        return "zh_CN";
    }

    public String getTenantId() {
        return "host";
    }

    public String getAccountId() {
        return "host";
    }

    public String getUserName() {
        return "user" + Host.userId();
    }

    /** Binds a context to the current thread; the host run has one context for all threads. */
    public static void set(RequestContext context) {
    }

    /** Puts a captured context on the current thread; the host has one context for the run. */
    public static RequestContext copyAndSet(RequestContext context) {
        return CONTEXT;
    }

    /** The trace id of the host run's request. */
    public String getTraceId() {
        return "trace" + Host.userId();
    }

    private final String traceId = java.util.UUID.randomUUID().toString();
}

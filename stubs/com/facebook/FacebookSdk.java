/*
 * Stand-in for the Facebook SDK's com.facebook.FacebookSdk. The Facebook SDK (a sign-in service)
 * is served by no registry here, and the sign-in service itself is not rebuilt: it keeps the
 * logging behaviours that are turned on, which the stand-in's requests read.
 */
package com.facebook;

import java.util.HashSet;
import java.util.Set;

public final class FacebookSdk {

    private static final Set<LoggingBehavior> loggingBehaviors = new HashSet<LoggingBehavior>();

    private FacebookSdk() {
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        synchronized (loggingBehaviors) {
            loggingBehaviors.add(behavior);
        }
    }

    /**
     * Unlike the SDK, this stub does not also require debugging to be turned on before a behaviour
     * counts as enabled.
     */
    static boolean isLoggingBehaviorEnabled(LoggingBehavior behavior) {
        synchronized (loggingBehaviors) {
            return loggingBehaviors.contains(behavior);
        }
    }
}

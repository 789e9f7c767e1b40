/*
 * Stand-in for Tencent's XG push com.tencent.android.tpush.XGPushClickedResult, which no registry
 * here serves; the push service itself is not rebuilt: it holds what the user did with the
 * notification that opened the activity.
 */
package com.tencent.android.tpush;

public class XGPushClickedResult {

    /**
     * Only the action type is kept; the push SDK's result also carries the message's title and
     * content.
     */
    private final long actionType;

    XGPushClickedResult(long actionType) {
        this.actionType = actionType;
    }

    public long getActionType() {
        return actionType;
    }
}

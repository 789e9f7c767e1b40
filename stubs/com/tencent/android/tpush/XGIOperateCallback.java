/*
 * Stand-in for Tencent's XG push com.tencent.android.tpush.XGIOperateCallback, which no registry
 * here serves; the push service itself is not rebuilt: it hears how a call to the push service
 * ended.
 */
package com.tencent.android.tpush;

public interface XGIOperateCallback {

    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}

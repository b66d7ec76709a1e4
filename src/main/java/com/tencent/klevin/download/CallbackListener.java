package com.tencent.klevin.download;

/**
 * Is handed each status notification before the dispatcher runs it.
 */
public interface CallbackListener {
    /**
     * Receives one notification as a runnable; the dispatcher runs it afterwards.
     */
    void onDispatch(Runnable runnable);
}

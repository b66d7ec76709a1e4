package com.tencent.klevin.download;

/**
 * Why a task was paused; stored by ordinal.
 */
public enum PauseReason {
    /**
     * Add reasons only at the end, or the saved ordinals would shift.
     */
    NONE, NO_NETWORK, BY_USER
}

package com.mivorio.dev651113.app788390;

/**
 * State of a playlist manager's last LOAD, EXPAND or SAVE. The managers persist it by name(), so
 * the constants must never be renamed.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

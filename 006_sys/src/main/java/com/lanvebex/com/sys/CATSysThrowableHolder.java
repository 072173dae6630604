package com.lanvebex.com.sys;

/**
 * Carries the exception caught inside a privileged block out to the caller, which rethrows it.
 */
class CATSysThrowableHolder
{
    Exception _e = null;
}

/*
 * Returns the first setup step that is not met, checked in order: screen lock, app pinning, then
 * credential on unpin; any value other than 1 counts as off.
 */
package com.pribenor.companion;

final class PinningPolicy {
    enum Setup{READY,SCREEN_LOCK,APP_PINNING,REQUIRE_CREDENTIAL}
    static Setup setup(boolean secure,int lockToAppEnabled,int exitLockedEnabled){
        if(!secure)return Setup.SCREEN_LOCK;
        if(lockToAppEnabled!=1)return Setup.APP_PINNING;
        if(exitLockedEnabled!=1)return Setup.REQUIRE_CREDENTIAL;
        return Setup.READY;
    }
}

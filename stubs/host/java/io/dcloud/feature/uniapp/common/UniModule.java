package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.AbsSDKInstance;

/**
 * Stand-in for the uni-app host's module base class; the host sets mUniSDKInstance before it calls
 * a module's methods.
 */
public abstract class UniModule {

    public AbsSDKInstance mUniSDKInstance;
}

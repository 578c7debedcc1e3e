// Stand-in for the uni-app runtime's module API, which no registry serves: the base of a native module.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
    /** The page's instance; the host sets it when it creates the module. */
    public UniSDKInstance mUniSDKInstance;
}

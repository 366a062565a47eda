// Stand-in for the app's ad SDK, which no registry serves and which is not rebuilt here:
// the one member of its scene-ad service that the app calls.
package com.xm.ark.base.services;

public interface IModuleSceneAdService {
    String getSdkVersionName();
}

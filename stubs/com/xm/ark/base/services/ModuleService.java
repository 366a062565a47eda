// Stand-in for the app's ad SDK, which no registry serves and which is not rebuilt here:
// its service registry, holding the stand-in's own scene-ad service.
package com.xm.ark.base.services;

import java.util.Collections;
import java.util.Map;

public final class ModuleService {
    private static final Map<Class<?>, Object> SERVICES = Collections.singletonMap(
            IModuleSceneAdService.class, (IModuleSceneAdService) () -> "stand-in");

    private ModuleService() {
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }
}

// Stand-in for Velocity API's Dependency (the Velocity API is in no reachable registry).
package com.velocitypowered.api.plugin;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Dependency {
    String id();

    boolean optional() default false;
}

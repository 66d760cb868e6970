// Stand-in for Velocity API's Subscribe (the Velocity API is in no reachable registry).
package com.velocitypowered.api.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
    PostOrder order() default PostOrder.NORMAL;

    boolean async() default true;
}

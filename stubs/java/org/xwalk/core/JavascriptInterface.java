/*
 * Stand-in for Crosswalk's annotation that marks the methods a page may call; Crosswalk is not
 * served. Android's WebView, under the XWalkView stand-in, only reads its own annotation.
 */
package org.xwalk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterface {
}

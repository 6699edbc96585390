package com.dalberex.internal.kmip.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Represents a KMIP element.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface KMIPElement {
  //just a marker annotation
}

/*
 * Retained at runtime, so the storage name can be read from a settings class by reflection; it may
 * only be placed on types.
 */
package org.calnevan.wizard.common.model.settings.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the file (without extension) in the configuration directory where a settings bean is stored.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SettingsIdentifier {

    String storageIdentifier();
}

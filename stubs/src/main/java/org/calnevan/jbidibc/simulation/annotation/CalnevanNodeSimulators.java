// Stands in for the protocol library's container of several CalnevanNodeSimulator annotations on one class.
package org.calnevan.jbidibc.simulation.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CalnevanNodeSimulators {

    CalnevanNodeSimulator[] value();
}

// Stands in for the protocol library's annotation that marks a simulator class for the nodes of a vendor and product.
package org.calnevan.jbidibc.simulation.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(CalnevanNodeSimulators.class)
public @interface CalnevanNodeSimulator {

    /**
     * @return the vendor id, decimal
     */
    String vid();

    /**
     * @return the product id, decimal
     */
    String pid();
}

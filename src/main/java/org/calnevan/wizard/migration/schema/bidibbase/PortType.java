/*
 * Binds the schema's PortType values to Java constants, using each constant's exact name as its
 * XML string.
 */
package org.calnevan.wizard.migration.schema.bidibbase;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PortType")
@XmlEnum
public enum PortType {

    ANALOGOUT, BACKLIGHT, INPUT, LIGHT, MOTOR, SERVO, SOUND, SWITCH;

    public String value() {
        return name();
    }

    /**
     * An unknown or wrongly cased string throws IllegalArgumentException from valueOf.
     */
    public static PortType fromValue(String v) {
        return valueOf(v);
    }

}

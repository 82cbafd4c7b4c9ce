// Stand-in for the maker's label schema enum: the kind of port a port label belongs to.
package org.calnevan.jbidibc.core.schema.bidibbase;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum PortType {
    LIGHT;
}

// Stand-in for the maker's label schema type: the label of a port of a given port type.
package org.calnevan.jbidibc.core.schema.bidiblabels;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import org.calnevan.jbidibc.core.schema.bidibbase.BaseLabel;
import org.calnevan.jbidibc.core.schema.bidibbase.PortType;

@XmlAccessorType(XmlAccessType.FIELD)
public class PortLabel extends BaseLabel {

    @XmlAttribute
    protected PortType type;

    public PortType getType() {
        return type;
    }

    public void setType(PortType type) {
        this.type = type;
    }
}

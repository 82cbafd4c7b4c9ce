// Stand-in for the maker's label schema type: one label with its index (an aspect label, or the base of the
// accessory and port labels), read and written by JAXB as attributes.
package org.calnevan.jbidibc.core.schema.bidibbase;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class BaseLabel {

    @XmlAttribute(required = true)
    protected int index;

    @XmlAttribute
    protected String label;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}

// Stand-in for the maker's label schema type: the accessory labels of a node, in file order.
package org.calnevan.jbidibc.core.schema.bidiblabels;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class AccessoryLabels {

    @XmlElement
    protected List<AccessoryLabel> accessoryLabel = new ArrayList<>();

    public List<AccessoryLabel> getAccessoryLabel() {
        return accessoryLabel;
    }
}

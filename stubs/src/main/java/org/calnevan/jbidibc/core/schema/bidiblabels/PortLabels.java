// Stand-in for the maker's label schema type: the port labels of a node, in file order.
package org.calnevan.jbidibc.core.schema.bidiblabels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class PortLabels {

    @XmlElement
    protected List<PortLabel> portLabel = new ArrayList<>();

    public List<PortLabel> getPortLabel() {
        return portLabel;
    }

    public PortLabels withPortLabel(PortLabel... values) {
        portLabel.addAll(Arrays.asList(values));
        return this;
    }
}

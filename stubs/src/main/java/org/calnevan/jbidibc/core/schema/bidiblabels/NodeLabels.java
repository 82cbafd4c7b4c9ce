// Stand-in for the maker's label schema root: the labels of one node (node name, accessory and port labels) and
// what the user decided about the node's default labels. JAXB reads and writes it as the element "nodeLabels".
package org.calnevan.jbidibc.core.schema.bidiblabels;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.calnevan.jbidibc.core.schema.bidibbase.DefaultLabelsActionType;

@XmlRootElement(name = "nodeLabels")
@XmlAccessorType(XmlAccessType.FIELD)
public class NodeLabels {

    @XmlAttribute
    protected DefaultLabelsActionType defaultLabelsApplied;

    @XmlElement(required = true)
    protected NodeLabel nodeLabel;

    @XmlElement
    protected AccessoryLabels accessoryLabels;

    @XmlElement
    protected PortLabels portLabels;

    public DefaultLabelsActionType getDefaultLabelsApplied() {
        return defaultLabelsApplied;
    }

    public void setDefaultLabelsApplied(DefaultLabelsActionType defaultLabelsApplied) {
        this.defaultLabelsApplied = defaultLabelsApplied;
    }

    public NodeLabel getNodeLabel() {
        return nodeLabel;
    }

    public void setNodeLabel(NodeLabel nodeLabel) {
        this.nodeLabel = nodeLabel;
    }

    public AccessoryLabels getAccessoryLabels() {
        return accessoryLabels;
    }

    public void setAccessoryLabels(AccessoryLabels accessoryLabels) {
        this.accessoryLabels = accessoryLabels;
    }

    public PortLabels getPortLabels() {
        return portLabels;
    }

    public void setPortLabels(PortLabels portLabels) {
        this.portLabels = portLabels;
    }
}

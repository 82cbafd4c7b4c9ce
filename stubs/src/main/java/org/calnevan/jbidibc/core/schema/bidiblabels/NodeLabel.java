// Stand-in for the maker's label schema type: the node's unique id and the name the user gave it.
package org.calnevan.jbidibc.core.schema.bidiblabels;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class NodeLabel {

    @XmlAttribute(required = true)
    protected long uniqueId;

    @XmlAttribute
    protected String userName;

    public long getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(long uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}

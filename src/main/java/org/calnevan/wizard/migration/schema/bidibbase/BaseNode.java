package org.calnevan.wizard.migration.schema.bidibbase;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.calnevan.wizard.migration.schema.nodes.NodeLabel;

/**
 * Basic node information.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BaseNode")
@XmlSeeAlso({ NodeLabel.class })
public class BaseNode {

    // With FIELD access, JAXB reads and writes these fields directly and does not call the getters
    // or setters below.
    @XmlAttribute(name = "userName")
    protected String userName;
    @XmlAttribute(name = "productName")
    protected String productName;
    // A primitive long, so a node that was never set reads as 0 rather than null.
    @XmlAttribute(name = "uniqueId", required = true)
    protected long uniqueId;

    /**
     * Gets the value of the userName property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Sets the value of the userName property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setUserName(String value) {
        this.userName = value;
    }

    /**
     * Gets the value of the productName property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getProductName() {
        return productName;
    }

    /**
     * Sets the value of the productName property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setProductName(String value) {
        this.productName = value;
    }

    /**
     * Gets the value of the uniqueId property.
     * 
     */
    public long getUniqueId() {
        return uniqueId;
    }

    /**
     * Sets the value of the uniqueId property.
     * 
     */
    public void setUniqueId(long value) {
        this.uniqueId = value;
    }

    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    // Compares every field by reflection. A null or unrelated-class argument gives false.
    public boolean equals(Object that) {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    // Built from the same fields as equals, so changing a field while the node is a hash key or
    // set member makes it unfindable.
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    // Returns this for chaining. The declared type is BaseNode, so a chain on a subclass loses the
    // subclass type.
    public BaseNode withUserName(String value) {
        setUserName(value);
        return this;
    }

    public BaseNode withProductName(String value) {
        setProductName(value);
        return this;
    }

    public BaseNode withUniqueId(long value) {
        setUniqueId(value);
        return this;
    }

}

package org.calnevan.wizard.migration.schema.bidibbase;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java element interface generated in the
 * org.calnevan.wizard.migration.schema.bidibbase package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content.
 * The Java representation of XML content can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory methods for each of these are provided in
 * this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package:
     * org.calnevan.wizard.migration.schema.bidibbase
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link BaseNode }
     * 
     */
    public BaseNode createBaseNode() {
        // JAXB finds this package's bound types through this @XmlRegistry class. The new node has
        // null names and uniqueId 0 until populated.
        return new BaseNode();
    }

    /**
     * Create an instance of {@link BaseLabel }
     * 
     */
    public BaseLabel createBaseLabel() {
        return new BaseLabel();
    }

}

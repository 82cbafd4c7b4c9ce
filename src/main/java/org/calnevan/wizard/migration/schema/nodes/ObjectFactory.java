package org.calnevan.wizard.migration.schema.nodes;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java element interface generated in the
 * org.calnevan.wizard.migration.schema.nodes package.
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
     * Must match the namespace in the element declarations below and in the package schema
     * annotation. With a different URI, unmarshalling no longer recognises these elements.
     */
    private final static QName _NodeLabel_QNAME =
        new QName("http://www.calnevan.org/schema/migration/1.0", "nodeLabel");

    private final static QName _Nodes_QNAME =
        new QName("http://www.calnevan.org/schema/migration/1.0", "nodes");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: org.calnevan.wizard.migration.schema.nodes
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link NodeLabel }
     * 
     */
    public NodeLabel createNodeLabel() {
        return new NodeLabel();
    }

    /**
     * Create an instance of {@link Nodes }
     * 
     */
    public Nodes createNodes() {
        return new Nodes();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NodeLabel }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.calnevan.org/schema/migration/1.0", name = "nodeLabel")
    public JAXBElement<NodeLabel> createNodeLabel(NodeLabel value) {
        // Wrap a NodeLabel in this to marshal it as a nodeLabel element. The null scope declares
        // the element global, so it may appear as a document root.
        return new JAXBElement<NodeLabel>(_NodeLabel_QNAME, NodeLabel.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Nodes }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.calnevan.org/schema/migration/1.0", name = "nodes")
    public JAXBElement<Nodes> createNodes(Nodes value) {
        // Same global-scope wrapping, here for the nodes element.
        return new JAXBElement<Nodes>(_Nodes_QNAME, Nodes.class, null, value);
    }

}

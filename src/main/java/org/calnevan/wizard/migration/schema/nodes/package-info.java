/**
 * Binds every JAXB class in this package to one namespace, with local elements qualified.
 */
@XmlSchema(namespace = "http://www.calnevan.org/schema/migration/1.0", elementFormDefault = XmlNsForm.QUALIFIED)
package org.calnevan.wizard.migration.schema.nodes;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;

// Stand-in for the maker's label schema enum: what the user decided about the default labels of a node.
package org.calnevan.jbidibc.core.schema.bidibbase;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum DefaultLabelsActionType {
    APPLIED, IGNORED;
}

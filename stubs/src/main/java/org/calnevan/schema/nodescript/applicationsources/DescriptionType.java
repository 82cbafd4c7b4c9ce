// Stands in for the maker's node script catalogue schema: a text in one language (attribute lang).
package org.calnevan.schema.nodescript.applicationsources;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
public class DescriptionType {

    @XmlAttribute
    private String lang;

    @XmlValue
    private String text;

    public String getLang() {
        return lang;
    }

    public String getText() {
        return text;
    }
}

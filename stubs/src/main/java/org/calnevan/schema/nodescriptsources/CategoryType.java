// Stands in for the maker's node script catalogue schema: a script category, the folder (key) beside
// nodeScriptSources.xml that holds its *.nodescript files, with texts per language.
package org.calnevan.schema.nodescriptsources;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import org.calnevan.schema.nodescript.applicationsources.DescriptionType;

@XmlAccessorType(XmlAccessType.FIELD)
public class CategoryType {

    @XmlAttribute
    private String key;

    private List<DescriptionType> description = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public List<DescriptionType> getDescription() {
        return description;
    }
}

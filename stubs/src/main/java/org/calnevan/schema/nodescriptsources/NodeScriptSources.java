// Stands in for the maker's node script catalogue schema: the root of nodeScriptSources.xml, the script
// categories.
package org.calnevan.schema.nodescriptsources;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "nodeScriptSources")
@XmlAccessorType(XmlAccessType.FIELD)
public class NodeScriptSources {

    private List<CategoryType> category = new ArrayList<>();

    public List<CategoryType> getCategory() {
        return category;
    }
}

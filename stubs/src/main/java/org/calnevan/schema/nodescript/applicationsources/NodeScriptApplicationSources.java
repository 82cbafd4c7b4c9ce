// Stands in for the maker's node script catalogue schema: the root of nodeScriptApplicationSources.xml, the
// application categories of the products.
package org.calnevan.schema.nodescript.applicationsources;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "nodeScriptApplicationSources")
@XmlAccessorType(XmlAccessType.FIELD)
public class NodeScriptApplicationSources {

    private List<ApplicationCategoryType> applicationCategory = new ArrayList<>();

    public List<ApplicationCategoryType> getApplicationCategory() {
        return applicationCategory;
    }
}

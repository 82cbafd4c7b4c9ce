// Stands in for the maker's node script catalogue schema: an application category of a product, with its scripts.
package org.calnevan.schema.nodescript.applicationsources;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

@XmlAccessorType(XmlAccessType.FIELD)
public class ApplicationCategoryType {

    @XmlAttribute
    private String applicationCategoryKey;

    @XmlAttribute
    private boolean enabled = true;

    private SupportedProductType supportedProduct;

    @XmlElementWrapper(name = "descriptions")
    @XmlElement(name = "description")
    private List<DescriptionType> descriptions = new ArrayList<>();

    private List<NodeScriptDataType> nodeScriptData = new ArrayList<>();

    public String getApplicationCategoryKey() {
        return applicationCategoryKey;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public SupportedProductType getSupportedProduct() {
        return supportedProduct;
    }

    public List<DescriptionType> getDescriptions() {
        return descriptions;
    }

    public List<NodeScriptDataType> getNodeScriptData() {
        return nodeScriptData;
    }
}

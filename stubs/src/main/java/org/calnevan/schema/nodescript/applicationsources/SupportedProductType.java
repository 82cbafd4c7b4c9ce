// Stands in for the maker's node script catalogue schema: the products ("vid-pid", decimal) an application
// category is for.
package org.calnevan.schema.nodescript.applicationsources;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class SupportedProductType {

    private List<String> vidPid = new ArrayList<>();

    public List<String> getVidPid() {
        return vidPid;
    }
}

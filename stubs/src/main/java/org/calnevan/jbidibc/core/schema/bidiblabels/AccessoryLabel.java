// Stand-in for the maker's label schema type: the label of an accessory with the labels of its aspects.
package org.calnevan.jbidibc.core.schema.bidiblabels;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.calnevan.jbidibc.core.schema.bidibbase.BaseLabel;

@XmlAccessorType(XmlAccessType.FIELD)
public class AccessoryLabel extends BaseLabel {

    @XmlElement
    protected List<BaseLabel> aspectLabel = new ArrayList<>();

    public List<BaseLabel> getAspectLabel() {
        return aspectLabel;
    }
}

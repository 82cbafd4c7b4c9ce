// Stands in for the maker's node script catalogue schema: one script of an application category, its file
// (relative to the catalogue file), texts per language and the instruction file shown before it runs.
package org.calnevan.schema.nodescript.applicationsources;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

@XmlAccessorType(XmlAccessType.FIELD)
public class NodeScriptDataType {

    @XmlElementWrapper(name = "descriptions")
    @XmlElement(name = "description")
    private List<DescriptionType> descriptions = new ArrayList<>();

    @XmlElementWrapper(name = "instructions")
    @XmlElement(name = "instruction")
    private List<DescriptionType> instructions = new ArrayList<>();

    @XmlAttribute
    private String filePath;

    @XmlAttribute
    private String hyperlink;

    @XmlAttribute
    private String author;

    @XmlAttribute
    private boolean enabled = true;

    @XmlAttribute
    private String instructionPath;

    @XmlAttribute
    private String instructionImage;

    public List<DescriptionType> getDescriptions() {
        return descriptions;
    }

    public List<DescriptionType> getInstructions() {
        return instructions;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getHyperlink() {
        return hyperlink;
    }

    public String getAuthor() {
        return author;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getInstructionPath() {
        return instructionPath;
    }

    public String getInstructionImage() {
        return instructionImage;
    }
}

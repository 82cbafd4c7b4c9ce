// Stand-in for the maker's JSON types (org.calnevan.api.json.types.dccmapping.DccAccessoryAspect): a DCC
// accessory address and aspect of the mapping file.
package org.calnevan.api.json.types.dccmapping;

public class DccAccessoryAspect {

    private Integer dccAccessoryAddress;

    private Integer aspectNumber;

    public Integer getDccAccessoryAddress() {
        return dccAccessoryAddress;
    }

    public void setDccAccessoryAddress(Integer dccAccessoryAddress) {
        this.dccAccessoryAddress = dccAccessoryAddress;
    }

    public DccAccessoryAspect withDccAccessoryAddress(Integer dccAccessoryAddress) {
        this.dccAccessoryAddress = dccAccessoryAddress;
        return this;
    }

    public Integer getAspectNumber() {
        return aspectNumber;
    }

    public void setAspectNumber(Integer aspectNumber) {
        this.aspectNumber = aspectNumber;
    }

    public DccAccessoryAspect withAspectNumber(Integer aspectNumber) {
        this.aspectNumber = aspectNumber;
        return this;
    }

    @Override
    public String toString() {
        return "DccAccessoryAspect[dccAccessoryAddress=" + dccAccessoryAddress + ", aspectNumber=" + aspectNumber + "]";
    }
}

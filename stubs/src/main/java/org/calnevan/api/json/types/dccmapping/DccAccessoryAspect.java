// Stands in for the maker's JSON type of a DCC accessory aspect in an accessory mapping: the DCC accessory address and
// the aspect; both null when the mapping is deleted.
package org.calnevan.api.json.types.dccmapping;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DccAccessoryAspect {

    private Integer dccAccessoryAddress;

    private Integer aspectNumber;

    public Integer getDccAccessoryAddress() {
        return dccAccessoryAddress;
    }

    public DccAccessoryAspect withDccAccessoryAddress(Integer dccAccessoryAddress) {
        this.dccAccessoryAddress = dccAccessoryAddress;
        return this;
    }

    public Integer getAspectNumber() {
        return aspectNumber;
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

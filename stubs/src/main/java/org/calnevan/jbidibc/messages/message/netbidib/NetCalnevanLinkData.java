// Stands in for the protocol library's netCalnevan link data: what one end of a netCalnevan TCP link knows about
// itself or its partner (unique id, name, pairing and logon state).
package org.calnevan.jbidibc.messages.message.netbidib;

import org.calnevan.jbidibc.messages.utils.ByteUtils;

public class NetCalnevanLinkData {

    public enum PartnerType {
        LOCAL, REMOTE
    }

    public enum PairingStatus {
        UNKNOWN, PAIRED, UNPAIRED
    }

    public enum LogonStatus {
        LOGGED_OFF, LOGGED_ON
    }

    private final PartnerType partnerType;

    private Long uniqueId;

    private String requestorName;

    private PairingStatus pairingStatus = PairingStatus.UNKNOWN;

    private LogonStatus logonStatus = LogonStatus.LOGGED_OFF;

    public NetCalnevanLinkData(PartnerType partnerType) {
        this.partnerType = partnerType;
    }

    public Long getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(Long uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getRequestorName() {
        return requestorName;
    }

    public void setRequestorName(String requestorName) {
        this.requestorName = requestorName;
    }

    public PairingStatus getPairingStatus() {
        return pairingStatus;
    }

    public void setPairingStatus(PairingStatus pairingStatus) {
        this.pairingStatus = pairingStatus;
    }

    public LogonStatus getLogonStatus() {
        return logonStatus;
    }

    public void setLogonStatus(LogonStatus logonStatus) {
        this.logonStatus = logonStatus;
    }

    @Override
    public String toString() {
        return "NetCalnevanLinkData[" + partnerType + ", uniqueId=" + (uniqueId != null ? ByteUtils.getUniqueIdAsString(uniqueId) : null)
            + ", requestorName=" + requestorName + ", " + pairingStatus + ", " + logonStatus + "]";
    }
}

/*
 * Observable experimental settings: speedometer timeout, loco video switch and URI, a group of
 * dcca timing and retry values, look and feel, distributed mode, turntable angle offset, partial
 * node loading, disconnect on wrong message number and a bulk window size. Each value is a getter
 * and setter pair, and each pair has a PROPERTY_ constant whose text is that pair's bean property
 * name. Integer values are plain int, so none of them can be unset or null.
 */
package org.calnevan.wizard.common.model.settings;

import org.calnevan.wizard.api.model.bean.ObservableBean;
import org.calnevan.wizard.common.model.settings.types.LookAndFeel;

public interface ExperimentalSettingsInterface extends ObservableBean {

    /**
     * Each constant matches its accessor pair, e.g. "speedometerTimeout" for getSpeedometerTimeout
     * and setSpeedometerTimeout, so renaming an accessor means changing the constant with it.
     */
    String PROPERTY_SPEEDOMETER_TIMEOUT = "speedometerTimeout";

    String PROPERTY_LOCOVIDEO_ENABLED = "locoVideoEnabled";

    String PROPERTY_LOCOVIDEO_URI = "locoVideoUri";

    /**
     * The five dcca constants cover the decoder timeout, answer retries, logon assign acknowledge
     * timeout, logon assign retries and logon enable interval.
     */
    String PROPERTY_DCCA_DECODER_TIMEOUT = "dccaDecoderTimeout";

    String PROPERTY_DCCA_MAX_ANSWER_RETRY_COUNT = "dccaMaxAnswerRetryCount";

    String PROPERTY_DCCA_LOGONASSIGN_ACKN_TIMEOUT = "dccaLogonAssignAcknTimeout";

    String PROPERTY_DCCA_MAX_LOGONASSIGN_RETRY_COUNT = "dccaMaxLogonAssignRetryCount";

    String PROPERTY_DCCA_LOGONENABLE_INTERVAL = "dccaLogonEnableInterval";

    String PROPERTY_LOOK_AND_FEEL = "lookAndFeel";

    String PROPERTY_CALNEVAN_DISTRIBUTED_ENABLED = "calnevanDistributedEnabled";

    String PROPERTY_TURNTABLE_ANGLE_OFFSET = "turntableAngleOffset";

    String PROPERTY_PARTIAL_NODE_LOADING_ENABLED = "partialNodeLoadingEnabled";

    String PROPERTY_DISCONNECT_ON_WRONG_MESSAGENUMBER = "disconnectOnWrongMessageNumber";

    String PROPERTY_FEATURE_GET_BULKWINDOWSIZE = "featureGetBulkWindowSize";

    int getSpeedometerTimeout();

    void setSpeedometerTimeout(int speedometerTimeout);

    boolean isLocoVideoEnabled();

    void setLocoVideoEnabled(boolean locoVideoEnabled);

    String getLocoVideoUri();

    void setLocoVideoUri(String locoVideoUri);

    int getDccaDecoderTimeout();

    void setDccaDecoderTimeout(int dccaDecoderTimeout);

    int getDccaMaxAnswerRetryCount();

    void setDccaMaxAnswerRetryCount(int dccaMaxAnswerRetryCount);

    int getDccaLogonAssignAcknTimeout();

    void setDccaLogonAssignAcknTimeout(int dccaLogonAssignAcknTimeout);

    int getDccaMaxLogonAssignRetryCount();

    void setDccaMaxLogonAssignRetryCount(int dccaMaxLogonAssignRetryCount);

    int getDccaLogonEnableInterval();

    void setDccaLogonEnableInterval(int dccaLogonEnableInterval);

    /**
     * lookAndFeel and locoVideoUri are the only object-typed values here, so only they can be
     * null.
     */
    LookAndFeel getLookAndFeel();

    void setLookAndFeel(LookAndFeel lookAndFeel);

    boolean isCalnevanDistributedEnabled();

    void setCalnevanDistributedEnabled(boolean calnevanDistributedEnabled);

    int getTurntableAngleOffset();

    void setTurntableAngleOffset(int turntableAngleOffset);

    boolean isPartialNodeLoadingEnabled();

    void setPartialNodeLoadingEnabled(boolean partialNodeLoadingEnabled);

    boolean isDisconnectOnWrongMessageNumber();

    void setDisconnectOnWrongMessageNumber(boolean disconnectOnWrongMessageNumber);

    int getFeatureGetBulkWindowSize();

    void setFeatureGetBulkWindowSize(int featureGetBulkWindowSize);
}

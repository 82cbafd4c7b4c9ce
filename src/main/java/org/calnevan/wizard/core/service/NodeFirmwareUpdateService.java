/*
 * Runs the firmware update of one node over a connection and answers firmware repository queries.
 * updateFirmware loads each requested firmware part from an archive through prepareFirmware and
 * builds a NodeFirmwareUpdateProcess, passing this service in as its FirmwareSender. It records
 * the update in a map keyed by the node's unique id and runs the process on an io thread,
 * forwarding its progress and status subjects to the status publisher until the worker ends.
 * sendCommand sends one update operation and maps the node's reply to success or failure.
 * getFirmwareDetails finds an archive in the repository listing and converts its definition tree
 * into JSON types through handleNode, handleDeviceNode and handleFirmwareNode.
 */
package org.calnevan.wizard.core.service;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.SingleSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.CollectionUtils;
import org.calnevan.api.json.types.NodeStatusInformation;
import org.calnevan.api.json.types.ProcessingStatusType;
import org.calnevan.api.json.types.firmware.DeviceNodeType;
import org.calnevan.api.json.types.firmware.FirmwareNodeTextType;
import org.calnevan.api.json.types.firmware.FirmwareNodeType;
import org.calnevan.api.json.types.firmware.FirmwareUpdateProgressInfo;
import org.calnevan.api.json.types.firmware.FirmwareVersionInfo;
import org.calnevan.api.json.types.firmware.NodeFirmware;
import org.calnevan.api.json.types.firmware.VersionType;
import org.calnevan.jbidibc.exchange.calnevan.FirmwareFactory;
import org.calnevan.jbidibc.exchange.firmware.DeviceNode;
import org.calnevan.jbidibc.exchange.firmware.Firmware;
import org.calnevan.jbidibc.exchange.firmware.FirmwareDefinitionType;
import org.calnevan.jbidibc.exchange.firmware.FirmwareNode;
import org.calnevan.jbidibc.exchange.firmware.NodeTextType;
import org.calnevan.jbidibc.exchange.firmware.NodeType;
import org.calnevan.jbidibc.messages.FirmwareUpdateStat;
import org.calnevan.jbidibc.messages.enums.FirmwareUpdateOperation;
import org.calnevan.jbidibc.messages.enums.FirmwareUpdateState;
import org.calnevan.jbidibc.messages.exception.NoAnswerException;
import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.model.connection.CalnevanConnection;
import org.calnevan.wizard.api.notification.FirmwareUpdateStatus;
import org.calnevan.wizard.core.model.connection.ConnectionRegistry;
import org.calnevan.wizard.core.model.firmware.FirmwareUpdatePart;
import org.calnevan.wizard.core.service.firmware.FirmwareSender;
import org.calnevan.wizard.core.service.firmware.FirmwareUpdateProcess;
import org.calnevan.wizard.core.service.firmware.NodeFirmwareUpdateProcess;
import org.calnevan.wizard.core.service.firmware.exception.FirmwareUpdateException;
import org.calnevan.wizard.firmwarerepo.core.NodeFirmwareRepoService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NodeFirmwareUpdateService implements FirmwareUpdateService, FirmwareSender {
    private static final Logger LOGGER = LoggerFactory.getLogger(NodeFirmwareUpdateService.class);

    @Autowired
    private ConnectionRegistry connectionRegistry;

    @Autowired
    private FirmwareUpdateStatusPublisher firmwareUpdateStatusPublisher;

    @Autowired
    private NodeFirmwareRepoService nodeFirmwareRepoService;

    @Autowired
    private SettingsService settingsService;

    /**
     * Running updates keyed by node unique id. An entry is removed when its worker completes or
     * fails. Entries are put on the caller's thread and removed on io threads.
     */
    private Map<Long, FirmwareUpdate> firmwareUpdates = new ConcurrentHashMap<>();

    /**
     * Bundles one running process with its progress subject and a composite that gathers the
     * worker, progress and status subscriptions, so a single dispose of the composite stops all
     * three.
     */
    private static class FirmwareUpdate {
        private final FirmwareUpdateProcess firmwareUpdateProcess;

        private final Subject<FirmwareUpdateProgressInfo> progress;

        private final CompositeDisposable compositeDisposable = new CompositeDisposable();

        public FirmwareUpdate(FirmwareUpdateProcess firmwareUpdateProcess,
            Subject<FirmwareUpdateProgressInfo> progress) {
            this.firmwareUpdateProcess = firmwareUpdateProcess;
            this.progress = progress;
        }

        public FirmwareUpdateProcess getFirmwareUpdateProcess() {
            return this.firmwareUpdateProcess;
        }

        public Subject<FirmwareUpdateProgressInfo> getProgress() {
            return this.progress;
        }

        public CompositeDisposable getCompositeDisposable() {
            return this.compositeDisposable;
        }
    }

    /**
     * Returns after a short wait, not when the update ends; the caller learns the outcome only
     * through finishedSubject, which gets true when the worker completes and false when it fails.
     * An empty nodesList throws IndexOutOfBoundsException at the get(0) below.
     */
    @Override
    public void updateFirmware(String connectionId, String firmwareArchivePath, String destinationQualifier,
        FirmwareVersionInfo firmwareVersionInfo, DeviceNodeType deviceNode, List<NodeInterface> nodesList,
        SingleSubject<Boolean> finishedSubject) {
        // The connection is looked up before any status is published and is handed to the process
        // unchanged.
        CalnevanConnection connection = ConnectionUtils.findConnection(connectionRegistry, connectionId);
        // only the first node in the list is updated
        final NodeInterface node = nodesList.get(0);
        LOGGER.info("Current node to update: {}", node);
        final long uniqueId = node.getUniqueId();
        // publish the start of the update
        firmwareUpdateStatusPublisher.publishProgress(connectionId, destinationQualifier,
            org.calnevan.jbidibc.messages.utils.NodeUtils.formatAddressLong(node.getAddr()), uniqueId, 0,
            FirmwareUpdateStatus.FirmwareUpdateStatusAction.RUNNING, null);
        // Adapter that lets prepareFirmware report load results before a process exists; each call
        // becomes a ProcessingStatusType published for this node, with the unique id carried as a
        // double and the varargs turned into a list.
        org.calnevan.wizard.core.service.firmware.FirmwareUpdateStatus prepareStatus =
            new org.calnevan.wizard.core.service.firmware.FirmwareUpdateStatus() {
                @Override
                public void addProcessingStatus(String processingStatusKey,
                    NodeStatusInformation.StatusLevel statusLevel, Object... args) {
                    ProcessingStatusType processingStatus =
                        new ProcessingStatusType((double) node.getUniqueId(), statusLevel, processingStatusKey,
                            Arrays.asList(args));
                    firmwareUpdateStatusPublisher.publishStatus(destinationQualifier, uniqueId, processingStatus);
                }
            };
        // convert the json filenames into the internal representation
        List<FirmwareNode> firmwareFiles = new ArrayList<>();
        for (FirmwareNodeType fwNode : deviceNode.getNode()) {
            FirmwareNode firmwareNode = new FirmwareNode().withFilename(fwNode.getFilename())
                .withDestinationNumber(fwNode.getDestinationNumber());
            LOGGER.info("Add new firmware node: {}", firmwareNode);
            firmwareFiles.add(firmwareNode);
        }
        // If any part fails to load, the FirmwareUpdateException thrown here leaves this method
        // before a map entry or worker exists, so neither finishedSubject nor the end progress is
        // published.
        List<FirmwareUpdatePart> firmwareUpdateParts =
            prepareFirmware(firmwareFiles, firmwareArchivePath, prepareStatus);
        // Handed to the process only; the caller's finishedSubject is completed by the worker
        // callbacks below, not by this subject.
        SingleSubject<Boolean> subjectFinish = SingleSubject.create();
        // A BehaviorSubject keeps its latest value, so progress the io worker emits before the
        // subscription further down is made still reaches that subscriber, at least the most
        // recent value.
        BehaviorSubject<FirmwareUpdateProgressInfo> progressIndicator = BehaviorSubject.create();
        BehaviorSubject<ProcessingStatusType> processingStatusSubject = BehaviorSubject.create();
        FirmwareUpdateProcess firmwareUpdateProcess = new NodeFirmwareUpdateProcess(connectionId, this,
            progressIndicator, processingStatusSubject);
        firmwareUpdateProcess.prepareUpdateFirmware(connection, node, firmwareUpdateParts, subjectFinish);

        // track the firmware update process
        FirmwareUpdate firmwareUpdate = new FirmwareUpdate(firmwareUpdateProcess, progressIndicator);
        // A second update of the same node replaces this entry; the callbacks below use
        // remove(key, value), so they only drop the entry they themselves put.
        firmwareUpdates.put(uniqueId, firmwareUpdate);

        // fromCallable runs the process's call once per subscription on an io thread, emits its
        // single result and then completes, so onNext is followed by onComplete unless call
        // throws.
        Observable<FirmwareUpdateStatusResult> worker =
            Observable.fromCallable(firmwareUpdateProcess).subscribeOn(Schedulers.io());
        // The result callback publishes 100 percent together with the action the process returned,
        // before the completion callback signals the caller.
        Disposable disposable = worker.subscribe((result) -> {
            LOGGER.info("Firmware update has finished, result: {}", result);
            firmwareUpdateStatusPublisher.publishProgress(connectionId, destinationQualifier, null, uniqueId, 100,
                result.getResult(), null);
        }, (error) -> {
            LOGGER.warn("The firmware update caused an error:", error);
            // On failure the caller gets false, the entry is dropped and the composite is
            // disposed, which also ends the progress and status subscriptions.
            finishedSubject.onSuccess(false);
            firmwareUpdates.remove(uniqueId, firmwareUpdate);
            firmwareUpdate.getCompositeDisposable().dispose();
        }, () -> {
            LOGGER.info("The firmware update has completed.");
            finishedSubject.onSuccess(true);
            worker.unsubscribeOn(Schedulers.io());
            // Removing the entry and disposing its composite also ends the progress and status
            // subscriptions of this update. The entry of a later update of the same node stays.
            firmwareUpdates.remove(uniqueId, firmwareUpdate);
            LOGGER.info("The firmware update operation has completed and the map entry was removed: {}",
                firmwareUpdate);
            firmwareUpdate.getCompositeDisposable().dispose();
        });

        // distinctUntilChanged drops a value equal to the one just before it, so repeated
        // identical progress reports are published once.
        Disposable progressDisposable = progressIndicator.distinctUntilChanged().subscribe((progress) -> {
            LOGGER.info("Publish the status with the progress: {}", progress);
            firmwareUpdateStatusPublisher.publishProgress(destinationQualifier, uniqueId, progress);
        });

        Disposable processingStatusDisposable = processingStatusSubject.distinctUntilChanged().subscribe((status) -> {
            LOGGER.info("Publish the status: {}", status);
            // publish the status
            firmwareUpdateStatusPublisher.publishStatus(destinationQualifier, uniqueId, status);
        });

        // If the worker already finished and disposed the composite, each add below disposes the
        // given subscription at once instead of keeping it.
        firmwareUpdate.getCompositeDisposable().add(disposable);
        firmwareUpdate.getCompositeDisposable().add(progressDisposable);
        firmwareUpdate.getCompositeDisposable().add(processingStatusDisposable);

        // Delays the return by 100 ms; an interruption only ends the wait early and is logged, and
        // the update keeps running either way.
        try {
            Thread.sleep(100);
        }
        catch (Exception ex) {
            LOGGER.warn("Wait 100ms before return was interrupted.", ex);
        }
        LOGGER.info(">> Wait for finish.");

    }

    /**
     * Prepare the firmware update for the specified node.
     * 
     * @param firmwareFiles
     *            the firmware files
     * @return the firmware update parts
     */
    protected List<FirmwareUpdatePart> prepareFirmware(List<FirmwareNode> firmwareFiles, String firmwareArchivePath,
        org.calnevan.wizard.core.service.firmware.FirmwareUpdateStatus updateProcess) {
        // One part is built per firmware node in list order; the first node whose content fails to
        // load stops the whole preparation.
        List<FirmwareUpdatePart> firmwareUpdateParts = new LinkedList<FirmwareUpdatePart>();
        FirmwareFactory firmwareFactory = FirmwareFactory.createInstance();

        for (FirmwareNode firmwareNode : firmwareFiles) {
            int fileSize = 0;
            // Every node reads from the same archive file; the node's filename picks the entry
            // inside it.
            File firmwareFile = new File(firmwareArchivePath);

            int destination = firmwareNode.getDestinationNumber();
            List<String> firmwareContent = null;
            try {
                LOGGER.info("Load firmware from file into buffer: {}", firmwareArchivePath);

                firmwareContent = firmwareFactory.getFirmwareContent(firmwareFile, firmwareNode.getFilename());
                if (CollectionUtils.isNotEmpty(firmwareContent)) {
                    // The size is the sum of the line lengths without line terminators, for
                    // example lines of 43 and 11 characters give 54.
                    for (String line : firmwareContent) {
                        fileSize += line.length();
                    }

                    LOGGER.info("Load firmware from file into buffer passed. Total number of packets to transfer: {}",
                        firmwareContent.size());

                    updateProcess.addProcessingStatus(
                        Resources.prepareResourceKey(NodeFirmwareUpdateService.class, "status.load-firmware-passed"),
                        NodeStatusInformation.StatusLevel.Info, firmwareNode.getFilename());
                }
                else {
                    LOGGER.warn("No firmware content found for firmwareNode: {}", firmwareNode);

                    // Null or empty content is thrown here so that the catch below reports the
                    // failed status and rethrows it, like any load error, as
                    // FirmwareUpdateException.
                    throw new RuntimeException("No firmware content found");
                }
            }
            catch (Exception e) {
                LOGGER.warn("Load firmware from file into buffer failed", e);

                updateProcess.addProcessingStatus(
                    Resources.prepareResourceKey(NodeFirmwareUpdateService.class, "status.load-firmware-failed"),
                    NodeStatusInformation.StatusLevel.Error, firmwareNode.getFilename());

                throw new FirmwareUpdateException("Prepare firmware failed.");
            }

            // The destination number comes from the node, so parts for several destinations can
            // share one archive.
            FirmwareUpdatePart firmwareUpdatePart =
                new FirmwareUpdatePart(firmwareNode.getFilename(), firmwareContent, destination, fileSize);
            firmwareUpdateParts.add(firmwareUpdatePart);
        }
        return firmwareUpdateParts;
    }

    /**
     * Send the firmware update command to a node.
     *
     * @param connection
     *            the connection
     * @param node
     *            the node
     * @param requestOperation
     *            the firmware update operation
     * @param data
     *            optional additional data
     * @return true if the command was successfully send to node
     */
    @Override
    public boolean sendCommand(CalnevanConnection connection, NodeInterface node,
        FirmwareUpdateOperation requestOperation, byte... data) {
        // Stays false unless a reply arrives whose state is the one expected: READY after ENTER,
        // DATA after SETDEST or DATA. Any other operation, EXIT included, always returns false
        // even when the node answers.
        boolean result = false;
        FirmwareUpdateStat updateStat = null;
        try {
            updateStat = connection.sendFirmwareUpdateOperation(node, requestOperation, data);
        }
        catch (NoAnswerException ex) {
            // A missing answer leaves updateStat null; only operations other than ENTER and EXIT
            // are traced as timeouts with a retry flagged.
            switch (requestOperation) {
                case ENTER:
                    LOGGER.warn("No answer received during enter firmware update mode.", ex);
                    break;
                case EXIT:
                    LOGGER.warn("No answer received during exit firmware update mode.", ex);
                    break;
                default:
                    LOGGER
                        .warn("No answer received during firmware update, try send data again.", ex);
                    traceTimeout(requestOperation, true);
                    break;
            }
        }

        // Only a DATA block is sent a second time, so a DATA operation gets at most two attempts
        // while SETDEST, ENTER and EXIT get one.
        if (updateStat == null && FirmwareUpdateOperation.DATA == requestOperation) {
            LOGGER.warn("Try to retransfer the data block.");
            // try again to send the operation once more if we wait for a data message
            try {
                updateStat = connection.sendFirmwareUpdateOperation(node, requestOperation, data);
            }
            catch (NoAnswerException ex) {
                LOGGER
                    .warn(
                        "No answer received during firmware update when retry send data. Firmware update process will be aborted.",
                        ex);
                // When the retry gets no answer as well, updateStat stays null and the method logs
                // the missing stat and returns false.
                traceTimeout(requestOperation, false);
            }
        }

        if (updateStat != null) {
            LOGGER.info("Received update stat, timeout: {}, state: {}, last operation: {}", updateStat.getTimeout(),
                updateStat.getState(), requestOperation);

            // wait for the timeout from the node if defined
            if (updateStat.getTimeout() > 0) {
                // 100 = 1s
                int extendedTime = (updateStat.getTimeout() * 10);
                LOGGER.warn("The node requested a wait to complete: {} ms", extendedTime);
                traceMoreTimeRequested(extendedTime);
                try {
                    Thread.sleep(extendedTime);
                }
                catch (InterruptedException ex) {
                    // An interruption only shortens the wait; the reply state is still checked
                    // below.
                    LOGGER.warn("Wait for extended wait time was interrupted.");
                }
                traceContinueAfterMoreTimeRequested(extendedTime);
            }

            // The state is taken from the same reply whose timeout was waited for, so success is
            // decided only after any requested wait.
            FirmwareUpdateState state = updateStat.getState();
            if (((requestOperation == FirmwareUpdateOperation.ENTER) && (state == FirmwareUpdateState.READY))
                || ((requestOperation == FirmwareUpdateOperation.SETDEST) && (state == FirmwareUpdateState.DATA))
                || ((requestOperation == FirmwareUpdateOperation.DATA) && (state == FirmwareUpdateState.DATA))) {
                result = true;
            }
        }
        else {
            LOGGER.warn("No updateStat received for operation: {}", requestOperation);
        }

        LOGGER.debug("sendCommand return result: {}", result);
        return result;
    }

    private void traceTimeout(FirmwareUpdateOperation requestOperation, boolean retry) {
        LOGGER.warn("Timeout during firmware update operation: {}, retry: {}", requestOperation, retry);
    }

    private void traceMoreTimeRequested(int extendedTime) {
    }

    private void traceContinueAfterMoreTimeRequested(int extendedTime) {
    }

    @Override
    public List<FirmwareVersionInfo> queryAvailableFirmware() {
        return nodeFirmwareRepoService.queryAvailableFirmware();
    }

    @Override
    public NodeFirmware getFirmwareDetails(int vendorId, int productId, String version) {
        LOGGER.info("Get the firmware details, vendorId: {}, productId: {}, version: {}.", vendorId, productId,
            version);

        // The first repository entry with the same manufacturer id, product id and a version equal
        // ignoring case wins; with no match the path stays null.
        String firmwareArchivePath = null;
        List<FirmwareVersionInfo> availableFirmware = nodeFirmwareRepoService.queryAvailableFirmware();
        for (FirmwareVersionInfo info : availableFirmware) {
            LOGGER.info("Process current info: {}", info);
            if (vendorId == info.getManufacturerId() && productId == info.getProductId()
                && version.equalsIgnoreCase(info.getVersion())) {
                firmwareArchivePath = info.getFileLocation();
                break;
            }
        }

        LOGGER.info("Look for firmware at path: {}", firmwareArchivePath);
        // The ids and version are filled in whether or not an archive was found, so a result is
        // returned even without a definition.
        NodeFirmware nodeFirmware = new NodeFirmware();
        nodeFirmware.setManufacturerId(vendorId);
        nodeFirmware.setProductId(productId);
        // VersionType is built with the version string first, then productId, then vendorId.
        nodeFirmware.setVersion(new VersionType(version, productId, vendorId));
        nodeFirmware.setFirmwarePath(firmwareArchivePath);

        Firmware firmware = FirmwareFactory.createInstance().getFirmware(firmwareArchivePath);
        // The definition is only set when the archive yields one; otherwise the returned object
        // has no firmware definition.
        if (firmware != null && firmware.getFirmwareDefinition() != null) {
            LOGGER.info("Prepare from firmware: {}", firmware);
            FirmwareDefinitionType firmwareDef = firmware.getFirmwareDefinition();
            org.calnevan.api.json.types.firmware.FirmwareDefinitionType firmwareDefinition =
                new org.calnevan.api.json.types.firmware.FirmwareDefinitionType();
            firmwareDefinition.setCvFilename(firmwareDef.getCvFilename());

            // Each top-level entry goes through handleNode, which converts DeviceNode entries and
            // ignores every other node type.
            for (NodeType nodeTypeEx : firmwareDef.getNode()) {
                handleNode(firmwareDefinition, nodeTypeEx);
            }
            nodeFirmware.setFirmwareDefinition(firmwareDefinition);
        }
        return nodeFirmware;
    }

    protected void handleNode(org.calnevan.api.json.types.firmware.FirmwareDefinitionType firmwareDefinition,
        NodeType nodeTypeEx) {
        if (nodeTypeEx instanceof DeviceNode) {
            DeviceNode deviceNodeEx = (DeviceNode) nodeTypeEx;
            handleDeviceNode(firmwareDefinition, deviceNodeEx);
        }
    }

    protected void handleDeviceNode(org.calnevan.api.json.types.firmware.FirmwareDefinitionType firmwareDefinition,
        DeviceNode deviceNodeEx) {
        LOGGER.info("Handle the deviceNodeEx: {}", deviceNodeEx);
        // Comment, VID and PID are copied; VID and PID are boxed through Integer.valueOf.
        DeviceNodeType deviceNodeType = new DeviceNodeType().withComment(deviceNodeEx.getComment())
            .withVid(Integer.valueOf(deviceNodeEx.getVID())).withPid(Integer.valueOf(deviceNodeEx.getPID()));

        for (NodeTextType nodeTextEx : deviceNodeEx.getNodetext()) {
            FirmwareNodeTextType nodeText =
                new FirmwareNodeTextType().withLang(nodeTextEx.getLang()).withText(nodeTextEx.getText());
            deviceNodeType.getNodeText().add(nodeText);
        }
        // The device entry is added before its children are filled in; since the same object is
        // added, the firmware entries appended later still show up under it.
        firmwareDefinition.getNode().add(deviceNodeType);

        // Only direct FirmwareNode children are converted; other child types, nested device nodes
        // among them, are not visited.
        for (NodeType nodeTypeEx : deviceNodeEx.getNode()) {
            if (nodeTypeEx instanceof FirmwareNode) {
                FirmwareNode firmwareNodeEx = (FirmwareNode) nodeTypeEx;
                handleFirmwareNode(deviceNodeType, firmwareNodeEx);
            }
        }
    }

    /**
     * Copies destination number, filename and texts in order; updateFirmware later reads the
     * filename and destination number back from these entries to build its FirmwareNode list.
     */
    protected void handleFirmwareNode(DeviceNodeType deviceNodeType, FirmwareNode firmwareNodeEx) {
        LOGGER.info("Handle the firmwareNodeEx: {}", firmwareNodeEx);
        FirmwareNodeType firmwareNode =
            new FirmwareNodeType().withDestinationNumber(firmwareNodeEx.getDestinationNumber())
                .withFilename(firmwareNodeEx.getFilename());
        for (NodeTextType nodeTextEx : firmwareNodeEx.getNodetext()) {
            FirmwareNodeTextType nodeText =
                new FirmwareNodeTextType().withLang(nodeTextEx.getLang()).withText(nodeTextEx.getText());
            firmwareNode.getNodeText().add(nodeText);
        }
        deviceNodeType.getNode().add(firmwareNode);
    }
}

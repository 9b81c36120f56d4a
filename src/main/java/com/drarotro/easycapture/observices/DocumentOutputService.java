/*
 * Follows the sending of a document to its outputs and works out the document's final state from
 * them. initOutput locks the bean, marks it SEND_IN_PROGRESS, replaces old outputs and stores the
 * states to apply on success and on failure. Each later status update reloads the bean, stores the
 * output, logs SENT or FAILED results, and calls checkDocumentFinishOutputStatus. Once no output
 * is in progress, that method applies the fail or success state, clears both, unlocks the bean and
 * saves it. outputExists checks an output type against the "tools.output" configuration list.
 */
package com.drarotro.easycapture.observices;

import com.google.inject.Inject;
import com.drarotro.common.utils.IOBConfiguration;
import com.drarotro.easycapture.core.configuration.MessagesI18n;
import com.drarotro.easycapture.core.dao.general.AppInformationDAO;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutput;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutputs;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.output.OutputType;
import com.drarotro.easycapture.core.model.output.StandardOutput;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.General.AppService;
import com.drarotro.easycapture.core.services.document.DocumentBeanService;
import com.drarotro.easycapture.core.services.logs.LogService;

import java.util.Arrays;
import java.util.List;

public class DocumentOutputService {


    private final AppService appService;
    private final DocumentBeanService documentBeanService;
    private final LogService logService;
    private final MessagesI18n messagesI18n;
    private final IOBConfiguration configuration;
    private final AppInformationDAO appInformationDAO;


    @Inject
    public DocumentOutputService(AppService appService, DocumentBeanService documentBeanService, LogService logService,
                                 MessagesI18n messagesI18n, IOBConfiguration configuration, AppInformationDAO appInformationDAO) {
        this.appService = appService;
        this.documentBeanService = documentBeanService;
        this.logService = logService;
        this.messagesI18n = messagesI18n;
        this.configuration = configuration;
        this.appInformationDAO = appInformationDAO;
    }

    public boolean outputExists(OutputType pOutputType) {
        List<String> outputMethods = Arrays.asList(configuration.getStringArray("tools.output"));
        // Case-sensitive match between the enum constant's name and each entry of "tools.output".
        return outputMethods.stream().anyMatch(o -> pOutputType.name().equals(o));
    }

    public void initOutput(DocumentBean bean, DocumentState successState, DocumentState failState,
                           List<StandardOutput> standardOutputList) {
        if (bean == null || standardOutputList == null) {
            return;
        }
        // The bean stays locked until checkDocumentFinishOutputStatus finds no output in progress.
        bean.setLocked(true);
        bean.setState(DocumentState.SEND_IN_PROGRESS);
        DocumentOutputs documentOutputs = bean.getDocumentOutputs();

        // Old outputs are cleared against the application's standard output before the new list is
        // initialised.
        documentOutputs.removeOldOutputs(this.appInformationDAO.getAppInformation().getStandardOutput());

        documentOutputs.setStateSuccess(successState);
        documentOutputs.setStateFail(failState);
        // Each standard output is initialised in list order, and the bean is saved once at the
        // end.
        standardOutputList.forEach(documentOutputs::initOutput);
        documentBeanService.saveDocumentBean(bean);
    }

    public void setOutputStatus(String beanID, OutputType pOutputType, DocumentOutput.STATE state, OBUser user) {
        // Works on a bean freshly loaded by id. An unknown id, or a bean with no output of this
        // type, is ignored.
        DocumentBean freshBean = this.documentBeanService.getDocById(beanID);
        if(freshBean == null) {
            return;
        }
        DocumentOutput documentOutput = freshBean.getDocumentOutputs().getOutput(pOutputType);
        if(documentOutput == null) {
            return;
        }
        documentOutput.setState(state);
        this.changeOutput(freshBean, documentOutput, user, false);

    }

    public void changeOutput(String beanID, DocumentOutput documentOutput, OBUser user, boolean sendAuto) {
        DocumentBean freshBean = this.documentBeanService.getDocById(beanID);
        if (freshBean != null) {
            this.changeOutput(freshBean, documentOutput, user, sendAuto);
        }
    }

    /**
     * A null user only skips the log line. The output is still stored and the finish check still
     * runs.
     */
    private void changeOutput(DocumentBean bean, DocumentOutput documentOutput, OBUser user, boolean sendAuto) {
        if (bean == null || documentOutput == null) {
            return;
        }
        DocumentOutputs documentOutputs = bean.getDocumentOutputs();
        documentOutputs.setOutput(documentOutput);
        logOutputState(bean, documentOutput, user, sendAuto);
        checkDocumentFinishOutputStatus(bean);
    }

    public void checkDocumentFinishOutputStatus(DocumentBean bean) {
        if (bean == null || bean.getDocumentOutputs() == null) {
            return;
        }
        DocumentOutputs documentOutputs = bean.getDocumentOutputs();

        // While any output is in progress the bean is only saved. Once all are done, a single
        // failure makes the fail state win. A null target state leaves the bean in
        // SEND_IN_PROGRESS.
        if (!documentOutputs.isOutputInProgress()) {
            if (documentOutputs.hasOutputFailed()) { // si au moins une sortie a echouee
                if (documentOutputs.getStateFail() != null) {
                    bean.setState(documentOutputs.getStateFail());
                }
            } else {
                if (documentOutputs.getStateSuccess() != null) { // sinon
                    bean.setState(documentOutputs.getStateSuccess());
                }
                // Extra data around the bean is removed only when sending succeeded and either the
                // success state is DOCUMENT_FINAL or the application mode is "VIDEOCODAGE".
                if (documentOutputs.isSentSuccess() && (
                        documentOutputs.getStateSuccess() == DocumentState.DOCUMENT_FINAL
                                || this.appService.getApplicationMode().equals("VIDEOCODAGE"))) {
                    this.documentBeanService.removeUnnecessaryDataAroundBean(bean);
                }
            }
            // Both states are cleared so a later check cannot apply them again, and the bean is
            // unlocked.
            documentOutputs.setStateFail(null);
            documentOutputs.setStateSuccess(null);
            bean.setLocked(false);
        }
        // The bean is saved on every call, finished or not.
        documentBeanService.saveDocumentBean(bean);
    }

    private void logOutputState(DocumentBean bean, DocumentOutput output, OBUser user, boolean sendAuto) {
        if (bean == null || output == null || user == null) {
            return;
        }
        // Only final results, SENT or FAILED, are logged. Other output states produce no log
        // entry.
        if (output.getState() == DocumentOutput.STATE.SENT || output.getState() == DocumentOutput.STATE.FAILED) {
            logService.sendAddLog(new Log(output.getLogMessage(messagesI18n, sendAuto), Log.ACTION.SEND,
                    Log.TOPIC.DOCUMENTS, bean.getId(), user.getLogin()));
        }
    }
}

/*
 * Builds a DMS metadata map for one document and sends the document's PDF with that map to the DMS
 * service, then pushes the waiting comments written by the current DMS user. The public apply
 * methods delegate to applyPriv, which takes the DMS type binding that matches the document type
 * and resolves each of its metadata bindings to a value. Values come from fixed capture-field
 * identifiers, buyer additional informations, document indexes or article lines, and
 * setInfoValueOnStringJoiner formats the index values by type. The PDF is copied to a temp file
 * that is deleted after the send, and comments that could not be sent stay on the output for a
 * later run.
 */
package com.drarotro.easycapture.core.workflow.output.invoice;

import com.google.inject.Inject;
import com.drarotro.common.utils.IOBConfiguration;
import com.drarotro.common.utils.OBFileUtil;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.business.flatDetections.index.ArticleLineInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.DocumentIndexInfo;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAO;
import com.drarotro.easycapture.core.dao.accounting.LedgerTypeDAO;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAO;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
import com.drarotro.easycapture.core.dao.bean.DocumentTypeDAO;
import com.drarotro.easycapture.core.dao.general.AppInformationDAO;
import com.drarotro.easycapture.core.model.accounting.LedgerType;
import com.drarotro.easycapture.core.model.bean.AdditionalInformation;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.model.bean.DocStateStatus;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutput;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutputDMS;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.drarotro.easycapture.core.model.output.ForbiddenCharProcess;
import com.drarotro.easycapture.core.model.output.dms.DMSComment;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.drarotro.easycapture.core.model.output.dms.metadatas.DMSMetadataBind;
import com.drarotro.easycapture.core.model.output.dms.type.DMSTypeBind;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.dms.IDMSService;
import com.drarotro.easycapture.core.services.template.AssociatedTemplateService;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.workflow.output.WorkflowOutput;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

import play.Logger;

/**
 * Integration with DMS.
 */
public class InvoiceDMSOutput implements WorkflowOutput {
  /**
   * Capture-field identifiers with dedicated handling in the switch; the financial period and
   * ledger identifiers appear there as literals, and any other identifier falls to the default
   * branch, which searches buyer additional informations and document indexes.
   */
  private static final String DMS_BUYER_INDEX = "BUYER_INDEX";
  private static final String DMS_TEMPLATE_NAME = "TEMPLATE_NAME";
  private static final String DMS_THIRDPART_INDEX = "THIRDPART_INDEX";
  private static final String DMS_DOCUMENT_NUMBER = "DOCUMENT_NUMBER";
  private static final String DMS_HANDLING_DATE = "HANDLING_DATE";
  private static final String DMS_DOCUMENT_TYPE = "DOCUMENT_TYPE";
  private static final String DOCUMENT_VALIDATOR = "VALIDATOR";
  private static final String DOCUMENT_ACCOUNTANT = "ACCOUNTANT";
  private static final String DOCUMENT_TIME_ACCOUNTING_DONE = "DOCUMENT_TIME_ACCOUNTING_DONE";

  private static final Logger.ALogger logger = Logger
      .of(InvoiceDMSOutput.class);

  private final DocumentFileDao fsdao;
  private final DMSConfigDAO dmsDAO;
  private final AccountEntryDAO entryDAO;
  private final AppInformationDAO appInformationDAO;
  private final DocumentTypeDAO documentTypeDAO;
  private final LedgerTypeDAO ledgerTypeDAO;
  private final IDMSService dmsService;
  private final AssociatedTemplateService associatedTemplateService;
  /**
   * Pushed for a mandatory metadata that ends up with no key in the map; the configured default is
   * a single space.
   */
  private final String defaultDMSMandatoryValue;
  /**
   * Pattern for every date sent to the DMS; under the default, an index read as dd/MM/yyyy is
   * re-emitted with day and month swapped.
   */
  private final String dateFormatCaptureToDMS;

  @Inject
  public InvoiceDMSOutput(DocumentFileDao fsdao, AccountEntryDAO entryDAO,
      DMSConfigDAO dmsDAO, IDMSService dmsService, AssociatedTemplateService associatedTemplateService, AppInformationDAO appInformationDAO,
      DocumentTypeDAO documentTypeDAO,LedgerTypeDAO ledgerTypeDAO, IOBConfiguration configuration) {
    this.fsdao = fsdao;
    this.dmsDAO = dmsDAO;
    this.entryDAO = entryDAO;
    this.dmsService = dmsService;
    this.appInformationDAO = appInformationDAO;
    this.documentTypeDAO = documentTypeDAO;
    this.ledgerTypeDAO = ledgerTypeDAO;
    this.associatedTemplateService = associatedTemplateService;
    this.defaultDMSMandatoryValue = configuration.getString("app.output.dms.default.value.mandatory", " ");
    this.dateFormatCaptureToDMS = configuration.getString("tools.dms.format.date.captureToDMS", "MM/dd/yyyy");
  }

  /**
   * Any IOException, such as a failure copying the file to the temp folder, is logged and turned
   * into a FAILED output rather than thrown.
   */
  @Override
  public DocumentOutputDMS apply(DocumentBean bean,
      OBUser pUser) {
    try {
      return applyPriv(bean, pUser);
    } catch (IOException e) {
      logger.error("Invoice DMS output error", e);
      // Reuses the bean's existing DMS output so its other fields are kept and only the state
      // changes; a new output is built only when the bean has none.
      DocumentOutputDMS failed = bean.getDocumentOutputs().getDMSOutput() != null ? bean.getDocumentOutputs().getDMSOutput() : new DocumentOutputDMS();
      failed.setState(DocumentOutput.STATE.FAILED);
      return failed;
    }
  }

  /**
   * Collectors.toMap rejects duplicate keys, so duplicate beans make the whole batch throw.
   */
  public Map<DocumentBean, DocumentOutput> apply(List<DocumentBean> beans, OBUser pUser) {
    // A null list gives null rather than an empty map.
    if(beans == null) return null;
    else return beans.stream().collect(Collectors.toMap(b -> b, b -> apply(b, pUser))) ;
  }

  private DocumentOutputDMS applyPriv(DocumentBean bean,
      OBUser pUser) throws IOException {
    // A null config skips all metadata work and marks the output FAILED in the outer else branch.
    DMSConfig dmsConfig = dmsDAO.getDMSConfig();
    // get or create the doc output to record what was happening with it.
    DocumentOutputDMS documentOutputDMS = bean.getDocumentOutputs().getDMSOutput();
    if (documentOutputDMS == null) {
      documentOutputDMS = new DocumentOutputDMS();
    }
    AccountEntry accountEntry = null;
    // Only the first element of the returned iterable is used; when it is empty, accountEntry
    // stays null and every financial period and ledger field is sent as a single space.
    Iterable<AccountEntry> accountEntries = entryDAO.getLastFromDocumentBean(bean.getId());
    if (accountEntries.iterator().hasNext()){
      accountEntry = accountEntries.iterator().next();
    }

    AppInformation appInfo = appInformationDAO.getAppInformation();
    // Fallback used when there is no application information.
    ForbiddenCharProcess forbiddenCharProcess = new ForbiddenCharProcess();
    if (appInfo != null) forbiddenCharProcess = appInfo.getForbiddenCharProcess();
    // Generate Liste of value to push to DMS bind with the model

    LinkedHashMap<String, String> listMetadatasValue =
        new LinkedHashMap<>();
    FlatDocumentIndexes flatDocumentIndexes = bean.getFlatDocumentIndexes();

    Buyer buyer = bean.getBuyer();
    ThirdPart thirdPart = bean.getThirdPart();

    // Date format to parse OpenCapture date in Acces DMS
    SimpleDateFormat fromFormat = new SimpleDateFormat("dd/MM/yyyy");
    fromFormat.setLenient(false);
    SimpleDateFormat toFormat = new SimpleDateFormat(dateFormatCaptureToDMS);
    toFormat.setLenient(false);
    // A missing config or a missing type binding for this document type both end in FAILED, and no
    // file is sent.
    if (dmsConfig != null) {
      DMSTypeBind dmsTypeBind = dmsConfig.getDmsTypeByType(bean.getDocumentType());
      if (dmsTypeBind != null) {
        for (DMSMetadataBind binding : dmsTypeBind.getMetadatas()) {
          String idDMSKey = binding.getIdDMSMetadata();
          // A binding without a capture field gets no value here and can only receive the
          // mandatory default below.
          if (binding.getIdCaptureField() != null) {
            switch (binding.getIdCaptureField()) {
              case DMS_BUYER_INDEX:
                listMetadatasValue.put(idDMSKey, forbiddenCharProcess.replaceForbiddenCharDMS(buyer.getName()));
                break;
              case DMS_TEMPLATE_NAME:
                // No entry is put when the template id is absent or no template is found, which
                // leaves room for the mandatory default.
                if(bean.getTemplateID() != null){
                  Template template = associatedTemplateService.loadIndexesByBuyer(buyer, bean.getTemplateID());
                  if(template != null) listMetadatasValue.put(idDMSKey, forbiddenCharProcess.replaceForbiddenCharDMS(template.getName()));
                }
                break;

              case DMS_THIRDPART_INDEX:
                listMetadatasValue.put(idDMSKey, forbiddenCharProcess.replaceForbiddenCharDMS(thirdPart.getName()));
                break;
              case DMS_DOCUMENT_NUMBER:
                listMetadatasValue.put(idDMSKey, forbiddenCharProcess.replaceForbiddenCharDMS(Long.toString(bean.getDocumentNumber())));
                break;
              case DMS_HANDLING_DATE:
                // The creation date is formatted directly, without the string parse used for index
                // dates.
                listMetadatasValue.put(idDMSKey, toFormat.format(bean.getCreation()));
                break;
              case DMS_DOCUMENT_TYPE:
                DocumentType docType  = documentTypeDAO.getByID(bean.getDocumentType());
                // An unknown type puts an empty string; the key then exists, so the mandatory
                // default is not applied.
                String docTypeStr = docType != null ? docType.getName() : "";
                listMetadatasValue.put(idDMSKey, docTypeStr);
                break;
              case DOCUMENT_VALIDATOR:
                // The validator is the user recorded on the VIDEOCODAGE_DONE state, or an empty
                // string when that state is absent.
                DocStateStatus docStateStatusValidator = bean.getDocStatesManager().getByDocState(DocumentState.VIDEOCODAGE_DONE);
                String validatorName = docStateStatusValidator != null ? docStateStatusValidator.getUserName() : "";
                listMetadatasValue.put(idDMSKey , validatorName);
                break;
              case DOCUMENT_ACCOUNTANT:
                // The accountant is the user recorded on the ENTRY_DONE state; the same state
                // supplies the accounting-done time below.
                DocStateStatus docStateStatusAccountant = bean.getDocStatesManager().getByDocState(DocumentState.ENTRY_DONE);
                String accountantName = docStateStatusAccountant != null ? docStateStatusAccountant.getUserName() : "";
                listMetadatasValue.put(idDMSKey , accountantName);
                break;
              case DOCUMENT_TIME_ACCOUNTING_DONE:
                DocStateStatus docStateStatusAccountingDone = bean.getDocStatesManager().getByDocState(DocumentState.ENTRY_DONE);
                // Nothing is put when the state or its date is missing, so a mandatory binding
                // gets the configured default.
                if(docStateStatusAccountingDone != null && docStateStatusAccountingDone.getStateDate() != null)
                  listMetadatasValue.put(idDMSKey, toFormat.format(docStateStatusAccountingDone.getStateDate()));
                break;
              case "FINANCIAL_PERIOD_ENDDATE":
                // The literal single space here is used instead of defaultDMSMandatoryValue, and
                // it always fills the key.
                if(accountEntry  == null || accountEntry.getFinancialPeriod() == null) {
                  listMetadatasValue.put(idDMSKey,  " " );
                } else {
                  listMetadatasValue.put(idDMSKey, toFormat.format(accountEntry.getFinancialPeriod().getEndDate()));
                }
                break;
              case "FINANCIAL_PERIOD_STARTDATE":
                if(accountEntry  == null || accountEntry.getFinancialPeriod() == null) {
                  listMetadatasValue.put(idDMSKey,  " " );
                } else {
                  listMetadatasValue.put(idDMSKey, toFormat.format(accountEntry.getFinancialPeriod().getStartDate()));
                }
                break;
              case "LEDGER_NAME":
                if(accountEntry == null || accountEntry.getLedger() == null) {
                  listMetadatasValue.put(idDMSKey,  " ");

                } else {
                  listMetadatasValue.put(idDMSKey, forbiddenCharProcess.replaceForbiddenCharDMS(accountEntry.getLedger().getName()));
                }
                break;
              case "LEDGER_CODE":
                if(accountEntry == null || accountEntry.getLedger() == null) {
                  listMetadatasValue.put(idDMSKey,  " ");

                } else
                  listMetadatasValue.put(idDMSKey, forbiddenCharProcess.replaceForbiddenCharDMS(accountEntry.getLedger().getCode()));
                break;
              case "LEDGER_TYPE":
                if(accountEntry == null || accountEntry.getLedger() == null) {
                  listMetadatasValue.put(idDMSKey,  " ");

                } else {
                  LedgerType ledgerType = ledgerTypeDAO.getByID(accountEntry.getLedger().getLedgerType());
                  String ledgerTypeStr = ledgerType != null ? ledgerType.getName() : "";
                  listMetadatasValue.put(idDMSKey , forbiddenCharProcess.replaceForbiddenCharDMS(ledgerTypeStr));
                }
                break;

              default:
                // Matches additional informations by id and keeps only non-empty values; when
                // several match, the last one put wins.
                if (buyer.getAdditionalInformations() != null) {
                  for (AdditionalInformation entry : buyer.getAdditionalInformations()) {
                    if (entry.getId().equals(binding.getIdCaptureField()))
                      if (entry.getValue() != null && !entry.getValue().isEmpty())
                        listMetadatasValue.put(idDMSKey, forbiddenCharProcess.replaceForbiddenCharDMS(entry.getValue()));
                  }
                }
                // get meta data from document index
                StringJoiner valueBinding = new StringJoiner(";");
                for (DocumentIndexInfo info : flatDocumentIndexes.getIndexInfosFilter()) {
                  String indexID = info.getId();
                  // A binding whose id is the index id plus _MULTI gathers every matching index
                  // instead of one.
                  String indexMultiple = info.getId() + "_MULTI";
                  // Units above 1 get a suffix of unit minus one: id X with unit 1 stays X, and
                  // with unit 3 it becomes X_2.
                  if (info.getIdUnit() > 1) {
                    indexID += "_" + (info.getIdUnit() - 1);
                  }
                  // On an exact id match, the joined text is put even when empty, which replaces
                  // any additional-info value, and valueBinding is nulled so the later steps skip
                  // it. A _MULTI match keeps accumulating, so values A and B give A;B.
                  if (indexID.equals(binding.getIdCaptureField()) || indexMultiple.equals(binding.getIdCaptureField()) ) {
                    setInfoValueOnStringJoiner(forbiddenCharProcess, fromFormat,
                        toFormat, binding, valueBinding, info);
                    if(indexID.equals(binding.getIdCaptureField())){
                      listMetadatasValue.put(idDMSKey, valueBinding.toString());
                      valueBinding = null;
                      break;
                    }
                  }
                }
                // for a multiple field with no value found in the document indexes,
                // collect the values from the article lines.
                if(binding.getIdCaptureField().contains("_MULTI") && valueBinding != null && valueBinding.toString().equals("")){
                  // Each article line adds at most its first matching index because of the break,
                  // so three matching lines give v1;v2;v3.
                  for (ArticleLineInfo articleLineInfo : flatDocumentIndexes.getArticleLines()) {
                    for (DocumentIndexInfo info : articleLineInfo.getDocumentIndexInfos()) {
                      // only multiple fields are looked up in the article lines
                      String indexMultiple = info.getId() + "_MULTI";
                      if (indexMultiple.equals(binding.getIdCaptureField())) {
                        setInfoValueOnStringJoiner(forbiddenCharProcess, fromFormat,
                            toFormat, binding, valueBinding, info);
                        break;
                      }
                    }
                  }
                }
                // A non-empty joined value overwrites anything taken from the additional
                // informations.
                if(valueBinding != null && !valueBinding.toString().equals("")) listMetadatasValue.put(idDMSKey, valueBinding.toString());
            } // of switch
          }
          // If no value to push on a mandatory metadata, push the default value to be sure there is a value.
          if (!listMetadatasValue.containsKey(idDMSKey) && binding.getMandatory()) listMetadatasValue.put(idDMSKey, defaultDMSMandatoryValue);
        }
        // Get the pdf file
        File fileTemp = null;
        // With no stored file, fileTemp stays null and null is what reaches sendFileToDMS.
        DocumentFile documentFile = fsdao.getById(bean.getFileId());
        // Get inputStream from bean document file
        if (documentFile != null) {
          InputStream inputDocumentFile = documentFile.getContent();
          // Create a temp file in a specific temp folder
          fileTemp = OBFileUtil.createFileInTempFolder(bean.getId(), ".pdf");
          // transform InputStream to Temp File
          FileUtils.copyInputStreamToFile(inputDocumentFile, fileTemp);
        }
        // Send the file to the DMS and get the resulting document output.
        dmsService.initDMSConfig(dmsConfig);
        try {
          // The returned output replaces the local one, so the state, DMS id and waiting comments
          // checked below are those from the service.
          documentOutputDMS = dmsService.sendFileToDMS(fileTemp, bean, dmsTypeBind.getIdType(), listMetadatasValue);
        } finally {
          //clean the created tmp file
          if (fileTemp != null) fileTemp.delete();
        }
        // We are only able to send the comment if the current user match the DMS User and
        // if the document was sent correctly
        if(documentOutputDMS.getState() == DocumentOutput.STATE.SENT && documentOutputDMS.getIdDMSDocument() != null && pUser instanceof DMSUser){
          DMSUser pDMSUser = (DMSUser) pUser;
          List<DMSComment>  commentsToSend = documentOutputDMS.getWaitingCommentToBeSent();
          List<DMSComment>  commentsFailed = new ArrayList<>();
          if(commentsToSend != null) {
            for(DMSComment c : commentsToSend){
              // A comment is sent only when the current user's DMS id equals the author's DMS id;
              // a comment with any other author, or no author, is kept for a later attempt.
              if(pDMSUser.getIdDMSUser() == null || c.getAuthor() == null || !pDMSUser.getIdDMSUser().equals(c.getAuthor().getIdDMSUser())){
                commentsFailed.add(c);
              } else {
                int status = dmsService.addNewComment(documentOutputDMS.getIdDMSDocument(), c, pDMSUser);
                // Only HTTP statuses 200 and 201 count as delivered; any other status keeps the
                // comment waiting.
                if(status != 200 && status != 201) {
                  commentsFailed.add(c);
                }
              }
            }
            // When every comment was delivered, the waiting list is cleared to null, not to an
            // empty list.
            if(commentsFailed.isEmpty()) commentsFailed = null;
            // keep the failed comments to be sent later.
            documentOutputDMS.setWaitingCommentToBeSent(commentsFailed);
          }
        }
      } else {
        documentOutputDMS.setState(DocumentOutput.STATE.FAILED);
      }
    } else {
      documentOutputDMS.setState(DocumentOutput.STATE.FAILED);
    }
    return documentOutputDMS;
  }

  private void setInfoValueOnStringJoiner(ForbiddenCharProcess forbiddenCharProcess, SimpleDateFormat fromFormat, SimpleDateFormat toFormat, DMSMetadataBind binding, StringJoiner valueBinding, DocumentIndexInfo info) {
    // A null or empty text adds nothing, so the joiner can stay empty and the caller then puts no
    // value, or an empty one for an exact match.
    if (info.getValue() != null && info.getValue().getText() != null
        && !info.getValue().getText().isEmpty()) {
      // DATE values are converted from dd/MM/yyyy to the DMS pattern, VARCHAR values have
      // forbidden characters replaced, and any other type is added as the raw text.
      if (binding.getDocIndexType() == DocIndexType.DATE) {
        try {
          valueBinding.add(toFormat.format(fromFormat.parse(info.getValue().getText())));
        } catch (Exception e) {
          // skip the value if the date is not parsable.
          logger.debug("Failed to fill DMS metada : " + binding.getNameDMSMetadata(), e);
        }
      } else if (binding.getDocIndexType() == DocIndexType.VARCHAR) {
        valueBinding.add(forbiddenCharProcess.replaceForbiddenCharDMS(info.getValue().getText()));
      } else {
        valueBinding.add(info.getValue().getText());
      }

    }
  }

}

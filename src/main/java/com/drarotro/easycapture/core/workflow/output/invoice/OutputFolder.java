/*
 * Exports captured documents to the file system. For each document, it writes the stored PDF to a
 * path computed by an XSL stylesheet. It then writes one XML description of all documents whose
 * PDF step succeeded, to a second XSL-computed path, and reports a FOLDER output state per
 * document. The batch apply first reads the output configuration and stores the decimal separator
 * and three stylesheet paths in instance fields that the XML builders read later, so
 * CreateOutputRaw depends on an earlier apply for those values. CreateOutputRaw assembles an
 * Invoices DOM with one Invoice per document from getInvoices, which gathers buyer, third-party,
 * index, accounting, type and template data through the injected DAOs, while buildIndexNode
 * formats index values and getElement builds the Data and Field elements. The raw XML is the input
 * to both path stylesheets and, optionally transformed by a third stylesheet, is also the content
 * written out.
 */
package com.drarotro.easycapture.core.workflow.output.invoice;

import com.google.inject.Inject;
import com.drarotro.common.utils.ConfigurationFactory;
import com.drarotro.common.utils.DataUtil;
import com.drarotro.common.utils.DateUtil;
import com.drarotro.common.utils.IOBConfiguration;
import com.drarotro.common.utils.OBFileUtil;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.business.flatDetections.index.DocumentIndexInfo;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAO;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
import com.drarotro.easycapture.core.dao.bean.DocumentTypeDAO;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.dao.general.AppInformationDAO;
import com.drarotro.easycapture.core.dao.template.AssociatedTemplateDAO;
import com.drarotro.easycapture.core.model.bean.AdditionalInformation;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutput;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutputFolder;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.drarotro.easycapture.core.model.output.ForbiddenCharProcess;
import com.drarotro.easycapture.core.model.output.OutputType;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.DetailTemplate;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.part.value.AValueInfo;
import com.drarotro.easycapture.core.model.part.value.KeywordValueInfo;
import com.drarotro.easycapture.core.model.part.value.ValueInfo;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.workflow.output.WorkflowOutput;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import play.Logger;

/**
 * Folder implementation of WorkflowOutput; the DAOs are only read from, while the four capitalized
 * fields are reassigned by each batch apply call and then read while the raw XML is built.
 */
public class OutputFolder implements WorkflowOutput {

    private final DocumentFileDao fsdao;
    private final DocumentTypeDAO documentTypeDAO;
    /**
     * Injected configuration; in this class it only supplies the DateFormat pattern used in
     * getInvoices, while apply reads its settings from a separate configuration obtained from
     * ConfigurationFactory.
     */
    private final IOBConfiguration confOutput;
    private final AccountEntryDAO entryDAO;
    private final AppInformationDAO appInformationDAO;
    private final BuyerDAO buyerDao;
    private final AssociatedTemplateDAO associatedTemplateDAO;

    private static final Logger.ALogger logger = Logger.of(OutputFolder.class);

    /**
     * Stylesheet that turns the raw Invoices XML into the written XML content; a blank value
     * writes the raw XML unchanged. A leading ~ is replaced by the base configuration path in
     * apply.
     */
    private String OutputRawXSLPath;
    /**
     * Stylesheet whose text output is the destination path of one document's PDF; null or empty
     * disables the PDF step, and each document then counts as a PDF success.
     */
    private String OutputPDFFileNameXSLPath;
    /**
     * Stylesheet whose text output is the destination path of the combined XML file; null or empty
     * skips the XML step.
     */
    private String OutputXMLFileNameXSLPath;
    /**
     * Set in apply before any raw XML is built; buildIndexNode passes it to DataUtil for DECIMAL
     * indexes.
     */
    private char DecimalSeparator; // separator for decimal value generated in xml

    /**
     * Guice supplies the collaborators; the constructor only stores them and reads no
     * configuration, which is left to apply.
     */
    @Inject
    public OutputFolder(DocumentFileDao fsdao, IOBConfiguration conf, AccountEntryDAO entryDAO, AppInformationDAO appInformationDAO, DocumentTypeDAO documentTypeDAO, BuyerDAO buyerDao, AssociatedTemplateDAO associatedTemplateDAO) {
    	this.fsdao = fsdao;
        this.documentTypeDAO = documentTypeDAO;
    	this.confOutput = conf;
    	this.entryDAO = entryDAO;
    	this.appInformationDAO = appInformationDAO;
    	this.buyerDao = buyerDao;
    	this.associatedTemplateDAO = associatedTemplateDAO;
    }

    /**
     * Runs the batch export for a single document and returns its FOLDER output; the cast relies
     * on the map value being the bean's existing FOLDER output or a new DocumentOutputFolder.
     */
    @Override
    public DocumentOutputFolder apply(DocumentBean bean, OBUser user) {
        return (DocumentOutputFolder) apply(Collections.singletonList(bean), user).get(bean);
    }

    /**
     * Batch export in three phases: a PDF export per document, one combined XML export for the
     * documents whose PDF phase succeeded, then a state per document. The returned map is built
     * with Collectors.toMap, which throws on duplicate keys, so the list must not hold the same
     * bean twice.
     */
    public Map<DocumentBean, DocumentOutput> apply(List<DocumentBean> beans, OBUser user) {
        try {
            // Output settings come from the output configuration file resolved for the current
            // environment, not from the injected confOutput.
            IOBConfiguration config = ConfigurationFactory.getInstance().getConfWithEnv(ConfigurationFactory.getInstance().getOutputConfFileInClasspath() );

            String configDecimalSeparator = config.getString("DecimalSeparator", "");

            // An empty or absent DecimalSeparator setting falls back to the default locale's
            // separator, for example ',' under a French default locale and '.' under an English
            // one. Otherwise only the first character counts, so a setting of ",." yields ','.
            if (configDecimalSeparator.isEmpty()){
                DecimalFormat df = (DecimalFormat)DecimalFormat.getNumberInstance(Locale.getDefault());
                this.DecimalSeparator = df.getDecimalFormatSymbols().getDecimalSeparator();
            } else {
                this.DecimalSeparator = configDecimalSeparator.charAt(0);
            }

            // This path is dereferenced below without a null check, so a null value throws into
            // the outer catch and every bean is marked FAILED.
            this.OutputRawXSLPath = config.getString("OutputRawXSLPath");

            // A leading ~ is swapped for the base configuration path, so ~/xsl/raw.xsl becomes the
            // base path followed by /xsl/raw.xsl.
            if (this.OutputRawXSLPath.startsWith("~")){
                this.OutputRawXSLPath = this.OutputRawXSLPath.replaceFirst("~", ConfigurationFactory.getInstance().getBaseConfigPath());
            }
            this.OutputPDFFileNameXSLPath = config.getString("OutputPDFFileNameXSLPath");
            if (this.OutputPDFFileNameXSLPath!=null && this.OutputPDFFileNameXSLPath.startsWith("~")) {
                this.OutputPDFFileNameXSLPath = this.OutputPDFFileNameXSLPath.replaceFirst("~", ConfigurationFactory.getInstance().getBaseConfigPath());
            }
            this.OutputXMLFileNameXSLPath = config.getString("OutputXMLFileNameXSLPath");
            if (this.OutputXMLFileNameXSLPath!=null && this.OutputXMLFileNameXSLPath.startsWith("~")) {
                this.OutputXMLFileNameXSLPath = this.OutputXMLFileNameXSLPath.replaceFirst("~", ConfigurationFactory.getInstance().getBaseConfigPath());
            }

            // One factory compiles all three stylesheets; the PDF path stylesheet is compiled
            // again for each bean.
            TransformerFactory tFactory = TransformerFactory.newInstance();

            // When havePDFOutPut is false, no PDF is written but each bean still lands in
            // beanPDFExportSuccess, so the XML step can still run.
            boolean havePDFOutPut = this.OutputPDFFileNameXSLPath != null && !this.OutputPDFFileNameXSLPath.isEmpty();
            List<DocumentBean> beanPDFExportSuccess = new ArrayList<>();
            // Beans are handled one by one; a caught failure only keeps that bean out of
            // beanPDFExportSuccess and does not stop the loop.
            beans.forEach(bean -> {
                boolean exportPDFSuccess = true;

                if (havePDFOutPut) { // Boucle sur toutes pieces jointes pour exporter les documents dans le dossier windows

                    try {
                        // The stylesheet receives a raw Invoices document holding only this bean,
                        // and its text output is taken as the file path.
                        Transformer transformerToPDFPath = tFactory.newTransformer(new javax.xml.transform.stream.StreamSource(this.OutputPDFFileNameXSLPath));
                        StringWriter writer1 = new StringWriter();
                        StreamResult result1 = new StreamResult(writer1);
                        String rawBeanString = CreateOutputRaw(Collections.singletonList(bean));
                        // CreateOutputRaw returns null after logging its own failure; the empty
                        // string is still handed to the transformer, and any exception that
                        // follows is caught below and fails this bean.
                        if (rawBeanString == null) {
                            rawBeanString = "";
                        }
                        transformerToPDFPath.transform(new StreamSource(new StringReader(rawBeanString)), result1);

                        String strPdfPath = writer1.toString();
                        // An empty path skips the export but keeps exportPDFSuccess true. The bean
                        // still goes into the XML step and can end up SENT.
                        if (strPdfPath.isEmpty()) {
                            logger.info("Destination PDF => empty path ; PDF not Exported");

                        } else if (bean.getFileId() != null) {
                            File strPdfFile = new File(strPdfPath);
                            // Missing parent directories of the computed path are created before
                            // writing.
                            strPdfFile.getParentFile().mkdirs();
                            DocumentFile filePDF = fsdao.getById(bean.getFileId());
                            // No stored file for the id leaves the bean counted as a success
                            // without anything written; the same holds when the bean has no file
                            // id.
                            if (filePDF != null) {
                                // Any existing file at the destination is deleted before the
                                // content is written.
                                strPdfFile.delete();
                                try {
                                    OBFileUtil.writeFile(filePDF.getContent(), strPdfPath);
                                    logger.info("Destination PDF => " + strPdfPath);
                                } catch (IOException e1) {
                                    // Only an IOException from the write is caught here; other
                                    // exceptions reach the per-bean catch below, which also marks
                                    // the bean failed.
                                    exportPDFSuccess = false;
                                    logger.error("Fail to export document to windows folder", e1);
                                }
                            }
                        }
                    } catch (Exception e1) {
                        logger.error("Can not export document PDF in windows folder output", e1);
                        exportPDFSuccess = false;
                    }

                }

                if (exportPDFSuccess) {
                    beanPDFExportSuccess.add(bean);
                }
            });

            boolean exportInformationsSuccess = true;
            // The XML step runs only with a configured path XSL and at least one PDF success.
            // Otherwise exportInformationsSuccess stays true.
            if (this.OutputXMLFileNameXSLPath != null && !this.OutputXMLFileNameXSLPath.isEmpty() && !beanPDFExportSuccess.isEmpty()) {
                try {

                    // All beans that passed the PDF step share one Invoices document, so one XML
                    // file describes all of them.
                    String rawBeansString = CreateOutputRaw(beanPDFExportSuccess);

                    Transformer transformerToXMLpath = tFactory.newTransformer(new javax.xml.transform.stream.StreamSource(this.OutputXMLFileNameXSLPath));

                    String xml;
                    // A blank OutputRawXSLPath writes the raw DOM text as is; otherwise the raw
                    // XML is transformed first.
                    if (!this.OutputRawXSLPath.trim().equals("")) {
                        Transformer transformerToXMLFile = tFactory.newTransformer(new javax.xml.transform.stream.StreamSource(this.OutputRawXSLPath));
                        StringWriter writerXML = new StringWriter();
                        StreamResult resultXML = new StreamResult(writerXML);
                        transformerToXMLFile.transform(new StreamSource(new StringReader(rawBeansString)), resultXML);
                        xml = writerXML.toString();
                    } else {
                        xml = rawBeansString;
                    }

                    StringWriter writer2 = new StringWriter();
                    StreamResult result2 = new StreamResult(writer2);

                    // The path stylesheet reads the raw XML, not the transformed content, so it
                    // can rely on the raw Invoices structure.
                    transformerToXMLpath.transform(new StreamSource(new StringReader(rawBeansString)), result2);
                    String strXmlPath = writer2.toString();

                    // An empty computed path skips the write without counting as a failure.
                    if (strXmlPath.isEmpty()) {
                        logger.info("Destination XML => empty path ; XML not Exported");
                    } else {
                        File strXmlFile = new File(strXmlPath);
                        strXmlFile.getParentFile().mkdirs();
                        strXmlFile.delete();
                        // The text is written as UTF-8 after any existing file is deleted; an
                        // exception here fails the whole XML step.
                        PrintWriter writer = new PrintWriter(strXmlPath, "UTF-8");
                        writer.print(xml);
                        writer.close();
                        logger.info("Destination XML => " + strXmlPath);
                    }

                } catch (Exception e) {
                    logger.error("Can not export document informations in windows folder output", e);
                    // A failure here affects every bean, because exportInformationsSuccess gates
                    // each SENT state.
                    exportInformationsSuccess = false;
                }

            }

            // Effectively final copy, so the lambda below can read the reassigned flag.
            boolean exportSuccess = exportInformationsSuccess;

            // A bean is SENT only when the XML step did not fail and the bean passed the PDF step.
            // For example, with beans A and B where A's PDF write throws and the XML write
            // succeeds, A is FAILED and B is SENT; if the XML write also throws, both are FAILED.
            // The bean's existing FOLDER output object is reused and only its state is set; a new
            // one is created only when none exists.
            return beans.stream().collect(Collectors.toMap(b -> b, b -> {
                DocumentOutput folderO = b.getDocumentOutputs().getOutput(OutputType.FOLDER);
                if (folderO == null) {
                    folderO = new DocumentOutputFolder();
                }
                folderO.setState(exportSuccess && beanPDFExportSuccess.contains(b) ? DocumentOutput.STATE.SENT : DocumentOutput.STATE.FAILED);
                return folderO;
            }));

        } catch(Exception t) {
            // Exceptions outside the per-bean and XML catches, such as a failing configuration
            // read, end here: the resolved stylesheet paths are logged and every bean is marked
            // FAILED.
            logger.error("Error in Outputfolder");
            logger.error("OutputRawXSLPath: " + this.OutputRawXSLPath);
            logger.error("OutputXMLFileNameXSLPath: " + this.OutputXMLFileNameXSLPath);
            logger.error("OutputPDFFileNameXSLPath: " + this.OutputPDFFileNameXSLPath);
            logger.error("-------------------");
            logger.error(ExceptionUtils.getStackTrace(t));

            return beans.stream().collect(Collectors.toMap(b -> b, b -> {
                DocumentOutput folderO = b.getDocumentOutputs().getOutput(OutputType.FOLDER);
                if (folderO == null) {
                    folderO = new DocumentOutputFolder();
                }
                folderO.setState(DocumentOutput.STATE.FAILED);
                return folderO;
            }));
        }
    }

    /**
     * Builds the raw Invoices XML for the given beans and returns it as indented text, or null
     * after logging any exception. It reads DecimalSeparator, so apply must run before it. An
     * empty list yields an Invoices root with no children.
     */
    public String CreateOutputRaw(List<DocumentBean> pBeans) {

    	logger.debug("start CreateOutputRaw ----");
        DocumentBuilderFactory icFactory = DocumentBuilderFactory.newInstance();

        try {
            DocumentBuilder icBuilder = icFactory.newDocumentBuilder();
            Document doc = icBuilder.newDocument();

            // The root element holds one Invoice element per bean, in list order.
            Element mainRootElement = doc.createElementNS("", "Invoices");
            doc.appendChild(mainRootElement);
            pBeans.forEach(bean -> mainRootElement.appendChild(this.getInvoices(doc, bean)));

            // A transformer built without a stylesheet serializes the DOM to text unchanged apart
            // from the indentation.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            StringWriter writer2 = new StringWriter();
            StreamResult result2 = new StreamResult(writer2);
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result2);
            logger.info("\nXML DOM Created Successfully..");
            return writer2.toString();
        } catch (Exception e) {
               logger.error("Error in CreateOutputRaw");
               logger.error(e.getMessage());
               logger.error("-------------------");
               logger.error(ExceptionUtils.getStackTrace(e));
        }
        return null;
    }


    /**
     * Builds one Invoice element: fixed header attributes, Buyer and ThirdPart master data, a
     * Fields block with index values plus accounting, type and template fields, then count-only
     * sections and a single Page.
     */
    private Node getInvoices(Document doc, DocumentBean bean) {
    	// The date pattern comes from the injected configuration, with dd/MM/yyyy as the default,
    	// and is shared by DATE index values and financial period dates.
    	String outFormat = confOutput.getString("DateFormat", "dd/MM/yyyy");
    	AccountEntry accountEntry = null;

        // Only the first account entry returned is used; a fresh iterator is taken to read it, so
        // it yields that same first element. With no entry, the ledger and period fields stay
        // empty.
        Iterable<AccountEntry> accountEntries = this.entryDAO.getLastFromDocumentBean(bean.getId());
        if (accountEntries.iterator().hasNext()) {
            accountEntry = accountEntries.iterator().next();
        }

        AppInformation appInfo = appInformationDAO.getAppInformation();

        // Without AppInformation, a default ForbiddenCharProcess is used; names and free-text
        // values below pass through replaceForbiddenCharWindows before being written.
        ForbiddenCharProcess forbiddenCharProcess;
        if (appInfo != null) {
            forbiddenCharProcess = appInfo.getForbiddenCharProcess();
        } else {
            forbiddenCharProcess = new ForbiddenCharProcess();
        }

        logger.debug("start getInvoices ----");

        Element Invoices = doc.createElement("Invoice");

        Buyer buyer1 = bean.getBuyer();

        //Set attribute
        Invoices.setAttribute("SysDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
        // Both timestamps use millisecond precision: SysDate is the export time and CreationDate
        // is the bean's creation date.
        Invoices.setAttribute("CreationDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(bean.getCreation()));
        Invoices.setAttribute("UserRemark", "");
        // These attributes are fixed literals, identical for every invoice regardless of the bean.
        Invoices.setAttribute("Type", "0");
        Invoices.setAttribute("EndoserString", bean.getFilename());
        Invoices.setAttribute("Currency", "EUR");
        Invoices.setAttribute("Status", "64");
        Invoices.setAttribute("ProfileName", "Factures");
        Invoices.setAttribute("Id", bean.getId());
        Invoices.setAttribute("ShortId", String.valueOf(bean.getDocumentNumber()));

        Element buyer = doc.createElement("Buyer");
        buyer.setAttribute("Id", buyer1.getId());
        buyer.setAttribute("Number", buyer1.getId());
        buyer.setAttribute("Name", forbiddenCharProcess.replaceForbiddenCharWindows(buyer1.getName()));

        Node buyerChild = doc.createElement("MasterData");

        // Additional information entries come right after BUYERID, each named by its own id. An id
        // equal to one of the fixed names below produces two Data elements with that name.
        buyerChild.appendChild(this.getElement(doc, "Data", "Name", "BUYERID", "Value", buyer1.getId()));
        if (buyer1.getAdditionalInformations() != null) {
            for (AdditionalInformation entry: buyer1.getAdditionalInformations())
            {
                buyerChild.appendChild(this.getElement(doc, "Data", "Name", entry.getId(), "Value", forbiddenCharProcess.replaceForbiddenCharWindows(entry.getValue())));

            }
        }
        buyerChild.appendChild(this.getElement(doc, "Data", "Name", "BUYERNUMBER", "Value", buyer1.getId()));
        buyerChild.appendChild(this.getElement(doc, "Data", "Name", "CORPORATEGROUPID", "Value", "1"));
        // NAME1 and NAME2 both carry the buyer name, while the address fields that follow are
        // written empty.
        buyerChild.appendChild(this.getElement(doc, "Data", "Name", "NAME1", "Value", forbiddenCharProcess.replaceForbiddenCharWindows(buyer1.getName())));
        buyerChild.appendChild(this.getElement(doc, "Data", "Name", "NAME2", "Value", forbiddenCharProcess.replaceForbiddenCharWindows(buyer1.getName())));
        buyerChild.appendChild(this.getElement(doc, "Data", "Name", "NAMESUPPLEMENT1", "Value", ""));
        buyerChild.appendChild(this.getElement(doc, "Data", "Name", "NAMESUPPLEMENT2", "Value", ""));
        buyerChild.appendChild(this.getElement(doc, "Data", "Name", "POBOX", "Value", ""));
        buyerChild.appendChild(this.getElement(doc, "Data", "Name", "STREET", "Value", ""));
        buyerChild.appendChild(this.getElement(doc, "Data", "Name", "STREETSUPPLEMENT", "Value", ""));
        buyerChild.appendChild(this.getElement(doc, "Data", "Name", "POSTALCODE", "Value", ""));
        buyerChild.appendChild(this.getElement(doc, "Data", "Name", "CITY", "Value", ""));
        buyerChild.appendChild(this.getElement(doc, "Data", "Name", "COUNTRYCODED", "Value", "FRA"));
        buyerChild.appendChild(this.getElement(doc, "Data", "Name", "COUNTRYNAME", "Value", ""));
        buyerChild.appendChild(this.getElement(doc, "Data", "Name", "TELEPHONENUMBER", "Value", forbiddenCharProcess.replaceForbiddenCharWindows(buyer1.getPhoneNumber())));
        buyerChild.appendChild(this.getElement(doc, "Data", "Name", "FAXNUMBER", "Value", forbiddenCharProcess.replaceForbiddenCharWindows(buyer1.getFaxNumber())));
        buyerChild.appendChild(this.getElement(doc, "Data", "Name", "BLOCKED", "Value", ""));
        buyerChild.appendChild(this.getElement(doc, "Data", "Name", "VATREGISTRATIONNUMBER", "Value", forbiddenCharProcess.replaceForbiddenCharWindows(buyer1.getTvaIntra())));
        buyer.appendChild(buyerChild);

        Invoices.appendChild(buyer);

        Element thirdPart = doc.createElement("ThirdPart");

        // On a ClassCastException, processing continues with an empty ThirdPart(null), which still
        // sets the Id, Number and Name attributes from that default object.
        ThirdPart thirdPart1;
        try {
            thirdPart1 = bean.getThirdPart();
        } catch (ClassCastException e) {
            logger.warn("Get thirdPart from docbean produce exception. Continue with default thirdPart", e);
            thirdPart1 = new ThirdPart(null);
        }

        // A null third party leaves the ThirdPart element without attributes, while the MasterData
        // below is built from a default ThirdPart(null).
        if (thirdPart1 != null) {
            thirdPart.setAttribute("Id", thirdPart1.getId());
            thirdPart.setAttribute("Number", thirdPart1.getId());
            thirdPart.setAttribute("Name", forbiddenCharProcess.replaceForbiddenCharWindows(thirdPart1.getName()));
        } else {
            thirdPart1 = new ThirdPart(null);
        }

        Node thirdPartChild = doc.createElement("MasterData");

        thirdPartChild.appendChild(this.getElement(doc, "Data", "Name", "THIRDPARTID", "Value", thirdPart1.getId()));
        thirdPartChild.appendChild(this.getElement(doc, "Data", "Name", "THIRDPARTNUMBER", "Value", thirdPart1.getCorporateNumber()));
        // Here CORPORATEGROUPID carries the third-party name, whereas the buyer block uses the
        // literal 1.
        thirdPartChild.appendChild(this.getElement(doc, "Data", "Name", "CORPORATEGROUPID", "Value", forbiddenCharProcess.replaceForbiddenCharWindows(thirdPart1.getName())));
        thirdPartChild.appendChild(this.getElement(doc, "Data", "Name", "NAME1", "Value", forbiddenCharProcess.replaceForbiddenCharWindows(thirdPart1.getName())));

        if (thirdPart1.getValues() != null) {
            for(AValueInfo value : thirdPart1.getValues()) {
                // Values without an id cannot be named and are skipped.
                if (value.getId() == null || value.getId().isEmpty()) {
                    continue;
                }

                // A ValueInfo yields one Data element with both Value and RawValue. The name is
                // the id upper-cased, then trimmed, so " iban" becomes IBAN. AValueInfo subtypes
                // other than these two are not written.
                if (value instanceof ValueInfo) {
                    thirdPartChild.appendChild(this.getElement(doc, "Data", "Name",  value.getId().toUpperCase().trim(), "Value", forbiddenCharProcess.replaceForbiddenCharWindows(((ValueInfo) value).getValue()), "RawValue", forbiddenCharProcess.replaceForbiddenCharWindows(((ValueInfo) value).getRawValue())));
                } else if (value instanceof KeywordValueInfo) {
                    // Each keyword of a non-empty KeywordValueInfo gets its own Data element with
                    // a zero-based suffix; for example, id siret with two keywords gives SIRET_0
                    // and SIRET_1.
                    if (!value.isEmpty()) {
                        for (int i = 0; i < ((KeywordValueInfo) value).getValue().size(); i++) {
                            thirdPartChild.appendChild(this.getElement(doc, "Data", "Name",  value.getId().toUpperCase().trim() +"_"+i, "Value", forbiddenCharProcess.replaceForbiddenCharWindows(((KeywordValueInfo) value).getValue().get(i).getKeyword())));
                        }
                    }
                }
            }
        }

        thirdPart.appendChild(thirdPartChild);

        Invoices.appendChild(thirdPart);

        Element Fields = doc.createElement("Fields");

        // The flat detection results supply both the header index fields and the article lines.
        FlatDocumentIndexes detection = bean.getFlatDocumentIndexes();

        // Type codes are keyed by DocIndexType name: buildIndexNode looks them up with name(), and
        // the fixed fields below use them directly.
        Map<String, String> types = new HashMap<>();
        types.put("VARCHAR", "0");
        types.put("DECIMAL", "1");
        types.put("DATE", "2");

        // Header indexes pass useIDUnitInName true, so repeated units of the same index get
        // distinct SubTypeName values.
        detection.getIndexInfosFilter().forEach(indexInfo -> {
            Fields.appendChild(this.buildIndexNode(doc, outFormat, forbiddenCharProcess, types, indexInfo, true));
        });

        Element articleLinesNode = doc.createElement("ArticleLines");

        // Each article line becomes an ArticleLine element with its own index fields. These pass
        // false because the unit already appears in the IDUnit attribute.
        detection.getArticleLines().forEach(indexInfoLine -> {
            Element articleLineNode = doc.createElement("ArticleLine");

            articleLineNode.setAttribute("ID", indexInfoLine.getId());
            articleLineNode.setAttribute("IDUnit", Integer.toString(indexInfoLine.getIdUnit()));
            articleLineNode.setAttribute("Name", indexInfoLine.getName());

            indexInfoLine.getDocumentIndexInfos().forEach(indexInfo -> {
                articleLineNode.appendChild(this.buildIndexNode(doc, outFormat, forbiddenCharProcess, types, indexInfo, false));
            });

            articleLinesNode.appendChild(articleLineNode);
        });

        String idDMS = "";
        if(bean.getDocumentOutputs().getDMSOutput() != null && bean.getDocumentOutputs().getDMSOutput().getIdDMSDocument() != null) {
        	idDMS = bean.getDocumentOutputs().getDMSOutput().getIdDMSDocument();
        }
        // ID_DMS_VARIABLE carries the DMS document id when the DMS output has one; otherwise its
        // value is empty.
        Fields.appendChild(this.getElement(doc, "Field", "Type", types.get("VARCHAR"), "Status", "2", "Name", "ID_DMS_VARIABLE", "Value", idDMS, "SubTypeName", "ID_DMS_VARIABLE"));

        // ArticleLines is nested inside Fields, after ID_DMS_VARIABLE and before the accounting
        // fields.
        Fields.appendChild(articleLinesNode);

        String valueFINANCIAL_PERIOD_STARTDATE = "";
        String valueFINANCIAL_PERIOD_ENDDATE = "";
        // Strict parsing is set, though this formatter is only used to format dates, not to read
        // them.
        SimpleDateFormat toFormat  = new SimpleDateFormat(outFormat);
        toFormat.setLenient(false);

        // A missing account entry, period or date leaves the matching value empty; dates that are
        // present use the same outFormat as DATE indexes.
        if (accountEntry != null && accountEntry.getFinancialPeriod() != null) {
            if (accountEntry.getFinancialPeriod().getEndDate() != null) {
                valueFINANCIAL_PERIOD_ENDDATE = toFormat.format(accountEntry.getFinancialPeriod().getEndDate());
            }
            if (accountEntry.getFinancialPeriod().getStartDate() != null) {
                valueFINANCIAL_PERIOD_STARTDATE = toFormat.format(accountEntry.getFinancialPeriod().getStartDate());
            }
        }

        Fields.appendChild(this.getElement(doc, "Field", "Type", types.get("DATE"), "Status", "2", "Name", "FINANCIAL_PERIOD_STARTDATE", "Value", valueFINANCIAL_PERIOD_STARTDATE, "SubTypeName", "FINANCIAL_PERIOD_STARTDATE"));
        Fields.appendChild(this.getElement(doc, "Field", "Type", types.get("DATE"), "Status", "2", "Name", "FINANCIAL_PERIOD_ENDDATE", "Value", valueFINANCIAL_PERIOD_ENDDATE, "SubTypeName", "FINANCIAL_PERIOD_ENDDATE"));

        String valueNAME_LEDGER = "";
        String valueTYPE_LEDGER = "";
        // Ledger name and type are filled only when the first account entry has a ledger.
        if (accountEntry != null &&  accountEntry.getLedger() != null) {
            valueNAME_LEDGER = forbiddenCharProcess.replaceForbiddenCharWindows(accountEntry.getLedger().getName());
            valueTYPE_LEDGER = forbiddenCharProcess.replaceForbiddenCharWindows(accountEntry.getLedger().getLedgerType().toString());
        }
        Fields.appendChild(this.getElement(doc, "Field", "Type", types.get("VARCHAR"), "Status", "2", "Name", "LEDGER_NAME", "Value", valueNAME_LEDGER, "SubTypeName", "LEDGER_NAME"));
        Fields.appendChild(this.getElement(doc, "Field", "Type", types.get("VARCHAR"), "Status", "2", "Name", "LEDGER_TYPE", "Value", valueTYPE_LEDGER, "SubTypeName", "LEDGER_TYPE"));


        // DOCUMENT_TYPE is left out entirely when the type id does not resolve.
        DocumentType docType = documentTypeDAO.getByID(bean.getDocumentType());
        if (docType != null) {

            Fields.appendChild(this.getElement(doc, "Field", "Type", types.get("VARCHAR"), "Status", "2", "Name", "DOCUMENT_TYPE",
                    "Value", docType.getName(), "SubTypeName", "DOCUMENT_TYPE"));
        }


        // The template lookup chains three steps: reload the buyer by id, take its detail template
        // for the bean's template id, then fetch the associated template by that detail's id. Any
        // missing link leaves out DOCUMENT_TEMPLATE.
        Buyer buyerTemplate = bean.getBuyer() != null ? buyerDao.getByID(bean.getBuyer().getId()) : null;
        DetailTemplate detailTemplate = buyerTemplate != null ? buyerTemplate.getDetailTemplateFromParentID(bean.getTemplateID()) : null;
        Template associatedTemplate = detailTemplate != null ? associatedTemplateDAO.getByID(detailTemplate.getId()) : null;
        if (associatedTemplate != null) {

            Fields.appendChild(this.getElement(doc, "Field", "Type", types.get("VARCHAR"), "Status", "2", "Name", "DOCUMENT_TEMPLATE",
                    "Value", associatedTemplate.getName(), "SubTypeName", "DOCUMENT_TEMPLATE"));
        }
        Invoices.appendChild(Fields);


        // LineItemRows, UserDefinedVariables and Appendices are written with Count 0 and no
        // children.
        Element LineItemRows = doc.createElement("LineItemRows");
        LineItemRows.setAttribute("Count", "0");
        Invoices.appendChild(LineItemRows);

        Element UserDefinedVariables = doc.createElement("UserDefinedVariables");
        UserDefinedVariables.setAttribute("Count", "0");
        Invoices.appendChild(UserDefinedVariables);

        Element Pages = doc.createElement("Pages");
        // Pages Count is the bean's page count, but only one Page element is written, numbered 1
        // and naming the whole file.
        Pages.setAttribute("Count", String.valueOf(bean.getNbPage()));

        Element Page = doc.createElement("Page");
        Page.setAttribute("Number", "1");
        Page.setAttribute("FileName", bean.getFilename());
        String extension = "";
        // The extension is the text after the last dot, so scan.pdf gives pdf; a null filename
        // gives an empty extension.
        if(bean.getFilename() != null) {
        	extension = FilenameUtils.getExtension(bean.getFilename());
        }
        Page.setAttribute("Extension", extension);
        Pages.appendChild(Page);

        Invoices.appendChild(Pages);

        Element Appendices = doc.createElement("Appendices");
        Appendices.setAttribute("Count", "0");
        Invoices.appendChild(Appendices);

        return Invoices;
    }


    /**
     * Builds one Field for an index: the detected text, or empty when there is none, is formatted
     * by index type. Name comes from the index name and SubTypeName from its id.
     */
    private Element buildIndexNode(Document doc, String outFormat, ForbiddenCharProcess forbiddenCharProcess, Map<String, String> types, DocumentIndexInfo indexInfo, boolean useIDUnitInName) {
        String value = "";
        if (indexInfo.getValue() != null) {
            value = indexInfo.getValue().getText();
        }

        String indexID = indexInfo.getId();

        // Unit numbers above 1 append a zero-based suffix: id TOTAL with idUnit 1 stays TOTAL,
        // while idUnit 3 becomes TOTAL_2. Units 0 and 1 leave the id unchanged.
        if (useIDUnitInName && indexInfo.getIdUnit() > 1) {
            indexID = indexID +"_"+(indexInfo.getIdUnit() - 1);
        }

        // The value is normalized according to the index type; any other type keeps the raw text.
        switch (indexInfo.getDocIndexType()) {
            case DECIMAL:
                // DECIMAL amounts are normalized through DataUtil using the separator chosen in
                // apply.
                value = DataUtil.parseStringAmount(value, this.DecimalSeparator);
                break;

            case DATE:
                // DATE text is reformatted by DateUtil to outFormat.
                value = DateUtil.format(value, outFormat);
                break;

            case VARCHAR:
                value = forbiddenCharProcess.replaceForbiddenCharWindows(value);
                break;

            default:
                break;
        }

        // Type is the numeric code that the types map holds for this index type's name.
        return this.getElement(doc, "Field", "Type", types.get(indexInfo.getDocIndexType().name()), "Status", "2", "Name", indexInfo.getName(), "Value", value, "SubTypeName", indexID);
    }

    /**
     * Creates an element named key, with attributes taken from alternating name and value
     * arguments. For example, ("Data", "Name", "CITY", "Value", "") gives a Data element with
     * Name=CITY and an empty Value.
     */
    private Element getElement(Document doc, String key, String... attributes) {
        // A null, empty or odd-length attribute list returns null instead of an element; a
        // repeated attribute name keeps its last value.
        if( attributes != null && attributes.length > 0 && attributes.length % 2 == 0) {
            Element data = doc.createElement(key);

            for(int i = 0 ; i < attributes.length; i += 2) {
                data.setAttribute(attributes[i], attributes[i+1]);
            }

            return data;
        } else {
            return null;
        }
    }
}

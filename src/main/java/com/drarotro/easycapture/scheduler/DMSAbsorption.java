/*
 * Akka actor that pulls documents out of buyers' DMS folders and starts their processing, gated by
 * whether the tools.output setting lists DMS. On a look-for-new-documents message it lists each
 * known input way's folder and moves the documents into that folder's process folder in batches no
 * larger than the service's bulk limit. For each batch that moves, it fetches every document as a
 * local file and sends it to AppAkkaRunner. Buyer and reinterpret messages reuse the same
 * move-then-send steps.
 */
package com.drarotro.easycapture.scheduler;

import com.drarotro.common.utils.IOBConfiguration;
import com.drarotro.common.utils.ListOperationUtils;
import com.drarotro.easycapture.core.actors.messages.DMSStringMessage;
import com.drarotro.easycapture.core.actors.messages.ReinterpretDocumentMessage;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAO;
import com.drarotro.easycapture.core.dao.licence.LicencesInfoDAO;
import com.drarotro.easycapture.core.dao.licence.LicencesInfoDAOUtil;
import com.drarotro.easycapture.core.input.DMSFolderInputWay;
import com.drarotro.easycapture.core.model.output.OutputType;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.drarotro.easycapture.core.model.output.dms.DMSDocument;
import com.drarotro.easycapture.core.model.output.dms.DMSFolder;
import com.drarotro.easycapture.core.model.output.dms.DMSItem;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.services.corporate.BuyerService;
import com.drarotro.easycapture.core.services.dms.IDMSService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;

import play.Logger;

import src.console.AkkaRunner.AppAkkaRunner;

public class DMSAbsorption extends AAbsorption {

	private static final Logger.ALogger logger = Logger.of(DMSAbsorption.class);

	public static final String MSG_LOOK_FOR_NEW_DOCUMENTS = "MSG_LOOK_FOR_NEW_DOCUMENTS";

	private final BuyerService buyerService;
	private final IDMSService dmsService;
	private final AppAkkaRunner appAkkaRunner;
	private final LicencesInfoDAO licencesInfoDAO;
	private final DMSConfigDAO dmsConfigDAO;

	/**
	 * Read once at construction; when false, onReceiveAbsorptionMsg and watchBuyerFolder return
	 * without doing anything.
	 */
	private final boolean isDMSActivated;
	/**
	 * Every DMS input way of every buyer, replaced as a whole by refreshAbsorptionTargets.
	 */
	private ArrayList<DMSFolderInputWay> dmsFolderInputWays;

	@Inject
	public DMSAbsorption(IOBConfiguration configuration, BuyerService buyerService, IDMSService dmsService,
			AppAkkaRunner appAkkaRunner, LicencesInfoDAO licencesInfoDAO, DMSConfigDAO dmsConfigDAO) {
		this.buyerService = buyerService;
		this.dmsService = dmsService;
		this.appAkkaRunner = appAkkaRunner;
		this.licencesInfoDAO = licencesInfoDAO;
		this.dmsConfigDAO = dmsConfigDAO;

		isDMSActivated = Arrays.asList(configuration.getStringArray("tools.output")).contains(OutputType.DMS.name());
		if (isDMSActivated) {
			// The configuration is loaded before any folder is read, and the target list is built
			// so that watchFolders has a list to iterate.
			loadDMSConfig();
			refreshAbsorptionTargets();
		}
	}

	@Override
	public void onReceiveAbsorptionMsg(Object msg) throws Exception {
		if (!isDMSActivated) {
			return;
		}
		if (msg instanceof DMSStringMessage) {
			final DMSStringMessage msgString = (DMSStringMessage) msg;
			if (msgString.getMsg() != null) {
				logger.info("Received Actor DMS Absorption Msg: " + msgString.getMsg());
			}

			if (MSG_LOOK_FOR_NEW_DOCUMENTS.equals(msgString.getMsg())) {
				watchFolders();
			}
			// Re-reads the stored configuration and hands it to the DMS service again.
			if ("DMS_CONFIG_UPDATED".equals(msgString.getMsg())) {
				loadDMSConfig();
			}
		}
		if (msg instanceof ReinterpretDocumentMessage) {
			final ReinterpretDocumentMessage reinterpretDocumentMessage = (ReinterpretDocumentMessage) msg;
			// Only documents that came in through a DMS folder are handled here; any other input
			// way is ignored.
			if (!(reinterpretDocumentMessage.inputWay instanceof DMSFolderInputWay)) {
				return;
			}
			logger.info("Received Actor DMS Absorption ReinterpretDocument Msg");
			final DMSFolderInputWay dmsFolderInputWay = (DMSFolderInputWay) reinterpretDocumentMessage.inputWay;

			final DMSFolder dmsProcessFolder = dmsService
					.getDocumentProcessFolder(dmsFolderInputWay.getDmsFolder());
			final DMSDocument doc = dmsService.getDocumentFromID(reinterpretDocumentMessage.documentPath, false);

			// A single document skips the batch splitting of moveAndStartDocument and goes
			// straight to the move-then-send step.
			moveAndStartDocumentByPart(dmsFolderInputWay, dmsProcessFolder, Collections.singletonList(doc));
		}
	}

	@Override
	public void refreshAbsorptionTargets() {
		// The list is built in a local and assigned in one step, so the field never holds a
		// half-filled list.
		final ArrayList<DMSFolderInputWay> _dmsFolderInputWays = new ArrayList<>();
		buyerService.getAllBuyers().forEach(buyer -> _dmsFolderInputWays.addAll(buyer.getDMSFolderInput()));
		dmsFolderInputWays = _dmsFolderInputWays;
	}

	public void loadDMSConfig() {
		final DMSConfig dmsConf = dmsConfigDAO.getDMSConfig();
		dmsService.initDMSConfig(dmsConf);
	}

	private void watchFolders() {
		// Nothing is read while the licence refuses more documents or the connection check fails;
		// the message then does nothing.
		if (LicencesInfoDAOUtil.canIncreaseNbDoc(licencesInfoDAO) && dmsService.checkConnexion()) {
			dmsFolderInputWays.forEach(iw -> watchDMSFolder(iw, true));
		}
	}

	/************************************* BUYER ABSORPTION *******************************************/
    @Override
    protected void watchBuyerFolder(final Buyer buyer) {
		if (buyer != null && isDMSActivated) {
			logger.info("Watch DMS Buyer Folder: " + buyer.getId());
			buyer.getDMSFolderInput().forEach(iw -> watchDMSFolder(iw, false));
		}
	}

	/**
	 * scheduledAction only changes logging: the document count is logged for buyer-triggered
	 * watches but not for scheduled ones.
	 */
	private void watchDMSFolder(DMSFolderInputWay pDMSFolderInputWay, boolean scheduledAction) {
		if (pDMSFolderInputWay == null) {
			return;
		}
		final List<DMSItem> dmsItems = dmsService.getContentOfDMSFolder(pDMSFolderInputWay.getDmsFolder());
		final DMSFolder dmsProcessFolder = dmsService
				.getDocumentProcessFolder(pDMSFolderInputWay.getDmsFolder());
		// Keeps only the DMSDocument entries of the listing, so other DMSItem kinds are not moved.
		List<DMSDocument> dmsDocuments = ListOperationUtils
				.filterAndCastList(dmsItems.stream(), DMSDocument.class).collect(Collectors.toList());
		if (dmsDocuments != null && !dmsDocuments.isEmpty()) {
			if (!scheduledAction) {
				logger.info("Document founds : " + dmsDocuments.size());
			}
			moveAndStartDocument(pDMSFolderInputWay, dmsProcessFolder, dmsDocuments);
		}
	}

	private void moveAndStartDocument(DMSFolderInputWay pDMSFolderInputWay, DMSFolder pDestinationDMSFolder,
			List<DMSDocument> pDmsDocuments) {
		if (pDmsDocuments == null) {
			return;
		}
		final int nbItems = pDmsDocuments.size();
		if (nbItems <= dmsService.getMaxItemsBulkOperation()) {
			moveAndStartDocumentByPart(pDMSFolderInputWay, pDestinationDMSFolder, pDmsDocuments);
		} else {
			// The documents are split into slices of the bulk limit, with the last slice taking
			// the remainder. For 250 documents and a limit of 100, nbIteration is 2 and the slices
			// are 0–100, 100–200 and 200–250.
			final int nbIteration = nbItems / dmsService.getMaxItemsBulkOperation();
			for (int i = 0; i <= nbIteration; i++) {
				final int startCursor = i * dmsService.getMaxItemsBulkOperation();
				final int endCursor = (i == nbIteration) ? nbItems
						: startCursor + dmsService.getMaxItemsBulkOperation();
				moveAndStartDocumentByPart(pDMSFolderInputWay, pDestinationDMSFolder,
						pDmsDocuments.subList(startCursor, endCursor));
			}
		}
	}

	public void moveAndStartDocumentByPart(DMSFolderInputWay pDMSFolderInputWay, DMSFolder pDestinationDMSFolder,
			List<DMSDocument> pDmsDocuments) {
		// The batch is moved in one call on a fresh copy of the list. Only when the move reports
		// success is each non-null document fetched as a local file and sent on with its input
		// way.
		if (dmsService.moveFiles(pDestinationDMSFolder, new ArrayList<>(pDmsDocuments))) {
			pDmsDocuments.stream().filter(Objects::nonNull).forEach(dmsFile -> {
				final File pdfFile = dmsService.getFileFromDMS(dmsFile);
				appAkkaRunner.sendDMSDocuments(pdfFile, pDMSFolderInputWay, dmsFile);
			});
		}
	}
}

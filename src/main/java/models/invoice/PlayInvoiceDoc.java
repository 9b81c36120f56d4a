/*
 * Builds a read-only view of a processed document. The constructor keeps the DocumentBean together
 * with the resolved third party, buyer, template and accounting entries. It also reads the page
 * size, flat indexes, page rectangles, send status and DMS id out of the bean once, and the
 * getters return those stored values without touching the bean again.
 */
package models.invoice;

import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutputDMS;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.template.Template;

import java.util.Map;

public class PlayInvoiceDoc {
	
	private final ThirdPart thirdPart;
	private final Buyer buyer;
	private final Template template;

	private final Rectangle documentSize;
	private final FlatDocumentIndexes flatDocumentIndexes;
	private final Map<Integer, Rectangle> documentPagesRectangles;
	private final boolean isSendSuccess;
	private final Iterable<AccountEntry> accountEntries;
	private final DocumentBean bean;
	/**
	 * Starts as the empty string and keeps that value when the bean has no DMS output, so that
	 * case never yields null from getIdDMS.
	 */
	private String idDMS = "";

	
	public PlayInvoiceDoc(DocumentBean bean, ThirdPart thirdPart, Buyer buyer, Template template, Iterable<AccountEntry>pAccountEntries) {
		this.bean = bean;
		this.thirdPart = thirdPart;
		this.buyer = buyer;
		this.template = template;

		// The constructor dereferences the bean's RDocument and DocumentOutputs, so both must be
		// non-null or it throws NullPointerException.
		this.documentSize = bean.getRdocument().getRectangle();
		this.flatDocumentIndexes = bean.getFlatDocumentIndexes();
		this.documentPagesRectangles = bean.getDocumentPagesRectangles();
		// Captured at construction; a later change to the bean's send status does not show in
		// isSendSuccess.
		this.isSendSuccess = bean.getDocumentOutputs().isSentSuccess();
		this.accountEntries =  pAccountEntries;
		
				
		DocumentOutputDMS dmsOutput = bean.getDocumentOutputs().getDMSOutput();
		if (dmsOutput != null ) {
			idDMS = dmsOutput.getIdDMSDocument();
		}
	}
	
		
	public ThirdPart getThirdPart() {
		return thirdPart;
	}

	public Buyer getBuyer() {
		return buyer;
	}

	public Template getTemplate() {
		return template;
	}
	
	
	public FlatDocumentIndexes getFlatDocumentIndexes() {
		return flatDocumentIndexes;
	}	


	public Rectangle getDocumentSize() {
		return documentSize;
	}

	
	
	public Map<Integer, Rectangle> getDocumentPagesRectangles() {
		return documentPagesRectangles;
	}


	public boolean isSendSuccess() {
		return isSendSuccess;
	}
	
	public String getIdDMS() {
		return idDMS;
	}

	public Iterable<AccountEntry> getAccountEntries() {
		return accountEntries;
	}

	public DocumentBean getBean() {
		return bean;
	}
}

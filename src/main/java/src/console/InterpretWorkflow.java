/*
 * Decides a bean's template, document type and third party, then hands the bean to the workflow
 * for its type. The steps run in a fixed order: attach page DAOs, pick a template unless it is
 * locked, set the state to DOCUMENT_TYPE_DONE unless the bean is being reinterpreted, load the
 * full buyer and fall back to its only doc type when needed, then find the third party unless it
 * is locked. That last step also sets whether a duplicate check is needed, and finally a
 * BeanWorkflow is fetched by document type and applied.
 */
package src.console;

import com.google.inject.Inject;
import com.drarotro.easycapture.core.business.document.utils.TemplateFinder;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.bean.LockableObject;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.services.corporate.BuyerService;
import com.drarotro.easycapture.core.template.Template;

import play.Logger;

import src.workflow.BeanWorkflow;
import src.workflow.BeanWorkflowFactory;
import src.workflow.finder.ThirdPartFinder;

public class InterpretWorkflow {


	private static final Logger.ALogger logger = Logger.of(InterpretWorkflow.class);
	private final BeanWorkflowFactory beanWorkflowFactory;
	private final ThirdPartFinder thirdPartFinder;
	private final DocumentBeanDao beanDao;
	private final BuyerDAO buyerDAO;
	private final TemplateFinder templateFinder;
	private final BuyerService buyerService;

	@Inject
	public InterpretWorkflow(BeanWorkflowFactory beanWorkflowFactory, ThirdPartFinder thirdPartFinder, DocumentBeanDao beanDao, BuyerDAO buyerDAO,
			TemplateFinder templateFinder, BuyerService buyerService) {

		logger.debug("-- Init interpretWorkflow !!!!");

		this.buyerDAO = buyerDAO; 
		this.beanWorkflowFactory = beanWorkflowFactory;
		this.thirdPartFinder = thirdPartFinder;
		this.beanDao = beanDao;
		this.templateFinder = templateFinder;
		this.buyerService = buyerService;
	}

	public void interpretDocument(DocumentBean bean) {
		// Default entry point; index interpretation is not forced.
		interpretDocument(bean, false);
	}

	public void interpretDocument(DocumentBean bean, boolean pForceIndexInterpretation) {
		// Runs before the RDocument is read and passed to the finders below.
		beanDao.addRPageDAOToRDocument(bean);

		RDocument rDocument = bean.getRdocument();

		// When the template is locked, the bean's template id and document type are kept as they
		// are.
		if (!bean.getLockedObjects(LockableObject.TEMPLATE)) {

			Template template = templateFinder.apply(rDocument, bean);

			if (template != null) {
				bean.setTemplateID(template.getParentID());
				bean.setDocumentType(template.getDocumentType());
			} else {
				// Both values are cleared so that a template found by an earlier interpretation
				// does not remain on the bean.
				bean.setTemplateID(null);
				bean.setDocumentType(null);
			}
		} 

		// A bean in REINTERPRETATION keeps that state; every other bean moves to
		// DOCUMENT_TYPE_DONE.
		if (bean.getState() != DocumentState.REINTERPRETATION) {
			bean.setState(DocumentState.DOCUMENT_TYPE_DONE);
		}

		Buyer buyer = bean.getBuyer();
		// Stays true when the bean has no buyer or when the third party is locked.
		boolean needCheckDuplicate = true;

		// Get complete Buyer: add doctypes of all templates in found buyer
		if (buyer != null) {
			// Replaces only the local variable with the full stored buyer; the bean's own buyer
			// reference is not changed here.
			buyer = buyerDAO.getByID(buyer.getId()); //Read complete buyer
			buyerService.completeTemplatesBuyer(buyer);

			//Use the doc type of the buyer if it has only one
			if (bean.getTemplateID() == null && bean.getSuggestedIndexTemplate() != null) {
				// The fallback applies only with no template, a suggested index template present,
				// and exactly one buyer doc type; with two or more, the type stays as the template
				// step left it.
				if (buyer.getDocTypes() != null && buyer.getDocTypes().size() == 1 ) {
					bean.setDocumentType(buyer.getDocTypes().get(0));
				}
			}

			if (!bean.getLockedObjects(LockableObject.THIRDPART)) {
				String oldThirdPart = bean.getThirdPart() != null ? bean.getThirdPart().getId() : null;
				ThirdPart newThirdPart = thirdPartFinder.apply(rDocument, bean, buyer);

				// True exactly when the third-party id changed. Old null and new "T1" gives true;
				// old "T1" and new "T1" gives false; old "T1" and new null gives true; both null
				// gives false, and so does a new third party with a null id while the old one is
				// null.
				needCheckDuplicate = ((newThirdPart != null && newThirdPart.getId() != null) || oldThirdPart != null) && 
						(newThirdPart == null || newThirdPart.getId() == null || oldThirdPart == null
						|| !newThirdPart.getId().equals(oldThirdPart));
			} 
		} 

		//Use workflow of doc type
		BeanWorkflow workflow = beanWorkflowFactory.get(bean.getDocumentType());
		workflow.apply(bean, needCheckDuplicate, pForceIndexInterpretation);
	}
}

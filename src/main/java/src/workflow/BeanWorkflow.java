package src.workflow;

import com.drarotro.easycapture.core.model.bean.DocumentBean;

/**
 * Workflow run on an interpreted document of one document type (bound by name, see BeanWorkflowFactory).
 */
public interface BeanWorkflow {

	void apply(DocumentBean bean, boolean needCheckDuplicate, boolean forceIndexInterpretation);
}

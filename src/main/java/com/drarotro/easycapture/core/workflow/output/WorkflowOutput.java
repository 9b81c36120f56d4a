package com.drarotro.easycapture.core.workflow.output;

import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutput;
import com.drarotro.easycapture.core.model.users.OBUser;

/**
 * An output that sends a validated document out of the capture server (folder, DMS...).
 */
public interface WorkflowOutput {

	DocumentOutput apply(DocumentBean bean, OBUser user);
}

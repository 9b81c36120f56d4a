/*
 * Supplies the workflow for a document type; get returns the injected invoice workflow whatever
 * docType it receives.
 */
package src.workflow;

import com.google.inject.Inject;
import com.google.inject.name.Named;

public class BeanWorkflowFactory {

    @Inject
    @Named("BeanWorkflow.Invoice")
    private BeanWorkflow invoiceWorkflow;


    public BeanWorkflow get(String docType){
      return invoiceWorkflow;
    }

}

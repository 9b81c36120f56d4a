/*
 * Immutable message carrying a document, the user running the workflow and the automatically flag.
 * OutputController.sendOutput sends it to OutputActor, and the flag ends up in each output change.
 */
package com.drarotro.easycapture.core.workflow.output.controllers;

import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.users.OBUser;

public class OutputActorMessage {
    public static class DoOutput {
        final public DocumentBean bean;
        final public OBUser user;
        final public boolean automatically;

        public DoOutput(DocumentBean bean, OBUser user, final boolean pAutomatically) {
            this.bean = bean;
            this.user = user;
            this.automatically = pAutomatically;
        }
    }
}

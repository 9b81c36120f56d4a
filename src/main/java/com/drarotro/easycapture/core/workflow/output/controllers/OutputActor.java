/*
 * Akka actor that receives output requests and passes each DoOutput message to the injected
 * OutputController's apply method. Messages of any other type are ignored without a reply.
 */
package com.drarotro.easycapture.core.workflow.output.controllers;

import akka.actor.UntypedAbstractActor;

import com.google.inject.Inject;

import play.Logger;

public class OutputActor extends UntypedAbstractActor {

    private static final Logger.ALogger logger = Logger.of(OutputActor.class);
    private final OutputController outputController;

    @Inject
    public OutputActor(OutputController pOutputController) {
        logger.debug("-- Init OutputActor --");
        this.outputController = pOutputController;
    }

    public void onReceive(Object msg) {
        if (msg instanceof OutputActorMessage.DoOutput) {
            this.outputController.apply((OutputActorMessage.DoOutput) msg);
        }
    }

}

package com.drarotro.easycapture.core.actors;

/** Runs, one after the other, the document type changes that DocumentTypeService propagates in the background. */
public class DocTypeActor extends BackgroundWorkActor {
}

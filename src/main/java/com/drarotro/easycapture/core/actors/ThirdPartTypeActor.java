package com.drarotro.easycapture.core.actors;

/** Runs, one after the other, the third-part type changes that ThirdPartTypeService propagates in the background. */
public class ThirdPartTypeActor extends BackgroundWorkActor {
}

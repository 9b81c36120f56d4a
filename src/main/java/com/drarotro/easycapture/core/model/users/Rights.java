package com.drarotro.easycapture.core.model.users;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.drarotro.easycapture.core.model.bean.DocumentState;

/** Rights a group gives to its users. */
public final class Rights {

	private Rights() {
	}

	/** Pages of the client a group opens. */
	public static final class PageRight {

		private PageRight() {
		}

		/** A page, with the document states a user sees through it. */
		public enum PAGE_RIGHT {
			VIDEOCODAGE(DocumentState.REINTERPRETATION, DocumentState.SEND_IN_PROGRESS, DocumentState.WORKFLOW_DONE),
			ACCOUNTS_ENTRY(DocumentState.VIDEOCODAGE_DONE),
			ANALYTICALBREACKDOWN(DocumentState.ENTRY_DONE),
			MANAGE_SESSION;

			private final List<DocumentState> states;

			PAGE_RIGHT(DocumentState... states) {
				this.states = Collections.unmodifiableList(Arrays.asList(states));
			}

			public List<DocumentState> getStates() {
				return states;
			}
		}
	}
}

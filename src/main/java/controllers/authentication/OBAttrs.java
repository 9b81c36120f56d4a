/*
 * Constantless enum holding the typed keys under which authentication actions attach the user and
 * client ID.
 */
package controllers.authentication;

import com.drarotro.easycapture.core.model.users.OBUser;

import play.libs.typedmap.TypedKey;

public enum OBAttrs {
	;
	public static final TypedKey<OBUser> USER = TypedKey.create("user");
	public static final TypedKey<String> CLIENT_ID = TypedKey.create("clientID");
}

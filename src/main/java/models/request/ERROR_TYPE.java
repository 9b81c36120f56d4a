package models.request;

/** Kind of environment fault reported in a CaptureError. */
public enum ERROR_TYPE {
	JVM_NOT_64, MONGODB_CONNEXION_REFUSED
}

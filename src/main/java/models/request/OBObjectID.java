package models.request;

import org.bson.types.ObjectId;

import play.mvc.PathBindable;

/** A MongoDB id as a path parameter: binds only the hex text of an ObjectId (otherwise the router answers 400). */
public class OBObjectID implements PathBindable<OBObjectID> {

	private String id;

	public OBObjectID() {
	}

	public OBObjectID(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public ObjectId getObjectId() {
		return id == null ? null : new ObjectId(id);
	}

	@Override
	public OBObjectID bind(String key, String txt) {
		if (txt == null || !ObjectId.isValid(txt)) {
			throw new IllegalArgumentException("Invalid id for " + key + ": " + txt);
		}
		return new OBObjectID(txt);
	}

	@Override
	public String unbind(String key) {
		return id;
	}

	@Override
	public String javascriptUnbind() {
		return "function(k,v){return encodeURIComponent(v)}";
	}
}

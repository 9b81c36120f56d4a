package com.drarotro.easycapture.core.dao;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.jongo.Find;
import org.jongo.MongoCollection;
import org.jongo.MongoCursor;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.bean.DaoDatabaseException;

/**
 * Jongo DAO of one stored class in one collection; objects carry their id as `_id` ObjectId.
 */
public abstract class AMongoDAO<T> implements CrudDAO<T> {

	protected final MongoCollection collection;
	protected final Class<T> type;

	protected AMongoDAO(AppMongoDatabase db, String collectionName, Class<T> type) {
		this.collection = db.get(collectionName);
		this.type = type;
	}

	/** @return the ObjectId written in hex in this id, or null when it is not one */
	public static ObjectId toObjectId(String id) {
		return id != null && ObjectId.isValid(id) ? new ObjectId(id) : null;
	}

	/** @return the ObjectIds of the ids that are ones */
	public static List<ObjectId> toObjectIds(Iterable<String> ids) {
		List<ObjectId> res = new ArrayList<>();
		if (ids != null) {
			ids.forEach(id -> {
				ObjectId oid = toObjectId(id);
				if (oid != null) {
					res.add(oid);
				}
			});
		}
		return res;
	}

	/** A query made of clauses ("field: #, ..."), each with its parameters; a document must match every clause. */
	public static final class Query {
		private final List<String> clauses = new ArrayList<>();
		private final List<Object> params = new ArrayList<>();

		public Query and(String clause, Object... values) {
			clauses.add(clause);
			params.addAll(Arrays.asList(values));
			return this;
		}

		public String text() {
			return "{$and: [{}" + clauses.stream().map(c -> ", {" + c + "}").collect(Collectors.joining()) + "]}";
		}

		public Object[] values() {
			return params.toArray();
		}

		public Find find(MongoCollection collection) {
			return collection.find(text(), values());
		}
	}

	/** Sorts the results and keeps page `page` (from 0) of `limit` results; a limit of 0 or less keeps them all. */
	public static Find page(Find find, String sort, int limit, int page) {
		find.sort(sort);
		return limit > 0 ? find.skip(limit * Math.max(page, 0)).limit(limit) : find;
	}

	/** Reads every result of the query, then closes its cursor. */
	public static <E> List<E> list(Find find, Class<E> type) {
		List<E> res = new ArrayList<>();
		try (MongoCursor<E> cursor = find.as(type)) {
			cursor.forEach(res::add);
		} catch (IOException e) {
			throw new DaoDatabaseException("Can't close a cursor", e);
		}
		return res;
	}

	protected List<T> list(Find find) {
		return list(find, type);
	}

	/** @return the only document of the collection (see saveAlone), or null */
	protected T getAlone() {
		return collection.findOne().as(type);
	}

	/** Stores the object (a new one gets its id) as the only document of the collection. */
	protected void saveAlone(T object, Function<T, String> idOf) {
		collection.save(object);
		collection.remove("{_id: {$ne: #}}", toObjectId(idOf.apply(object)));
	}

	/** Sets `used` on the object with this id and clears it on every other. @return false when the id is unknown */
	protected boolean useOnly(String id) {
		ObjectId oid = toObjectId(id);
		if (oid == null || collection.count("{_id: #}", oid) == 0) {
			return false;
		}
		collection.update("{used: true}").multi().with("{$set: {used: false}}");
		collection.update(oid).with("{$set: {used: true}}");
		return true;
	}

	@Override
	public T getByID(String id) {
		ObjectId oid = toObjectId(id);
		return oid == null ? null : collection.findOne(oid).as(type);
	}

	@Override
	public Iterable<T> getAll() {
		return list(collection.find());
	}

	@Override
	public void save(T object) {
		collection.save(object);
	}

	@Override
	public void delete(String id) {
		ObjectId oid = toObjectId(id);
		if (oid != null) {
			collection.remove(oid);
		}
	}
}

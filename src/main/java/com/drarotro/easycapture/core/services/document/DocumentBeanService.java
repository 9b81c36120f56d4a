package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.core.business.document.builder.SimpleDocIndexExtractor;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.business.flatDetections.index.DocumentIndexInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.IndexInfo;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDao;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.dao.corporate.ThirdPartDAO;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentInformation;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.template.Template;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The stored documents: reading and saving them, their duplicates, whether they are complete, and
 * removing them with their files.
 */
public class DocumentBeanService {

	private final DocumentBeanDao beanDao;
	private final DocumentFileDao fileDao;
	private final DocumentImageDao imageDao;
	private final BuyerDAO buyerDAO;
	private final ThirdPartDAO thirdPartDAO;

	@Inject
	public DocumentBeanService(DocumentBeanDao beanDao, DocumentFileDao fileDao, DocumentImageDao imageDao, BuyerDAO buyerDAO,
			ThirdPartDAO thirdPartDAO) {
		this.beanDao = beanDao;
		this.fileDao = fileDao;
		this.imageDao = imageDao;
		this.buyerDAO = buyerDAO;
		this.thirdPartDAO = thirdPartDAO;
	}

	public DocumentBean getDocById(String id) {
		return beanDao.getById(id);
	}

	public void saveDocumentBean(DocumentBean bean) {
		beanDao.save(bean);
	}

	public Iterable<DocumentBean> getDocumentInError() {
		return beanDao.getDocumentInError();
	}

	/** Puts in the bean its buyer and third party as stored now (those no longer stored are kept as they were). @return the bean */
	public DocumentBean refreshBuyerAndThirdPart(DocumentBean bean) {
		if (bean == null) {
			return null;
		}
		if (bean.getBuyer() != null) {
			Buyer buyer = buyerDAO.getByID(bean.getBuyer().getId());
			if (buyer != null) {
				bean.setBuyer(buyer);
			}
		}
		if (bean.getThirdPart() != null) {
			ThirdPart thirdPart = thirdPartDAO.getByID(bean.getThirdPart().getId());
			if (thirdPart != null) {
				bean.setThirdPart(thirdPart);
			}
		}
		return bean;
	}

	/** @return true when every active mandatory index of the template (article lines aside) has a value on the document */
	public boolean checkIsComplete(DocumentBean bean, Template template) {
		if (bean == null || template == null) {
			return false;
		}
		FlatDocumentIndexes indexes = bean.getFlatDocumentIndexes();
		for (SimpleDocIndexExtractor extractor : template.getAllSimpleDocIndexExtractorWithoutArticles()) {
			if (extractor.IsActivated() && extractor.getIsMandatory()) {
				DocumentIndexInfo info = indexes == null ? null : indexes.getIndexInfoByID(extractor.getId());
				if (info == null || info.valueEmpty()) {
					return false;
				}
			}
		}
		return true;
	}

	/** Marks the bean as the duplicate of the oldest earlier document (lower number) found as by {@link #getDuplicatedDocuments}. */
	public void checkDuplicate(DocumentBean bean, Template template) {
		String parentTemplateId = template != null ? template.getParentID() : bean.getTemplateID();
		DocumentBean original = findDuplicates(bean.getId(), parentTemplateId, bean.getBuyer() == null ? null : bean.getBuyer().getId(),
				bean.getThirdPart() == null ? null : bean.getThirdPart().getId(), bean.getFlatDocumentIndexes()).stream()
				.filter(d -> d.getDocumentNumber() < bean.getDocumentNumber()).reduce((a, b) -> b).orElse(null);
		bean.setDuplicatedId(original == null ? null : original.getId());
	}

	/**
	 * The other documents of the buyer and third party (and of the template, when given) holding the same value for
	 * every index (article lines aside) that has one in the given indexes; none when no index has a value.
	 */
	public List<DocumentInformation> getDuplicatedDocuments(String documentBeanId, String parentTemplateId, String buyerId,
			String thirdPartId, FlatDocumentIndexes indexes) {
		return findDuplicates(documentBeanId, parentTemplateId, buyerId, thirdPartId, indexes).stream()
				.map(d -> d.toDocumentInformation(null, null)).collect(Collectors.toList());
	}

	/** Newest first. */
	private List<DocumentBean> findDuplicates(String beanId, String parentTemplateId, String buyerId, String thirdPartId,
			FlatDocumentIndexes indexes) {
		List<DocumentIndexInfo> values = indexes == null ? Collections.emptyList()
				: indexes.getIndexInfosFilter().stream().filter(i -> !i.valueEmpty()).collect(Collectors.toList());
		List<DocumentBean> res = new ArrayList<>();
		if (buyerId == null || thirdPartId == null || values.isEmpty()) {
			return res;
		}
		for (DocumentBean other : beanDao.getByBuyerAndThirdPart(buyerId, thirdPartId)) {
			if (!Objects.equals(other.getId(), beanId) && other.getFlatDocumentIndexes() != null
					&& (parentTemplateId == null || parentTemplateId.equals(other.getTemplateID()))
					&& values.stream().allMatch(v -> sameValue(v, other.getFlatDocumentIndexes().getIndexInfoByID(v.getId(), v.getIdUnit())))) {
				res.add(other);
			}
		}
		return res;
	}

	private static boolean sameValue(DocumentIndexInfo value, IndexInfo other) {
		return other instanceof DocumentIndexInfo && Objects.equals(value.getFormattedValue(), ((DocumentIndexInfo) other).getFormattedValue());
	}

	/** Removes the document, its OCR pages, its file and the images of its pages. */
	public void removeDocBeanAndAllCompanionFiles(String beanId) {
		DocumentBean bean = beanDao.getByIdWithoutRPages(beanId);
		if (bean != null) {
			if (bean.getFileId() != null) {
				imageDao.removeByFileID(bean.getFileId());
				fileDao.remove(bean.getFileId());
			}
			beanDao.remove(bean);
		}
	}

	/** Removes what a document sent for good no longer needs: the images of its pages (made again from its file when asked for). */
	public void removeUnnecessaryDataAroundBean(DocumentBean bean) {
		if (bean != null && bean.getFileId() != null) {
			imageDao.removeByFileID(bean.getFileId());
		}
	}
}

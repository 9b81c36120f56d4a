/*
 * Builds Play Call values, each an HTTP verb plus a URL path, for the accounting web-service
 * endpoints under ws/accounts, so callers can refer to these routes without writing URLs by hand.
 * Every method joins the by-name prefix, the separator from _defaultPrefix and a fixed path, then
 * appends each argument as an escaped path segment in parameter order. No request is sent and no
 * state is kept. Each method reads the prefix again, so a prefix that changes is picked up by the
 * next Call built.
 */
import play.api.mvc.{ PathBindable, Call }
import play.core.routing.dynamicString

import models.request.OBObjectID

package controllers {

/**
 * _prefix is by-name, so its expression is evaluated again each time it is used: twice for every
 * Call, once in the URL and once inside _defaultPrefix.
 */
class ReverseWSAccounts(_prefix: => String) {
  /**
   * Picks the separator so that exactly one slash joins the prefix and the path. A prefix of "/"
   * or "/app/" gives "", a prefix of "/app" gives "/" and the URL "/app/ws/...". An empty prefix
   * does not end in "/", so it also gets "/" and the URL starts "/ws/...".
   */
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  /**
   * The String binder leaves id unchanged, and dynamicString then percent-encodes it as a single
   * path segment, so an id containing "/" cannot split the route. An empty id leaves the URL
   * ending in "deleteBundle/".
   */
  def deleteBundle(id:String): Call = {
    Call("DELETE", _prefix + { _defaultPrefix } + "ws/accounts/deleteBundle/" + dynamicString(implicitly[PathBindable[String]].unbind("id", id)))
  }

  def getAllFinancialPeriodFromBuyer(buyerId:String): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/accounts/getAllFinancialPeriodFromBuyer/" + dynamicString(implicitly[PathBindable[String]].unbind("buyerId", buyerId)))
  }

  def changeImportTemplateDefault(): Call = {
    Call("PUT", _prefix + { _defaultPrefix } + "ws/accounts/changeImportTemplateDefault")
  }

  /**
   * The three values become three segments in parameter order: getAccount("b1", "401", "40") under
   * prefix "/" gives GET /ws/accounts/getAccount/b1/401/40.
   */
  def getAccount(buyerId:String, accountNumber:String, genericAccountNumber:String): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/accounts/getAccount/" + dynamicString(implicitly[PathBindable[String]].unbind("buyerId", buyerId)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("accountNumber", accountNumber)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("genericAccountNumber", genericAccountNumber)))
  }

  /**
   * The path segment is getDefaultImportTemplate, without the final s of the method name. The
   * router matches the URL, not the method name.
   */
  def getDefaultImportTemplates(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/accounts/getDefaultImportTemplate")
  }

  def exportBundle(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/accounts/exportBundle")
  }

  def getAllLedgerFromBuyer(buyerId:String): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/accounts/getAllLedgerFromBuyer/" + dynamicString(implicitly[PathBindable[String]].unbind("buyerId", buyerId)))
  }

  def editLedger(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/accounts/editLedger")
  }

  /**
   * buyerId is an OBObjectID, so its text comes from the PathBindable[OBObjectID] found in
   * implicit scope. That binder, not this method, decides how the id is written.
   */
  def getNbUnexportedEntriesFromBuyer(buyerId:OBObjectID): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/accounts/getNbUnexportedEntriesFromBuyer/" + dynamicString(implicitly[PathBindable[OBObjectID]].unbind("buyerId", buyerId)))
  }

  def getCurrentBundle(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/accounts/getCurrentBundle")
  }

  def exportBundleSuccess(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/accounts/exportBundleSuccess")
  }

  def deleteAccount(id:String): Call = {
    Call("DELETE", _prefix + { _defaultPrefix } + "ws/accounts/deleteAccount/" + dynamicString(implicitly[PathBindable[String]].unbind("id", id)))
  }

  def getAccountingConfiguration(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/accounts/getAccountingConfiguration")
  }

  def editAccounts(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/accounts/editAccounts")
  }

  /**
   * Six segments in parameter order. The fifth is bound under the route key "type" while the Scala
   * parameter is _pf_escape_type, because type is a reserved word in Scala. nbMax and page are
   * Strings, so they are inserted as given, with escaping and no numeric check.
   */
  def getAccountAutocomplete(buyerId:String, textToSearch:String, nbMax:String, searchMode:String, _pf_escape_type:String, page:String): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/accounts/getAccountAutocomplete/" + dynamicString(implicitly[PathBindable[String]].unbind("buyerId", buyerId)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("textToSearch", textToSearch)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("nbMax", nbMax)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("searchMode", searchMode)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("type", _pf_escape_type)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("page", page)))
  }

  def editFinancialPeriod(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/accounts/editFinancialPeriod")
  }

  def deleteAccounts(pBuyerId:String): Call = {
    Call("DELETE", _prefix + { _defaultPrefix } + "ws/accounts/deleteAccounts/" + dynamicString(implicitly[PathBindable[String]].unbind("pBuyerId", pBuyerId)))
  }

  /**
   * The URL uses labelFromFormat, without the get at the start of the method name.
   */
  def getLabelFromFormat(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/accounts/labelFromFormat")
  }

  def getAccountAdditionalInformationID(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/accounts/getAccountAdditionalInformationID")
  }

  def deleteAccountEntries(): Call = {
    Call("PUT", _prefix + { _defaultPrefix } + "ws/accounts/deleteAccountEntries")
  }

  def getNbUnexportedEntries(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/accounts/getNbUnexportedEntries")
  }

  def generateAccountEntry(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/accounts/generateAccountEntry")
  }

  def deleteExportTemplate(id:String): Call = {
    Call("DELETE", _prefix + { _defaultPrefix } + "ws/accounts/deleteExportTemplate/" + dynamicString(implicitly[PathBindable[String]].unbind("id", id)))
  }

  /**
   * The route key is "type" for the same reserved-word reason as in getAccountAutocomplete.
   * Compare getExportTemplates, whose key is pType.
   */
  def getImportTemplates(_pf_escape_type:String): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/accounts/getImportTemplates/" + dynamicString(implicitly[PathBindable[String]].unbind("type", _pf_escape_type)))
  }

  def exportBundleFailed(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/accounts/exportBundleFailed")
  }

  def getImportTemplateById(id:String): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/accounts/getImportTemplateById/" + dynamicString(implicitly[PathBindable[String]].unbind("id", id)))
  }

  def getVariablesToBind(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/accounts/getVariablesToBind")
  }

  def editImportTemplates(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/accounts/editImportTemplates")
  }

  def getCollectivesAccounts(pBuyerId:String): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/accounts/getCollectivesAccounts/" + dynamicString(implicitly[PathBindable[String]].unbind("pBuyerId", pBuyerId)))
  }

  def editExportTemplate(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/accounts/editExportTemplate")
  }

  def getExportTemplateById(id:String): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/accounts/getExportTemplateById/" + dynamicString(implicitly[PathBindable[String]].unbind("id", id)))
  }

  def editAccountingConfiguration(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/accounts/editAccountingConfiguration")
  }

  def deleteImportTemplate(id:String): Call = {
    Call("DELETE", _prefix + { _defaultPrefix } + "ws/accounts/deleteImportTemplate/" + dynamicString(implicitly[PathBindable[String]].unbind("id", id)))
  }

  /**
   * The segments run pBuyerId, limit, page: getAccounts("b1", "20", "2") under prefix "/" gives
   * /ws/accounts/getAccounts/b1/20/2.
   */
  def getAccounts(pBuyerId:String, limit:String, page:String): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/accounts/getAccounts/" + dynamicString(implicitly[PathBindable[String]].unbind("pBuyerId", pBuyerId)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("limit", limit)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("page", page)))
  }

  def autoApplyAnalyticalBreakDown(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/accounts/autoApplyAnalyticalBreakDown")
  }

  /**
   * The parameter pBuyerID, with capital ID, is also the route key. This is a PUT with the buyer
   * as the only segment.
   */
  def refreshCollectiveAccount(pBuyerID:String): Call = {
    Call("PUT", _prefix + { _defaultPrefix } + "ws/accounts/refreshCollectiveAccount/" + dynamicString(implicitly[PathBindable[String]].unbind("pBuyerID", pBuyerID)))
  }

  def getExportTemplates(pType:String): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/accounts/getExportTemplates/" + dynamicString(implicitly[PathBindable[String]].unbind("pType", pType)))
  }

  def changeExportTemplateDefault(): Call = {
    Call("PUT", _prefix + { _defaultPrefix } + "ws/accounts/changeExportTemplateDefault")
  }

  def getBundles(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/accounts/getBundles")
  }

  def getDefaultExportTemplate(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/accounts/getDefaultExportTemplate")
  }

}
}

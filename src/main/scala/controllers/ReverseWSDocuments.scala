/*
 * Builds Calls for document endpoints spread over four roots: ws/doc, ws/invoice, ws/invoices and
 * ws/general. Several methods share one path and differ only by verb. ws/doc/error is GET in
 * getDocumentInError, PUT in reinterpretErrorDocuments, POST in downloadErrorDocuments and DELETE
 * in deleteErrorDocuments, so renaming that path touches all four. Arguments are escaped path
 * segments, sometimes placed between literal segments.
 */
import play.api.mvc.{ PathBindable, Call }
import play.core.routing.dynamicString

package controllers {

class ReverseWSDocuments(_prefix: => String) {
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  def merge(): Call = {
    Call("PUT", _prefix + { _defaultPrefix } + "ws/doc/merge")
  }

  /**
   * The id sits between two literals: getSourceFile("42") under prefix "/" gives GET
   * /ws/invoice/42/file.
   */
  def getSourceFile(id:String): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/invoice/" + dynamicString(implicitly[PathBindable[String]].unbind("id", id)) + "/file")
  }

  def reinterpretDocument(): Call = {
    Call("PUT", _prefix + { _defaultPrefix } + "ws/invoices/reinterpretDocument")
  }

  def reinterpretErrorDocuments(): Call = {
    Call("PUT", _prefix + { _defaultPrefix } + "ws/doc/error")
  }

  def getDocumentExportNotSend(): Call = {
    Call("PUT", _prefix + { _defaultPrefix } + "ws/doc/getDocumentExportNotSend")
  }

  def getLimitPosition(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/general/getLimitPosition")
  }

  def getDocumentInError(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/doc/error")
  }

  def validateOneClicDocuments(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/invoice/oneclicvalidation")
  }

  def checkAccountingExport(): Call = {
    Call("PUT", _prefix + { _defaultPrefix } + "ws/doc/checkAccountingExport")
  }

  def getDuplicatedDocuments(): Call = {
    Call("PUT", _prefix + { _defaultPrefix } + "ws/doc/getDuplicatedDocuments")
  }

  /**
   * The path segment is sendFilesInPriority, not the method name.
   */
  def sendDocumentInPriority(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/doc/sendFilesInPriority")
  }

  def downloadErrorDocuments(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/doc/error")
  }

  def split(): Call = {
    Call("PUT", _prefix + { _defaultPrefix } + "ws/doc/split")
  }

  def rotateDocumentPage(): Call = {
    Call("PUT", _prefix + { _defaultPrefix } + "ws/doc/rotateDocumentPage")
  }

  def deleteErrorDocuments(): Call = {
    Call("DELETE", _prefix + { _defaultPrefix } + "ws/doc/error")
  }

  def getDocIndexType(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/general/getDocIndexType")
  }

  /**
   * The verb is GET, and the literal /delete follows the id, as in /ws/invoice/42/delete. A
   * request sent with the DELETE verb would not match this route.
   */
  def deleteInvoice(id:String): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/invoice/" + dynamicString(implicitly[PathBindable[String]].unbind("id", id)) + "/delete")
  }

  def searchTextInDocument(): Call = {
    Call("PUT", _prefix + { _defaultPrefix } + "ws/invoice/search-text")
  }

  /**
   * The path segment is exportFolder, which differs from the method name.
   */
  def folderExportDocuments(): Call = {
    Call("PUT", _prefix + { _defaultPrefix } + "ws/doc/exportFolder")
  }

  def reinterpretOneDocument(): Call = {
    Call("PUT", _prefix + { _defaultPrefix } + "ws/invoices/reinterpretOneDocument")
  }

  /**
   * page is an Int, so its binder writes it as a decimal number: regenerateOCRPage("d1", 3) gives
   * PUT /ws/doc/regenerateOCRPage/d1/3.
   */
  def regenerateOCRPage(id:String, page:Int): Call = {
    Call("PUT", _prefix + { _defaultPrefix } + "ws/doc/regenerateOCRPage/" + dynamicString(implicitly[PathBindable[String]].unbind("id", id)) + "/" + dynamicString(implicitly[PathBindable[Int]].unbind("page", page)))
  }

  /**
   * Five segments in the order buyer, documentType, state, text, source. The search text is
   * escaped, so spaces or slashes in it stay inside its own segment.
   */
  def searchTextOnAllDocument(buyer:String, documentType:String, state:String, text:String, source:String): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/invoices/searchOnAllDocument/" + dynamicString(implicitly[PathBindable[String]].unbind("buyer", buyer)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("documentType", documentType)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("state", state)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("text", text)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("source", source)))
  }

  /**
   * Literal and dynamic parts alternate: id, then gettextfromarea, then page and area. For
   * example, ("d1", "2", "a") gives /ws/invoice/d1/gettextfromarea/2/a.
   */
  def getTextOfAreaFromDocument(id:String, page:String, area:String): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/invoice/" + dynamicString(implicitly[PathBindable[String]].unbind("id", id)) + "/gettextfromarea/" + dynamicString(implicitly[PathBindable[String]].unbind("page", page)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("area", area)))
  }

  /**
   * The literal image/png sits between id and page, so ("d1", "2") gives
   * /ws/invoice/d1/image/png/2.
   */
  def getPngOfDocument(id:String, page:String): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/invoice/" + dynamicString(implicitly[PathBindable[String]].unbind("id", id)) + "/image/png/" + dynamicString(implicitly[PathBindable[String]].unbind("page", page)))
  }

}
}

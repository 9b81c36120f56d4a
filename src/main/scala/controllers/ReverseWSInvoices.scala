/*
 * Builds Calls for invoice endpoints: fetching a document, locking, listing and counting
 * documents, checking template zones and validating. Most methods use the same pattern of prefix,
 * fixed path and escaped segments. lockDocument instead picks one of two fixed paths from a string
 * argument. The two listing methods write page before limit in the URL, although limit is their
 * first parameter.
 */
import play.api.mvc.{ PathBindable, Call }
import play.core.routing.{ ReverseRouteContext, dynamicString }

package controllers {

class ReverseWSInvoices(_prefix: => String) {
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  /**
   * The verb is PUT, and the id is the only segment after ws/invoice/.
   */
  def getDocument(id:String): Call = {
    Call("PUT", _prefix + { _defaultPrefix } + "ws/invoice/" + dynamicString(implicitly[PathBindable[String]].unbind("id", id)))
  }

  def lockDocument(action:String): Call = {
    (action: @unchecked) match {
    
      case "LOCK" if true =>
        implicit lazy val _rrc = new ReverseRouteContext(Map(("action", "LOCK"))); _rrc
        Call("PUT", _prefix + { _defaultPrefix } + "ws/invoices/lock")
      
      case "UNLOCK" if true =>
        implicit lazy val _rrc = new ReverseRouteContext(Map(("action", "UNLOCK"))); _rrc
        Call("PUT", _prefix + { _defaultPrefix } + "ws/invoices/unlock")
    
    }
  
  }

  /**
   * Parameter order and segment order differ: listFiltredDocumentsToExport(20, 1, "b", "t") gives
   * /ws/documentToExport/1/20/b/t, page first. Both numbers go through the Int binder.
   */
  def listFiltredDocumentsToExport(limit:Int, page:Int, buyer:String, documentType:String): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/documentToExport/" + dynamicString(implicitly[PathBindable[Int]].unbind("page", page)) + "/" + dynamicString(implicitly[PathBindable[Int]].unbind("limit", limit)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("buyer", buyer)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("documentType", documentType)))
  }

  /**
   * The literal count comes first, giving three segments after ws/documentToExport, against four
   * for the listing path.
   */
  def countFiltredDocumentsToExport(buyer:String, documentType:String): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/documentToExport/count/" + dynamicString(implicitly[PathBindable[String]].unbind("buyer", buyer)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("documentType", documentType)))
  }

  /**
   * page is again written before limit: listFiltredDocuments("20", "1", "b", "t", "s", "src", "k")
   * gives /ws/invoices/1/20/b/t/s/src/k.
   */
  def listFiltredDocuments(limit:String, page:String, buyer:String, documentType:String, state:String, source:String, taskID:String): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/invoices/" + dynamicString(implicitly[PathBindable[String]].unbind("page", page)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("limit", limit)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("buyer", buyer)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("documentType", documentType)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("state", state)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("source", source)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("taskID", taskID)))
  }

  /**
   * Six segments after ws/invoice/template/ in parameter order. All are Strings, so the area and
   * zone values are escaped and otherwise inserted as given.
   */
  def validateZone(thirdPart:String, index:String, area:String, searchZone:String, typeZone:String, pTemplateID:String): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/invoice/template/" + dynamicString(implicitly[PathBindable[String]].unbind("thirdPart", thirdPart)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("index", index)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("area", area)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("searchZone", searchZone)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("typeZone", typeZone)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("pTemplateID", pTemplateID)))
  }

  def valide(id:String): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/invoice/" + dynamicString(implicitly[PathBindable[String]].unbind("id", id)) + "/valide")
  }

}
}

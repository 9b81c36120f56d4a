/*
 * Builds Calls for third-party and buyer endpoints, all under ws/corporate. Ids go in as escaped
 * path segments, often followed by a literal action word, so the segment order in each method must
 * match its route exactly. thirdPartID is an OBObjectID and deletePermanently a Boolean. All other
 * arguments are Strings inserted as given.
 */
import play.api.mvc.{ PathBindable, Call }
import play.core.routing.dynamicString

import models.request.OBObjectID

package controllers {

class ReverseWSThirdParts(_prefix: => String) {
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  /**
   * Five segments in parameter order. Unlike the accounts autocomplete, there is no page segment,
   * and the last key is docType.
   */
  def getThirdPartAutocomplete(buyerId:String, textToSearch:String, nbMax:String, searchMode:String, docType:String): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/corporate/getThirdPartAutocomplete/" + dynamicString(implicitly[PathBindable[String]].unbind("buyerId", buyerId)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("textToSearch", textToSearch)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("nbMax", nbMax)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("searchMode", searchMode)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("docType", docType)))
  }

  /**
   * Three values come first, then the literal getThirdPartsByBuyer, then the type: ("b1", "20",
   * "1", "c") gives /ws/corporate/b1/20/1/getThirdPartsByBuyer/c.
   */
  def getThirdPartByBuyer(buyer:String, limit:String, page:String, thirdPartType:String): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/corporate/" + dynamicString(implicitly[PathBindable[String]].unbind("buyer", buyer)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("limit", limit)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("page", page)) + "/getThirdPartsByBuyer/" + dynamicString(implicitly[PathBindable[String]].unbind("thirdPartType", thirdPartType)))
  }

  def addThirdPart(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/corporate/addThirdPart")
  }

  /**
   * This POST adds the association. unshareTemplates sends DELETE to the same path, so the verb
   * alone decides the action.
   */
  def shareTemplates(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/corporate/associatedTemplate")
  }

  /**
   * The segments run id, the literal resetOneCustomizedIndexZone, indexID, templateID.
   * resetCustomizedIndexZone has the same shape without indexID.
   */
  def resetOneCustomizedIndexZone(id:String, indexID:String, templateID:String): Call = {
    Call("PUT", _prefix + { _defaultPrefix } + "ws/corporate/" + dynamicString(implicitly[PathBindable[String]].unbind("id", id)) + "/resetOneCustomizedIndexZone/" + dynamicString(implicitly[PathBindable[String]].unbind("indexID", indexID)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("templateID", templateID)))
  }

  def unshareTemplates(): Call = {
    Call("DELETE", _prefix + { _defaultPrefix } + "ws/corporate/associatedTemplate")
  }

  def getThirdPart(thirdPartID:OBObjectID): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/corporate/getThirdPart/" + dynamicString(implicitly[PathBindable[OBObjectID]].unbind("thirdPartID", thirdPartID)))
  }

  /**
   * Removal is a PUT with the literal /delete after the id, not a request with the DELETE verb.
   */
  def deleteBuyer(id:String): Call = {
    Call("PUT", _prefix + { _defaultPrefix } + "ws/corporate/" + dynamicString(implicitly[PathBindable[String]].unbind("id", id)) + "/delete")
  }

  def checkifShared(idTemplate:String): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/corporate/checkifShared/" + dynamicString(implicitly[PathBindable[String]].unbind("idTemplate", idTemplate)))
  }

  /**
   * The path segment is getbuyer in lower case, as getbuyers is in getBuyers.
   */
  def getBuyer(id:String): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/corporate/getbuyer/" + dynamicString(implicitly[PathBindable[String]].unbind("id", id)))
  }

  /**
   * The Boolean binder writes true or false, so ("t9", true) gives PUT
   * /ws/corporate/t9/true/deleteThirdPart. The capitalised parameter ThirdPart is also the route
   * key.
   */
  def deleteThirdPart(ThirdPart:String, deletePermanently:Boolean): Call = {
    Call("PUT", _prefix + { _defaultPrefix } + "ws/corporate/" + dynamicString(implicitly[PathBindable[String]].unbind("ThirdPart", ThirdPart)) + "/" + dynamicString(implicitly[PathBindable[Boolean]].unbind("deletePermanently", deletePermanently)) + "/deleteThirdPart")
  }

  def editBuyerList(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/corporate/buyer")
  }

  def addThirdParts(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/corporate/addThirdParts")
  }

  /**
   * A POST fetches the shared templates, at the path sharedTemplate rather than the method name.
   */
  def getSharedTemplate(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/corporate/sharedTemplate")
  }

  def resetCustomizedIndexZone(id:String, templateID:String): Call = {
    Call("PUT", _prefix + { _defaultPrefix } + "ws/corporate/" + dynamicString(implicitly[PathBindable[String]].unbind("id", id)) + "/resetCustomizedIndexZone/" + dynamicString(implicitly[PathBindable[String]].unbind("templateID", templateID)))
  }

  def getBuyers(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/corporate/getbuyers")
  }

  def getAllBuyers(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/corporate/getAllBuyers")
  }

}
}

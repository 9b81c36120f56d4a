/*
 * Builds Calls for three kinds of type endpoints: third-part types, ledger types and document
 * types. Each kind is saved with a POST to a bare path and deleted with a DELETE that carries its
 * OBObjectID as a segment. getOBTypes lists the types and changeDefaultDocType sets the default.
 */
import play.api.mvc.{ PathBindable, Call }
import play.core.routing.dynamicString

import models.request.OBObjectID

package controllers {

class ReverseWSOBTypes(_prefix: => String) {
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  def saveThirdPartType(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/thirdPartType")
  }

  def getOBTypes(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/obType")
  }

  def deleteThirdPartType(thirdPartType:OBObjectID): Call = {
    Call("DELETE", _prefix + { _defaultPrefix } + "ws/thirdPartType/" + dynamicString(implicitly[PathBindable[OBObjectID]].unbind("thirdPartType", thirdPartType)))
  }

  def saveLedgerType(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/ledgerType")
  }

  /**
   * Unlike deleteDocumentType, documentType here is a String, so it is escaped as given instead of
   * being written by the OBObjectID binder.
   */
  def changeDefaultDocType(documentType:String): Call = {
    Call("PUT", _prefix + { _defaultPrefix } + "ws/documentType/default/" + dynamicString(implicitly[PathBindable[String]].unbind("documentType", documentType)))
  }

  def saveDocumentType(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/documentType")
  }

  def deleteDocumentType(documentType:OBObjectID): Call = {
    Call("DELETE", _prefix + { _defaultPrefix } + "ws/documentType/" + dynamicString(implicitly[PathBindable[OBObjectID]].unbind("documentType", documentType)))
  }

  def deleteLedgerType(ledgerType:OBObjectID): Call = {
    Call("DELETE", _prefix + { _defaultPrefix } + "ws/ledgerType/" + dynamicString(implicitly[PathBindable[OBObjectID]].unbind("ledgerType", ledgerType)))
  }

}
}

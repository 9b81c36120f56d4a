/*
 * Builds Calls for the connector endpoints: a GET listing at ws/connectors, a POST save at
 * ws/connector, and a PUT that records a document's export outcome.
 */
import play.api.mvc.{ PathBindable, Call }
import play.core.routing.dynamicString

import models.request.OBObjectID

package controllers {

class ReverseWSConnectors(_prefix: => String) {
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  def getConnectors(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/connectors")
  }

  /**
   * The segments follow the literal outstatus in the order beanID, outputType, exportStatus.
   * beanID is written by its implicit OBObjectID binder, and the other two are escaped Strings.
   */
  def saveDocumentExportResult(beanID:OBObjectID, outputType:String, exportStatus:String): Call = {
    Call("PUT", _prefix + { _defaultPrefix } + "ws/connector/outstatus/" + dynamicString(implicitly[PathBindable[OBObjectID]].unbind("beanID", beanID)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("outputType", outputType)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("exportStatus", exportStatus)))
  }

  def saveConnector(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/connector")
  }

}
}
